/*
 * Runs as an Android service that keeps one AudioCacheMap of audio items keyed by URI, and hands
 * downloads, saves and loads of that map to separate services whose outcomes come back as local
 * broadcasts. Requests arrive either as start intents handled in onStartCommand or as direct calls
 * on the bound service. Results reach the four inner BroadcastReceivers registered in onCreate,
 * which update item status in the map and rebroadcast them under AudioCache actions. A static
 * registry maps cache file names to maps, so code holding only a name can reach its map. A change
 * timestamp compared with the save-start timestamp decides whether the map needs saving, and a
 * counter of active downloads keeps the service in the foreground until the last one ends.
 */
package com.tormeren.blackpink_kpop_piano;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager
{



    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind builds a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }


    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }



    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast this service sends or receives goes through this in-process
        // LocalBroadcastManager, so it must be set before any receiver below is registered or any
        // send method runs.
        localBroadcastManager= LocalBroadcastManager.getInstance(this);
        notificationManager= (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW; //low importance, no sound
            // The channel id matches the one given to the builder in getNotificationBuilder; on
            // API 26 and later a notification posted to a channel id that does not exist is not
            // shown.
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        //create cache if it isn't already in existence
        if(cacheMap==null||cacheMap==AudioCacheMap.EMPTY)
        {
            cacheMap= new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
        }

        // Attaching broadcastListener makes every status change in the map stamp lastChangeTime
        // and go out as a STATUS_CHANGE broadcast; it is attached whether the map was just built
        // or already existed.
        cacheMap.statusListener =broadcastListener;

        if(downloaderReceiver==null)
        {
            // Each receiver is created and registered only while its field is null, and onDestroy
            // unregisters it and nulls the field, so a receiver is never registered twice.
            IntentFilter filter = new IntentFilter("com.tormeren.blackpink_kpop_piano.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.tormeren.blackpink_kpop_piano.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.tormeren.blackpink_kpop_piano.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.tormeren.blackpink_kpop_piano.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.tormeren.blackpink_kpop_piano.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver=new FileDownloaderReceiver();

            if(downloaderReceiver!=null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver==null)
        {
            IntentFilter filter = new IntentFilter("com.tormeren.blackpink_kpop_piano.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.tormeren.blackpink_kpop_piano.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.tormeren.blackpink_kpop_piano.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver=new AudioCacheSaverReceiver();

            if(saverReceiver!=null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the name marks no save in progress, so the first startSaving call is
                // not taken as a duplicate.
                savingFileName ="";
            }
        }

        if(loaderReceiver==null)
        {
            IntentFilter filter = new IntentFilter("com.tormeren.blackpink_kpop_piano.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.tormeren.blackpink_kpop_piano.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.tormeren.blackpink_kpop_piano.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.tormeren.blackpink_kpop_piano.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver=new AudioCacheLoaderReceiver();

            if(loaderReceiver!=null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName ="";
            }
        }

        if(updaterReceiver==null)
        {
            // Updater results concern downloads that belong to a cache file other than the current
            // one; only those are handed to startUpdater.
            IntentFilter filter = new IntentFilter("com.tormeren.blackpink_kpop_piano.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.tormeren.blackpink_kpop_piano.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.tormeren.blackpink_kpop_piano.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver=new AudioCacheUpdaterReceiver();

            if(updaterReceiver!=null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }



    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no result broadcast reaches the service while it is
        // being torn down.
        if(downloaderReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }

        if(saverReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            // savingFileName must be cleared before saveCurrent below, because if a save of the
            // current file were still marked as running, startSaving would drop this final save as
            // a duplicate.
            savingFileName ="";
        }

        if(loaderReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFileName ="";
        }

        if(updaterReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }

        // saveCurrent registers the map under currentFileName in the static registry before
        // starting the saver, so the map stays reachable through getCacheMap after cacheMap is
        // nulled below. Nothing is saved when hasUnsavedChanges is false or currentFileName is
        // empty.
        saveCurrent();

        if(cacheMap!=null)
        {
            // The map can outlive the service in the static registry, so its listeners are
            // detached to keep it from calling back into this destroyed instance.
            cacheMap.statusListener=null;
            cacheMap.deleteListener=null;
        }

        cacheMap=null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // Dispatches on the intent action. START and SET_ITEM do nothing beyond having started the
        // service, and an unknown action is ignored.
        String action=intent.getAction();

        if(action.equals("com.tormeren.blackpink_kpop_piano.AudioCache.action.START"))
        {
        }
        else if(action.equals("com.tormeren.blackpink_kpop_piano.AudioCache.action.SAVE_CACHE"))
        {
            String file= intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FILENAME");

            // An empty FILENAME extra falls back to currentFileName. If both are empty,
            // startSaving gets an empty or null name and starts nothing.
            if(file==null||file.length()==0)
            {
                if(currentFileName!=null&&currentFileName.length()>0)
                {
                    file=currentFileName;
                }
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless a change was stamped after the
            // last successful save started.
            boolean onlyIfChanged=intent.getBooleanExtra("com.tormeren.blackpink_kpop_piano.extra.ONLY_IF_CHANGED", false);

            if(!onlyIfChanged || hasUnsavedChanges())
            {
                saveCache(file);
            }
        }
        else if(action.equals("com.tormeren.blackpink_kpop_piano.AudioCache.action.LOAD_CACHE"))
        {
            String file= intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FILENAME");

            // Uses the same fallback as saving; startLoader ignores an empty name and a name that
            // is already loading.
            if((file==null||file.length()==0)&&currentFileName!=null&&currentFileName.length()>0)
            {
                file=currentFileName;
            }

            startLoader(file);
        }
        else if(action.equals("com.tormeren.blackpink_kpop_piano.AudioCache.action.SET_ITEM"))
        {
        }
        else if(action.equals("com.tormeren.blackpink_kpop_piano.AudioCache.action.DOWNLOAD"))
        {
            // When FROM_URI is absent, download takes and releases the notification count and
            // returns false.
            String uri= intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FROM_URI");
            boolean overwrite= intent.getBooleanExtra("com.tormeren.blackpink_kpop_piano.extra.OVERWRITE", false);
            boolean autoplay= intent.getBooleanExtra("com.tormeren.blackpink_kpop_piano.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent= intent.getParcelableExtra("com.tormeren.blackpink_kpop_piano.extra.AUTOPLAY_INTENT");

            // download may return early because the URI is pending or already cached; its boolean
            // result is dropped here.
            download(uri, overwrite, autoplay, autoPlayIntent);
        }
        else if(action.equals("com.tormeren.blackpink_kpop_piano.AudioCache.action.DELETE"))
        {
            // deleteCache does nothing here when the URI is not cached or no network is available.
            deleteCache(intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FROM_URI"));
        }

        //don't restart the service if it gets killed
        return START_NOT_STICKY;
    }




    /**
     * Capacity passed to each AudioCacheMap this service creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }



    /**
     * The map calls this when it deletes an item's file. A failure is reported as an ERROR
     * broadcast whose message is built from the file path.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener =new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleted(String uri, String path, boolean success)
        {
            if(success)
            {
                broadcastDeleted(uri, path);
            }
            else
            {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);

    //marks the cache as changed, broadcasts the new status and passes it on to the status listener
    private StatusListener broadcastListener =new StatusListener()
    {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status)
        {
            // The change is stamped first, so any status change, including a passing one such as
            // DOWNLOADING, makes hasUnsavedChanges true and lets the next saveCurrent write the
            // map.
            updateLastChangeTime();

            Intent broadcastIntent =new Intent();
            broadcastIntent.setAction("com.tormeren.blackpink_kpop_piano.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers get the status as its enum constant name, so renaming a CacheItem.Status
            // constant changes the broadcast payload.
            broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            if(statusListener!=null)
            {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Timestamps in milliseconds from System.currentTimeMillis. lastChangeTime is stamped on every
     * status change and load, saveStartTime when a save begins, and lastSavedTime copies
     * saveStartTime once that save reports success.
     */
    private long lastSavedTime;
    private long lastChangeTime;
    private long saveStartTime;

    /**
     * currentFileName names the cache file the active map belongs to, and empty means none yet.
     * savingFileName and loadingFileName hold the name of the running save or load, or empty, and
     * block a second request for the same name. queuedFileName names a file to load once the
     * running save ends.
     */
    private String currentFileName="";
    private String savingFileName;
    private String loadingFileName;
    private String queuedFileName ="";

    /**
     * URIs whose download outcome is still awaited, added by download and by DOWNLOADING
     * broadcasts. The set is null whenever it is empty.
     */
    private Set<String> pendingUrls;
    private StatusListener statusListener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built once and reused, so each progress update only changes its text and bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Count of download requests holding the foreground notification. showForegroundNotification
     * raises it and finishActiveDownload lowers it, clamping it at zero.
     */
    private int activeDownloads;
    /**
     * Static, so every instance in the process shares it. It is keyed by cache file name and
     * created lazily by registerCacheMap as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;



    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        // Each call must be paired with one finishActiveDownload, because the notification is
        // removed only when the count returns to zero. The same id is used for progress updates in
        // FileDownloaderReceiver, so those replace this notification instead of adding another.
        startForeground(R.id.audio_download_notification, notification);
    }


    private void updateLastChangeTime()
    {
        lastChangeTime=System.currentTimeMillis();
    }



    //asks the updater to record the downloaded file path
    private void startUpdater(String filename, String uri, String path, Intent intent)
    {
        // All three values must be non-empty; otherwise no update request is sent.
        if(filename!=null&&!filename.isEmpty()&&uri!=null&&!uri.isEmpty()&&path!=null&&!path.isEmpty())
        {
            Intent updateIntent= new Intent("com.tormeren.blackpink_kpop_piano.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);

            if(intent!=null)
            {
                // The source broadcast's extras are copied first, so the three puts below override
                // any keys of the same name, and the autoplay extras travel along with the
                // request.
                updateIntent.putExtras(intent.getExtras());
            }

            updateIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.AUDIO_CACHE_FILENAME", filename);
            updateIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.KEY", uri);
            updateIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.PATH", path);
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }



    /**
     * A null map removes the entry for that name, and an empty or null name is ignored.
     * Registering a name again replaces its map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map)
    {
        if(filename!=null&&filename.length()>0)
        {
            if(cacheMaps ==null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if(cacheMaps !=null)
            {
                if(map!=null)
                {
                    cacheMaps.put(filename, map);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename)
    {
        // Returns null for an empty name, before any registration has been made, or for an
        // unregistered name.
        return filename!=null&&filename.length()>0&&cacheMaps !=null? cacheMaps.get(filename):null;
    }



    private static void markNotFound(Context context, String filename)
    {
        if(filename!=null&&filename.length()>0)
        {
            // Flags are stored per file in the AudioCacheService preferences under notfound_ plus
            // the name; for example, "songs" becomes notfound_songs. loadAndMerge reads the same
            // key and skips any file flagged here. apply writes in the background.
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            SharedPreferences.Editor editor;

            if (pref != null)
            {
                editor = pref.edit();

                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    private void startSaving(String filename, AudioCacheMap map)
    {
        if(filename!=null&&filename.length()>0&&map!=null)
        {
            // The request is dropped while a save of the same name is running. The saver receiver
            // clears savingFileName on SAVED, CANCELLED or ERROR, after which that name can be
            // saved again. Only the name travels in the intent, and the map is registered under it
            // so getCacheMap returns it.
            if(!filename.equals(savingFileName))
            {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);

                registerCacheMap(filename, map); //register the map under its file name

                saveIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.FILENAME", filename);
                savingFileName = filename;
                // The start time, not the finish time, is recorded, so changes made while the
                // saver runs still count as unsaved afterwards. For example, a save starting at
                // 1000, a status change at 1500 and SAVED at 2000 leave lastSavedTime at 1000 and
                // lastChangeTime at 1500, so hasUnsavedChanges is true.
                saveStartTime=System.currentTimeMillis();

                // On API 26 and later, a service started this way has to call startForeground
                // promptly.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }



    /**
     * An unregistered name starts a fresh map, registers it and loads the file from disk. A
     * registered map is reused and gets this service's listeners. With merge, the current map is
     * folded into the new or reused one. currentFileName changes in both cases.
     */
    private void switchCacheFile(String filename, boolean merge)
    {
        AudioCacheMap newCacheMap=getCacheMap(filename);

        if(newCacheMap==null)
        {
            // The old map is kept only for the optional merge. It stops being the active map, but
            // stays in the registry if it was registered there.
            AudioCacheMap oldCacheMap=cacheMap;
            cacheMap = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);

            if(merge&&oldCacheMap!=null)
            {
                cacheMap.mergeFrom(oldCacheMap);
            }

            cacheMap.statusListener =broadcastListener;

            registerCacheMap(filename, cacheMap);

            // If loadingFileName still holds this name, as it does when the LOADED handler runs
            // this method for a load begun by startLoader, no second load starts.
            startLoader(filename);
        }
        else
        {
            // A registered map may carry other listeners, or have had them cleared by onDestroy,
            // so both listeners are reattached before it becomes active.
            newCacheMap.deleteListener=cacheDeleteListener;
            newCacheMap.statusListener=broadcastListener;

            if(merge&& cacheMap !=null&&newCacheMap!= cacheMap)
            {
                newCacheMap.mergeFrom(cacheMap);
            }

            cacheMap =newCacheMap;
        }

        currentFileName=filename;
    }


    //merge new file into cache and remove it from disk
    private boolean mergeAndDelete(String filename)
    {
        // Runs when the loader reports a MERGE_AND_DELETE load. It refuses the current file and
        // any name with no registered map by returning false, and the caller then broadcasts
        // nothing.
        if(filename!=null&&filename.length()>0&&!filename.equals(currentFileName))
        {
            AudioCacheMap newCacheMap=getCacheMap(filename);

            if(newCacheMap!=null)
            {
                if(newCacheMap!=null)// merge the two together
                {
                    newCacheMap.deleteListener=cacheDeleteListener;
                    newCacheMap.statusListener=broadcastListener;

                    // The current map's items are merged into the loaded map, which then replaces
                    // it, so the loaded map object carries both sets under the current file's
                    // name.
                    if(newCacheMap!= cacheMap && cacheMap !=null)
                    {
                        newCacheMap.mergeFrom(cacheMap);
                    }

                    cacheMap =newCacheMap;

                    //register the merged map under the current file name
                    registerCacheMap(currentFileName, cacheMap);
                }

                //delete file from disk
                File file=getFileStreamPath(filename);
                String path= file.getAbsolutePath();

                // Only an existing file is handed to FileCheckTask; a missing file still gets the
                // not-found flag below.
                if(file.exists())
                {
                    FileCheckTask fileCheckTask=new FileCheckTask(new FileCheckTask.FileCheckCallback()
                    {
                        @Override
                        public void onResult(boolean success)
                        {
                            //the result is not needed here
                        }
                    });

                    fileCheckTask.execute(path);
                }

                // The flag stops loadAndMerge from asking for this file again, whether or not the
                // file still existed.
                markNotFound(this ,filename);

                //remove map from memory and register
                if(filename!=null&&filename.length()>0)
                {
                    if(cacheMaps !=null)
                    {
                        cacheMaps.remove(filename); //don't replace, just remove
                    }
                }


                // true makes the loader receiver stamp a change and broadcast LOADED, so the
                // merged map counts as unsaved.
                return true;
            }
        }

        return false;
    }


    //save the AudioCacheMap
    private void saveCache(String filename)
    {
        // Saves whatever map is active under the given name, which need not be currentFileName.
        startSaving(filename, cacheMap);
    }

    //if there are any changes to the cache, save those changes
    private void saveCurrent()
    {
        if(hasUnsavedChanges())
        {
            // Nothing is saved without a current file name, since startSaving ignores an empty
            // name.
            startSaving(currentFileName, cacheMap);
        }
    }


    //a change made while the saver writes may be missing from the file, so it stays unsaved
    private void updateLastSavedTime()
    {
        lastSavedTime=saveStartTime;
    }

    //return true if the cache has been changed since it was last saved
    private boolean hasUnsavedChanges()
    {
        // Both times start at zero, so a fresh service has no unsaved changes until the first
        // status change or load stamps lastChangeTime.
        return lastChangeTime>lastSavedTime;
    }

    //used for the download notification
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder==null)
        {
            // The builder is shared with download, so every notification keeps the same title,
            // icon and ongoing flag, and only the text and progress change per update.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false); //no time
        }

        return notificationBuilder;
    }



    private void addPendingUrl(String uri)
    {
        if(pendingUrls==null)
        {
            pendingUrls = new ArraySet<>();
        }

        // ArraySet keeps each URI once, so a DOWNLOADING broadcast for a URI that download already
        // added does not duplicate it.
        pendingUrls.add(uri);
    }


    private void removePendingUrl(String uri)
    {
        if(pendingUrls!=null)
        {
            pendingUrls.remove(uri);

            if(pendingUrls.isEmpty())
            {
                pendingUrls=null;
            }
        }
    }



    final boolean isPending(String uri)
    {
        // A null URI is never pending, so download goes on to its own checks for it.
        return pendingUrls!=null&&uri!=null&&pendingUrls.contains(uri);
    }


    private void finishActiveDownload()
    {
        // Example: two downloads raise the count to 2. The first outcome lowers it to 1 and the
        // notification stays; the second lowers it to 0, which saves unsaved changes and removes
        // the notification. An outcome with no matching increment would reach -1 and is clamped
        // back to 0.
        activeDownloads--;

        if(activeDownloads<=0)
        {
            activeDownloads=0;
            saveCurrent();
            // Passing true also removes the notification.
            stopForeground(true);
        }
    }






    /**
     * Handles FileDownloader results. A result is applied only when its AUDIO_CACHE_FILENAME is
     * the current file or the active map already holds the URI. That name was taken from
     * currentFileName when the download was requested, so a download begun before a file switch
     * counts as belonging to another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();

            String filename= intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.AUDIO_CACHE_FILENAME");
            boolean fromCurrentFile=filename!=null&&filename.equals(currentFileName);

            if("com.tormeren.blackpink_kpop_piano.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri= intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FROM_URI");

                if(uri!=null&&uri.length()>0)
                {
                    if(fromCurrentFile||cacheMap.hasItem(uri)) //only items of the current file or of the loaded map
                    {
                        String path= intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.TO_PATH");

                       cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING); //set item status
                        // Tracking the URI here also covers downloads this service did not request
                        // itself, so their later DOWNLOADED, CANCELLED or ERROR result can still
                        // be matched.
                        addPendingUrl(uri);

                        broadcastDownloading(uri, path);
                    }
                }
            }

            if("com.tormeren.blackpink_kpop_piano.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri= intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FROM_URI");

                if(uri!=null&&uri.length()>0)
                {
                    if(fromCurrentFile||cacheMap.hasItem(uri))
                    {
                        // pending is read before removePendingUrl below; read afterwards, it would
                        // always find the URI gone and skip finishActiveDownload.
                        boolean pending=fromCurrentFile||isPending(uri);
                        String path= intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.TO_PATH");

                        cacheMap.setInCache(uri, true); //mark as in cache
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED); //set item status

                        boolean autoplay= intent.getBooleanExtra("com.tormeren.blackpink_kpop_piano.extra.AUTOPLAY", false);
                        if(autoplay)
                        {
                            //send autoplay pending intent
                            PendingIntent autoplayIntent= intent.getParcelableExtra("com.tormeren.blackpink_kpop_piano.extra.AUTOPLAY_INTENT");

                            if(autoplayIntent!=null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    //the pending intent is no longer valid
                                }
                            }
                        }

                        removePendingUrl(uri);
                        broadcastDownloaded(uri, path);

                        // Only a pending or current-file download releases its share of the
                        // foreground count.
                        if(pending)
                        {
                            finishActiveDownload();
                        }
                    }

                    // This runs even when the map check above failed, so a finished download for
                    // another cache file is always handed to the updater with its path.
                    if(!fromCurrentFile)
                    {
                        String path = intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.TO_PATH");

                        //downloads of another cache file are recorded by the updater
                        startUpdater(filename, uri, path, intent);
                    }
                }
            }
            else if("com.tormeren.blackpink_kpop_piano.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri= intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FROM_URI");

                if(uri!=null&&uri.length()>0)
                {
                    if(fromCurrentFile||cacheMap.hasItem(uri))
                    {
                        long bytesCompleted= intent.getLongExtra("com.tormeren.blackpink_kpop_piano.extra.PROGRESS_BYTES", 0);
                        long bytesTotal= intent.getLongExtra("com.tormeren.blackpink_kpop_piano.extra.TOTAL_BYTES", 0);

                        String path= intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.TO_PATH");
                        // Only the last path segment is shown as the notification text, and a
                        // missing path shows empty text.
                        String fileName=path!=null?getFileName(path):"";

                        // Posting under the foreground id replaces the notification started by
                        // download. When TOTAL_BYTES and PROGRESS_BYTES are missing, both values
                        // default to 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)bytesTotal, (int)bytesCompleted, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("com.tormeren.blackpink_kpop_piano.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri= intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FROM_URI");

                if(uri!=null&&uri.length()>0)
                {
                    if(fromCurrentFile||cacheMap.hasItem(uri))
                    {
                        // The cancelled item stays in the map with CANCELLED status.
                        cacheMap.setStatus(uri, CacheItem.Status.CANCELLED); //set item status

                        if(fromCurrentFile||isPending(uri))
                        {
                            removePendingUrl(uri);
                            finishActiveDownload();
                        }
                    }
                }
            }
            else if("com.tormeren.blackpink_kpop_piano.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri= intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FROM_URI");

                if(uri!=null&&uri.length()>0)
                {
                    if(fromCurrentFile||cacheMap.hasItem(uri))
                    {
                        cacheMap.setStatus(uri, CacheItem.Status.ERROR); //set item status

                        String message= intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.ERROR_MESSAGE");

                        // A non-empty message is forwarded with the URI; otherwise a generic ERROR
                        // with an empty FILE extra is sent.
                        if(message!=null&&message.length()>0)
                        {
                            broadcastErrorMessage(uri, message);
                        }
                        else
                        {
                            broadcastError();
                        }

                        if(fromCurrentFile||isPending(uri))
                        {
                            removePendingUrl(uri);
                            finishActiveDownload();
                        }
                    }
                }
            }
        }
    };



    /**
     * Handles AudioCacheSaver results. Only the result for the name in savingFileName is applied.
     * SAVED, CANCELLED and ERROR each clear it so the next save of that name can start, and each
     * starts a queued load if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();

            if("com.tormeren.blackpink_kpop_piano.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename= intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FILENAME");

                if(filename!=null&&filename.equals(savingFileName))
                {
                    // Only SAVED advances lastSavedTime. After CANCELLED or ERROR the changes stay
                    // unsaved, so the next saveCurrent tries again.
                    updateLastSavedTime();
                    broadcastSaved(filename);
                    savingFileName = "";

                    //start loading the queued file, if any
                    if(queuedFileName !=null&& queuedFileName.length()>0)
                    {
                        // startLoader clears queuedFileName itself when the names match. Clearing
                        // it here as well covers the case where startLoader skipped a name that
                        // was already loading.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if("com.tormeren.blackpink_kpop_piano.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FILENAME");

                if(filename!=null&&filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    savingFileName = ""; //reset whether successful or canceled

                    if(queuedFileName !=null&& queuedFileName.length()>0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if("com.tormeren.blackpink_kpop_piano.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FILENAME");

                if(filename!=null&&filename.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = ""; //reset whether successful or canceled

                    if(queuedFileName !=null&& queuedFileName.length()>0)
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    };




    /**
     * Drops a name already held in loadingFileName. The loader receiver clears that field on a
     * current-file LOADED, on CANCELLED, and on a non-merge FILE_NOT_FOUND or ERROR for that name.
     * Loads sent by loadAndMerge bypass this method and never set it.
     */
    final void startLoader(String filename)
    {
        if(filename!=null&&filename.length()>0)
        {
            if(!filename.equals(loadingFileName))
            {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.FILENAME", filename);

                loadingFileName = filename;

                startService(loaderIntent);

                if(filename.equals(queuedFileName))
                {
                    queuedFileName = "";
                }
            }
        }
    }


    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE result belongs to loadAndMerge and is
     * folded into the active map. Any other LOADED is applied only for the current file, and
     * failures are reported only for the name in loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.tormeren.blackpink_kpop_piano.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FILENAME");

                if(filename!=null&&filename.length()>0)
                {
                    if(intent.getBooleanExtra("com.tormeren.blackpink_kpop_piano.extra.MERGE_AND_DELETE", false))
                    {
                        // A refused merge, for the current file or an unregistered name, sends no
                        // LOADED broadcast.
                        if(mergeAndDelete(filename))
                        {
                            //update last change time
                            updateLastChangeTime();
                            broadcastLoaded(filename);
                        }
                    }
                    else if(filename.equals(currentFileName)) //load current file
                    {
                        // Switching with merge folds the active map's items into the loaded one. A
                        // LOADED for a name that is neither merged nor current falls through and
                        // leaves loadingFileName unchanged.
                        switchCacheFile(filename, true);

                        //if loaded file was queued, clear queue by resetting queue
                        if(filename.equals(queuedFileName))
                        {
                            queuedFileName="";
                        }

                        //update last change time
                        updateLastChangeTime();

                        //broadcast loaded
                        broadcastLoaded(filename);
                        // Cleared only after switchCacheFile, so if this name was the one loading,
                        // the startLoader call inside that method sees it as still loading and
                        // starts no second load.
                        loadingFileName="";
                    }
                }
            }
            else if ("com.tormeren.blackpink_kpop_piano.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FILENAME");

                if(filename!=null&&filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName="";
                }
            }
            else if ("com.tormeren.blackpink_kpop_piano.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FILENAME");

                boolean merge=intent.getBooleanExtra("com.tormeren.blackpink_kpop_piano.extra.MERGE_AND_DELETE", false);

                if(merge)
                {
                    // A merge target missing from disk is flagged so loadAndMerge will not ask for
                    // it again. No error is broadcast, because merge loads are not tracked by
                    // loadingFileName.
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if(filename!=null&&filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.tormeren.blackpink_kpop_piano.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.FILENAME");

                boolean merge=intent.getBooleanExtra("com.tormeren.blackpink_kpop_piano.extra.MERGE_AND_DELETE", false);

                // Failed merge loads produce no broadcast.
                if(!merge&&filename!=null&&filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName="";
                }
            }
        }
    };


    /**
     * All AudioCache broadcasts carry CATEGORY_DEFAULT and go through localBroadcastManager, so
     * only receivers in this process see them.
     */
    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent =new Intent();
        broadcastIntent.setAction("com.tormeren.blackpink_kpop_piano.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    final void broadcastLoaded(String filename)
    {
        Intent broadcastIntent =new Intent();
        broadcastIntent.setAction("com.tormeren.blackpink_kpop_piano.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    final void broadcastCancelled(String filename)
    {
        Intent broadcastIntent =new Intent();
        broadcastIntent.setAction("com.tormeren.blackpink_kpop_piano.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    private void broadcastDownloading(String uri, String path)
    {
        Intent broadcastIntent =new Intent();
        broadcastIntent.setAction("com.tormeren.blackpink_kpop_piano.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Sent from FileDownloaderReceiver for downloads it matches, and from the updater receiver for
     * downloads of other cache files.
     */
    final void broadcastDownloaded(String uri, String path)
    {
        Intent broadcastIntent =new Intent();
        broadcastIntent.setAction("com.tormeren.blackpink_kpop_piano.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    final void broadcastDeleted(String uri, String fullPath)
    {
        Intent broadcastIntent =new Intent();
        broadcastIntent.setAction("com.tormeren.blackpink_kpop_piano.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.TO_PATH", fullPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Shares the ERROR action with broadcastError, which sends an empty FILE and no ERROR_MESSAGE;
     * listeners tell the two apart by those extras.
     */
    final void broadcastErrorMessage(String uri, String message)
    {
        Intent broadcastIntent =new Intent();
        broadcastIntent.setAction("com.tormeren.blackpink_kpop_piano.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    final void broadcastError()
    {
        Intent broadcastIntent =new Intent();
        broadcastIntent.setAction("com.tormeren.blackpink_kpop_piano.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Handles AudioCacheUpdater results for downloads of other cache files. On every outcome, a
     * pending URI is removed and releases its foreground count. SAVED also fires autoplay and
     * broadcasts DOWNLOADED whether or not the URI was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.tormeren.blackpink_kpop_piano.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String uri = intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.KEY");

                if(uri!=null&&uri.length()>0)
                {
                    String path = intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.PATH");

                    boolean autoplay= intent.getBooleanExtra("com.tormeren.blackpink_kpop_piano.extra.AUTOPLAY", false);
                    if(autoplay)
                    {
                        //send autoplay pending intent
                        PendingIntent autoplayIntent= intent.getParcelableExtra("com.tormeren.blackpink_kpop_piano.extra.AUTOPLAY_INTENT");

                        if(autoplayIntent!=null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                //the pending intent is no longer valid
                            }
                        }
                    }

                    if(isPending(uri))
                    {
                        removePendingUrl(uri);
                        broadcastDownloaded(uri, path);
                        finishActiveDownload();
                    }
                    else
                    {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.tormeren.blackpink_kpop_piano.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.KEY");

                if(uri!=null&&uri.length()>0)
                {
                    if(isPending(uri))
                    {
                        removePendingUrl(uri);
                        finishActiveDownload();
                    }
                }
            }
            else if ("com.tormeren.blackpink_kpop_piano.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.tormeren.blackpink_kpop_piano.extra.KEY");

                if(uri!=null&&uri.length()>0)
                {
                    if(isPending(uri))
                    {
                        removePendingUrl(uri);
                        finishActiveDownload();
                    }
                }
            }
        }
    };





    //gets actual file name from path
    private static String getFileName(String filePath)
    {
        if(filePath==null)
        return "";

        // Example: /data/files/a.mp3 gives a.mp3. A path with no forward slash, such as x\b.mp3,
        // gives b.mp3, and a path with no separator at all is returned whole.
        int sepIndex=filePath.lastIndexOf('/');

        if(sepIndex<0)
            sepIndex=filePath.lastIndexOf('\\');

        // Stepping one past the separator drops it, and -1 becomes 0 so substring returns the
        // whole path.
        if(sepIndex>=0)
            sepIndex++;
        else sepIndex=0;

        return filePath.substring(sepIndex);
    }



    /**
     * Switching away from a named file first saves that file's map under its name, then switches
     * without merge, so the two files keep separate items. With no current name yet, the switch
     * merges, folding items gathered before any file was chosen into the new file's map. With no
     * active map, it switches without saving.
     */
    public final void setCurrentFile(String filename)
    {
        if(filename.length()>0)
        {
            if(cacheMap!=null)
            {
                if(filename.equals(currentFileName))
                {
                    return;
                }

                if(currentFileName==null||currentFileName.length()<=0)
                {
                    switchCacheFile(filename, true);
                    return;
                }

                //save the current file before switching
                registerCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }

            switchCacheFile(filename, false);
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE. The result goes to
     * mergeAndDelete, which merges the active map into the loaded one and flags the file as not
     * found. A flagged file or the current file is skipped, so a flagged name is not loaded again.
     */
    public final void loadAndMerge(String filename)
    {
        if(filename.length()>0)
        {
            //check if this cache has already been loaded before or not (using "notfound_" tag)
            boolean notFound=false;

            if(filename.length()>0) //check for not found
            {
                SharedPreferences pref =getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (pref != null)
                {
                    notFound=pref.getBoolean("notfound_" + filename, false);
                }
            }

            //if the file is neither marked as not found nor the current one, load and merge it
            if(!notFound&&!filename.equals(currentFileName))
            {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.FILENAME", filename);

                //allow for merge
                loaderIntent.putExtra("com.tormeren.blackpink_kpop_piano.extra.MERGE_AND_DELETE", true);

                // This bypasses startLoader, so loadingFileName and queuedFileName are left
                // untouched.
                startService(loaderIntent);
            }
        }
    }


    /**
     * These accessors return an empty string, false or a default CacheItem when no map is active,
     * as after onDestroy.
     */
    public final String getCacheDirectory()
    {
        return cacheMap!=null?cacheMap.getDirectory():"";
    }


    public final boolean hasItem(String uri)
    {
        return cacheMap!=null ? cacheMap.hasItem(uri):false;
    }


    public final CacheItem getItem(String uri)
    {
        // With no active map, a fresh default item is returned rather than null.
        return cacheMap!=null?cacheMap.getItem(uri):CacheItem.createDefault();
    }


    public final boolean startDownload(String uri)
    {
        // Plain download with no overwrite and no autoplay.
        return download(uri, false, false, null);
    }


    /**
     * Returns true when the URI is already pending, when its cached file exists, or when a request
     * was sent. Returns false with no map, an empty URI or no network. The foreground notification
     * is shown before any of these checks, and released again when no request is sent.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        //if download request was made for a url that's already queued or downloading, return busy
        if(isPending(uri))
        {
            // The pending check comes before the notification, so a duplicate request does not
            // raise activeDownloads.
            return true;
        }

        //enable download service
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        String path;

        if(cacheMap!=null)
        {
            if(uri!=null&&uri.length()>0)
            {
                if(!overwrite&&cacheMap.isCached(uri))
                {
                    path= cacheMap.getFilePath(uri);

                    if(new File(path).exists()) //if not in cache, do download request
                    {
                        cacheMap.setStatus(uri, CacheItem.Status.READY); //set item status
                        broadcastAlreadyInCache(uri, path);
                        // finishActiveDownload balances the increment made above, since the file
                        // is already present and no download is requested.
                        finishActiveDownload();
                        return true;
                    }
                }

                // Without a network, the request falls through to the end, which releases the
                // notification count and returns false.
                if(ConnectivityUtil.isNetworkAvailable())
                {
                    cacheMap.setStatus(uri, CacheItem.Status.QUEUED); //set item status
                    new File(cacheMap.getDirectory()).mkdirs(); //create folder in case it doesn't exist
                    String tempPath= cacheMap.createFilePath(uri); //get the full path for saving
                    // The path from createFilePath is stored in the map before getFilePath is read
                    // for TO_PATH below.
                    cacheMap.setPath(uri, tempPath); //save path here for caching this uri in local file

                    Intent intent = new Intent(this, FileDownloader.class);

                    intent.putExtra("com.tormeren.blackpink_kpop_piano.extra.FROM_URI", uri);
                    intent.putExtra("com.tormeren.blackpink_kpop_piano.extra.TO_PATH", cacheMap.getFilePath(uri));
                    intent.putExtra("com.tormeren.blackpink_kpop_piano.extra.ACCEPT_HEADER", "audio/*"); //only accept audio
                    intent.putExtra("com.tormeren.blackpink_kpop_piano.extra.AUTOPLAY", autoplay);
                    // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME of each result with
                    // currentFileName to choose between updating this map and handing the result
                    // to the updater.
                    intent.putExtra("com.tormeren.blackpink_kpop_piano.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.tormeren.blackpink_kpop_piano.extra.TIMESTAMP", System.currentTimeMillis());

                    if(autoplayIntent!=null)
                    {
                        intent.putExtra("com.tormeren.blackpink_kpop_piano.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    intent.putExtra("com.tormeren.blackpink_kpop_piano.extra.OVERWRITE", false);

                    //if url points to html doc, don't accept
                    ArrayList<String> limits=new ArrayList<>();
                    limits.add("text/html");
                    intent.putStringArrayListExtra("com.tormeren.blackpink_kpop_piano.extra.UNACCEPTABLE_MIME_TYPES", limits);

                    startService(intent);

                    // The URI becomes pending only after the service is started. Until its outcome
                    // is handled, further download calls for it return true at once.
                    addPendingUrl(uri); //add to current queue

                    return true;
                }
            }
        }

        // Reached with no map, an empty URI or no network; it releases the count raised at the
        // start.
        finishActiveDownload();
        return false;
    }


    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent intent =new Intent();
        intent.setAction("com.tormeren.blackpink_kpop_piano.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tormeren.blackpink_kpop_piano.extra.FROM_URI", uri);
        intent.putExtra("com.tormeren.blackpink_kpop_piano.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Only QUEUED or DOWNLOADING items are sent a cancel. The status is not changed here;
     * FileDownloaderReceiver updates it and the foreground count when it handles a CANCELLED
     * result.
     */
    public final void cancelDownload(String uri)
    {
        if(cacheMap!=null)
        {
            if(uri!=null&&uri.length()>0)
            {
                CacheItem.Status status= cacheMap.getStatus(uri);

                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                {
                    Intent intent = new Intent("com.tormeren.blackpink_kpop_piano.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);

                    intent.putExtra("com.tormeren.blackpink_kpop_piano.extra.FROM_URI", uri);
                    intent.putExtra("com.tormeren.blackpink_kpop_piano.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.tormeren.blackpink_kpop_piano.extra.AUDIO_CACHE_FILENAME", currentFileName); //add current file for notification

                    startService(intent);
                }
            }
        }
    }


    /**
     * Returns true whenever the URI is cached and a network is available, before the asynchronous
     * check has finished; otherwise it returns false. A path that no longer exists is cleared at
     * once with no DELETED broadcast, and an empty path changes nothing yet still returns true.
     */
    public final boolean deleteCache(final String uri)
    {
        boolean ret=false;

        if(cacheMap != null)
        {
            if (uri != null && uri.length() > 0 && ConnectivityUtil.isNetworkAvailable())
            {
                if(cacheMap.isCached(uri))
                {
                    final String path = cacheMap.getFilePath(uri);
                    final AudioCacheMap map = cacheMap;

                    if(path!=null&&path.length()>0)
                    {
                        if(new File(path).exists())
                        {
                            FileCheckTask fileCheckTask=new FileCheckTask(new FileCheckTask.FileCheckCallback()
                            {
                                @Override
                                public void onResult(boolean success)
                                {
                                    // Uses the map current at request time; the cacheMap field
                                    // may have changed or been nulled by onDestroy since.
                                    if(success)
                                    {
                                        map.setInCache(uri, false);
                                        map.setStatus(uri, CacheItem.Status.READY); //set item status
                                        broadcastDeleted(uri, path);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });

                            fileCheckTask.execute(path);
                        }
                        else
                        {
                            cacheMap.setInCache(uri, false);
                            cacheMap.setStatus(uri, CacheItem.Status.READY); //set item status
                        }
                    }

                    ret=true;
                }
            }
        }

        return ret;
    }


    public final String getFilePath(String uri)
    {
        return cacheMap!=null?cacheMap.getFilePath(uri):"";
    }


    public final String getTempPath(String uri)
    {
        return cacheMap!=null? cacheMap.getTempPath(uri):"";
    }


    public final boolean isCached(String uri)
    {
        return cacheMap!=null?cacheMap.isCached(uri):false;
    }


    /**
     * These setters forward to the active map and do nothing when there is none.
     */
    public final void setItemProgress(String uri, int progress)
    {
        if(cacheMap!=null)
        {
            cacheMap.setProgress(uri, progress);
        }
    }


    public final void setItemProgressState(String uri, int progress, CacheItem.Status status)
    {
        if(cacheMap!=null)
        {
            cacheMap.setProgressAndStatus(uri, progress, status);
        }
    }


    public final void setItemFlag(String uri, boolean flagged)
    {
        if(cacheMap!=null)
        {
            cacheMap.setInCache(uri, flagged);
        }
    }


    public final void setItemStatus(String uri, CacheItem.Status status)
    {
        if(cacheMap!=null)
        {
            cacheMap.setStatus(uri, status);
        }
    }



}
