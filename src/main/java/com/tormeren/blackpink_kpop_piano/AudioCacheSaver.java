package com.tormeren.blackpink_kpop_piano;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCacheMap) to that file in
 * the app's files folder, one request at a time on its own thread. Started with
 * startForegroundService, so it goes foreground at once. It stops itself after the last request.
 */
public class AudioCacheSaver extends Service
{
    private final ExecutorService executor=Executors.newSingleThreadExecutor();

    /**
     * Set in onDestroy; requests not yet written then end in CANCELLED.
     */
    private volatile boolean stopped;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());

        final String filename=intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FILENAME");

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                String action="com.tormeren.blackpink_kpop_piano.AudioCacheSaver.broadcast.ERROR";
                AudioCacheMap map=AudioCacheService.getCacheMap(filename);

                if(stopped)
                {
                    action="com.tormeren.blackpink_kpop_piano.AudioCacheSaver.broadcast.CANCELLED";
                }
                else if(map!=null)
                {
                    try
                    {
                        map.writeTo(getFileStreamPath(filename));
                        action="com.tormeren.blackpink_kpop_piano.AudioCacheSaver.broadcast.SAVED";
                    }
                    catch (IOException e)
                    {
                        //reported as ERROR
                    }
                }

                Intent broadcastIntent=new Intent(action);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.FILENAME", filename);
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(broadcastIntent);

                // Stops only when no later request has come in.
                stopSelf(startId);
            }
        });

        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy()
    {
        stopped=true;
        executor.shutdown();
        super.onDestroy();
    }
}
