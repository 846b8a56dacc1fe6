/*
 * Checks that an AudioCacheMap with room for two items, when a third uri is added, drops the item
 * used least recently, deletes that item's file and reports the deletion to the listener given at
 * construction.
 */
package com.tormeren.blackpink_kpop_piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioCacheMapTest
{
    @Rule
    public TemporaryFolder folder=new TemporaryFolder();

    @Test
    public void overCapacityTheLeastRecentlyUsedItemAndItsFileAreDropped() throws Exception
    {
        List<String> deleted=new ArrayList<>();
        // Capacity 2; the listener records each deletion as its uri and success flag, so the
        // assertion can tell which item went and whether its delete worked.
        AudioCacheMap map=new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri+" "+success));
        File a=folder.newFile("a.mp3");
        File b=folder.newFile("b.mp3");
        map.setPath("a", a.getPath());
        map.setInCache("a", true);
        map.setPath("b", b.getPath());
        map.setInCache("b", true);
        // Reading a makes b the least recently used of the two, so b, not a, is the one expected
        // to go.
        map.getItem("a");

        // A third uri, c, pushes the map past its capacity of 2.
        map.setStatus("c", CacheItem.Status.QUEUED);

        assertEquals(Arrays.asList("b true"), deleted);
        assertFalse(b.exists());
        assertFalse(map.hasItem("b"));
        assertTrue(a.exists());
        assertTrue(map.hasItem("a")&&map.hasItem("c"));
    }
}
