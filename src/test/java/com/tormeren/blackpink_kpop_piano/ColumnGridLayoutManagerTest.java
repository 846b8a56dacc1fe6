/*
 * Attaches a RecyclerView with a one-column ColumnGridLayoutManager to an activity on a screen of
 * a given width, then checks the span count the manager holds, both after one attach and after
 * repeated attaches.
 */
package com.tormeren.blackpink_kpop_piano;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
    /**
     * Builds a fresh activity and manager on every call, so no span count carries over between
     * tests; attaches is how many times the same list is set as the content view.
     */
    private static int spanCountOnScreen(int attaches)
    {
        Activity activity=Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list=new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager=new ColumnGridLayoutManager(activity, 1);
        list.setLayoutManager(layoutManager);
        for(int i=0; i<attaches; i++)
        {
            // Takes the list off the window first when it is already on it.
            activity.setContentView(list);
            StartApp.idle();
        }
        return layoutManager.getSpanCount();
    }

    /**
     * 800 px wide with a target width of 300 px for one column: 3 columns of 266 px come closest.
     */
    @Test
    @Config(qualifiers="w800dp-mdpi")
    public void aTargetWidthRaisesTheSpanCount()
    {
        assertEquals(3, spanCountOnScreen(1));
    }

    @Test
    @Config(qualifiers="w800dp-mdpi")
    public void reattachingTheSameManagerKeepsTheSpanCount()
    {
        // Three attaches of one manager must still give 3, not a count that grows on each attach.
        assertEquals(3, spanCountOnScreen(3));
    }

    @Test
    @Config(qualifiers="w500dp-mdpi")
    public void withoutATargetWidthTheSpanCountStays()
    {
        assertEquals(1, spanCountOnScreen(1));
    }
}
