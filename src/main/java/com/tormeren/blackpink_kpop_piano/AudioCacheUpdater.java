package com.tormeren.blackpink_kpop_piano;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles SET_DOWNLOADED, its only action: records in the cache file AUDIO_CACHE_FILENAME that KEY
 * is in the cache at PATH, and writes that file on its own thread. Started with
 * startForegroundService, so it goes foreground at once. It stops itself after the last request.
 */
public class AudioCacheUpdater extends Service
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
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());

        final String filename=intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.AUDIO_CACHE_FILENAME");
        final String key=intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.KEY");
        final String path=intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.PATH");

        // A registered map may carry AudioCacheService's listeners, which run on the main thread,
        // so it is changed here and only written on the worker thread.
        final AudioCacheMap registeredMap=AudioCacheService.getCacheMap(filename);

        if(registeredMap!=null)
        {
            setDownloaded(registeredMap, key, path);
        }

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Intent broadcastIntent=new Intent("com.tormeren.blackpink_kpop_piano.AudioCacheUpdater.broadcast.ERROR");
                broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.KEY", key);

                if(stopped)
                {
                    broadcastIntent.setAction("com.tormeren.blackpink_kpop_piano.AudioCacheUpdater.broadcast.CANCELLED");
                }
                else
                {
                    try
                    {
                        File file=getFileStreamPath(filename);
                        AudioCacheMap map=registeredMap;

                        if(map==null)
                        {
                            map=new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

                            if(file.exists())
                            {
                                map.readFrom(file);
                            }

                            setDownloaded(map, key, path);
                        }

                        map.writeTo(file);

                        // Carries KEY, PATH and the extras it was given, such as AUTOPLAY and
                        // AUTOPLAY_INTENT.
                        broadcastIntent.setAction("com.tormeren.blackpink_kpop_piano.AudioCacheUpdater.broadcast.SAVED");
                        broadcastIntent.putExtras(intent);
                    }
                    catch (IOException e)
                    {
                        //reported as ERROR
                    }
                }

                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(broadcastIntent);

                // Stops only when no later request has come in.
                stopSelf(startId);
            }
        });

        return START_NOT_STICKY;
    }


    private static void setDownloaded(AudioCacheMap map, String key, String path)
    {
        map.setPath(key, path);
        map.setInCache(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
    }


    @Override
    public void onDestroy()
    {
        stopped=true;
        executor.shutdown();
        super.onDestroy();
    }
}
