/*
 * Each request runs on the IntentService's single worker thread, one after another. The outcome is
 * picked by overwriting a default action, and the reply goes out only through
 * LocalBroadcastManager, so only receivers in this app's process get it.
 */
package com.tormeren.blackpink_kpop_piano;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new AudioCacheMap and registers
 * it with AudioCacheService before broadcasting LOADED. FILENAME and MERGE_AND_DELETE go back in
 * every broadcast as they came.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename=intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FILENAME");
        // This is the default outcome. It stays when the file is missing, because only the exists
        // branch overwrites it.
        String action="com.tormeren.blackpink_kpop_piano.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        File file=getFileStreamPath(filename);

        if(file.exists())
        {
            // The map is fresh, so a failed read never touches a map that is already registered.
            // Passing null means no delete listener is called.
            AudioCacheMap map=new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

            try
            {
                map.readFrom(file);
                // The map is registered only after a complete read. readFrom turns a malformed
                // line into an IOException, which ends in ERROR with nothing registered.
                AudioCacheService.registerCacheMap(filename, map);
                action="com.tormeren.blackpink_kpop_piano.AudioCacheLoader.broadcast.LOADED";
            }
            catch (IOException e)
            {
                action="com.tormeren.blackpink_kpop_piano.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent broadcastIntent=new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.tormeren.blackpink_kpop_piano.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
