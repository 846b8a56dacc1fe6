/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, chosen by the intent action, and reports each outcome as a local broadcast. Load reads a
 * stored playlist, rejects it when it is older than a maximum age, and keeps it in a static field.
 * Expand builds a new playlist from four string-array resources plus that static playlist and can
 * then save it, while save writes the static playlist to a file. Each status change goes both to a
 * volatile field and to shared preferences, so the static helpers can check progress without a
 * service instance. A cancel intent is caught in onStartCommand before it is queued, which flags
 * the running loader or expander and stops the service.
 */
package com.tormeren.blackpink_kpop_piano;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_Main_Service_PlaylistManager extends IntentService
{

    // Actions this IntentService can perform
    private static final String ACTION_LOAD = "com.tormeren.blackpink_kpop_piano.Audioplayer_1586192899_23c7fcfd02.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.tormeren.blackpink_kpop_piano.Audioplayer_1586192899_23c7fcfd02.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.tormeren.blackpink_kpop_piano.Audioplayer_1586192899_23c7fcfd02.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.tormeren.blackpink_kpop_piano.Audioplayer_1586192899_23c7fcfd02.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.tormeren.blackpink_kpop_piano.Audioplayer_1586192899_23c7fcfd02.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.tormeren.blackpink_kpop_piano.Audioplayer_1586192899_23c7fcfd02.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.tormeren.blackpink_kpop_piano.Audioplayer_1586192899_23c7fcfd02.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.tormeren.blackpink_kpop_piano.Audioplayer_1586192899_23c7fcfd02.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.tormeren.blackpink_kpop_piano.Audioplayer_1586192899_23c7fcfd02.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so they do not start
     * with getPackagePrefix().
     */
    private static final String EXTRA_FILENAME = "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Name of the preferences file that holds the persisted status under the key "STATUS";
     * readStatus and putStatusPref must use the same name.
     */
    private static final String PREFS_KEY = "com.tormeren.blackpink_kpop_piano.Audioplayer_1586192899_23c7fcfd02.PlaylistManager";

    /**
     * The worker thread writes this and onDestroy reads it on the main thread, hence volatile.
     * broadcastError and the not-loaded broadcast report whatever value it holds when they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by onStartCommand on the main thread and read by the worker. Nothing shown clears it, so
     * while this instance lives, every later load or expand it handles reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load or save, and kept in a field so onStartCommand and onDestroy on the
     * main thread can reach the loader the worker is using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist outlives this service instance between intents. Successful loads and
     * expansions set it; expand, save and getLoadedPlaylist read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Returns the prefix shared by every ACTION_ and BROADCAST_ name, ending in a dot. For
     * example, BROADCAST_ERROR equals this prefix plus "broadcast.ERROR".
     */
    public static String getPackagePrefix()
    {
        return "com.tormeren.blackpink_kpop_piano.Audioplayer_1586192899_23c7fcfd02.PlaylistManager.";
    }

    public Audioplayer_Main_Service_PlaylistManager()
    {
        // The string passed to super names the worker thread that runs onHandleIntent.
        super("Audioplayer_1586192899_23c7fcfd02_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // onHandleIntent and the broadcast helpers use broadcaster, and onCreate always runs
        // before the first intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the file is read, so isLoadingOrExpanding returns
                // true while loading is under way.
                setStatus(PlaylistStatus.LOADING);

                // Get intent values (default maximum age is one day):
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A value of 0 or less turns the age check off in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING with no
                // filename extra.
                if ((filename != null) && !"".equals(filename))
                {
                    // Load stored playlist from a file:
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loading returns, so a cancel wins even if the
                    // file was read. It overwrites the status loadPlaylist set, although
                    // AudioService.onPlaylistLoaded may already have run inside loadPlaylist.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        // Broadcast loaded playlist:
                        if (loadedPlaylist != null)
                        {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is stored before the broadcast is sent, so a
                            // receiver that calls getLoadedPlaylist gets the new playlist.
                            setLoadedPlaylist(loadedPlaylist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                // Read once into a local, so the rest of this branch uses one reference even if
                // setLoadedPlaylist is called meanwhile.
                Playlist filePlaylist = loadedPlaylist;
                if (filePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String origPlaylistID = filePlaylist.id;
                // Each of the four ids must name a string-array resource for the getStringArray
                // calls below; 0 is only the default when an extra is absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, because "".equals(null) is false.
                // Saving is then still requested, and savePlaylist rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, filePlaylist.id);
                    return;
                }
                else if (filePlaylist != null)
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander takes the source playlist's id and title, and the other
                        // metadata is copied onto it before expanding.
                        playlistExpander = new Playlist.PlaylistExpander(filePlaylist.id, filePlaylist.title);
                        if (playlistExpander != null)
                        {
                            // Get string arrays for file names, titles, descriptions and track types:
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descrResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.description = filePlaylist.description;
                            playlistExpander.author = filePlaylist.author;
                            playlistExpander.category = filePlaylist.category;
                            playlistExpander.artwork = filePlaylist.artwork;

                            // Expand playlist and get the expanded playlist:
                            newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // Cancellation is tested before the result, so a cancel during expansion reports
                // CANCELLED_EXPANDING with the original id even if a playlist came back.
                if ((playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistID);
                }
                else if (newPlaylist != null)
                {
                    // The order is status, AudioService, static playlist, broadcast, then the
                    // optional save. After a save the persisted status ends as SAVED or
                    // ERROR_SAVING, not EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    // Broadcast expanded playlist:
                    if (newPlaylist != null)
                    {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(newPlaylist);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }

                    if (saveAfterExpanding)
                    {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistID);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again once its inputs pass the check.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whichever playlist the last successful load or expand stored; if none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING before touching a
     * loader. It then writes through a new loader that wraps the playlist. Success ends in SAVED
     * plus a saved broadcast, and an IOException ends in ERROR_SAVING plus an error broadcast,
     * both carrying the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        if (!(playlistToSave != null && filename != null && !"".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field. onDestroy leaves this loader alone while the status is
        // SAVING, so destroying the service does not cancel a save under way.
        playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistLoader == null)
        {
            return;
        }
        try
        {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough; otherwise it returns null. On null, the status is STALE, NOT_FOUND,
     * ERROR_LOADING, or left at LOADING if the loader was cancelled, and the caller then tells
     * these cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Taken before load, so time spent loading is not counted toward the file's age.
                long nowMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // For example, with now at 1,000,000 and a timestamp of 900,000, the age is
                    // 100,000, which is well inside the one-day default of 86,400,000.
                    long ageMillisecs = nowMillisecs - playlistLoader.timestamp;
                    // With the age check on, a timestamp later than now (negative age) also counts
                    // as stale. An age of 90,000,000 against 86,400,000 gives STALE.
                    if (maxAgeMillisecs > 0 && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
                    {
                        // File is too old:
                        setStatus(PlaylistStatus.STALE);
                        return loadedPlaylist;
                    }

                    loadedPlaylist = playlistLoader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before the caller checks for cancellation.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context in the app without
     * this service running. The result is UNKNOWN when nothing is stored. valueOf throws if the
     * stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                PREFS_KEY, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Keeps the in-memory field and the persisted preference in step. Broadcasts read the field,
     * and the static checks read the preference.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatusPref("STATUS", status);
    }

    private void putStatusPref(String prefKey, PlaylistStatus status)
    {
        SharedPreferences sharedPrefs = getSharedPreferences(
                PREFS_KEY, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(prefKey, status.name());
                // commit writes synchronously on the calling worker thread, so the value is stored
                // before the job's next step.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistID)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status first, because this reads the current field to tell receivers
        // which failure or cancellation happened.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onDestroy()
    {
        // Runs on the main thread, possibly while the worker is still busy. Pending or running
        // loader and expander work is cancelled, except a loader while the status is SAVING.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * takes effect while the worker is busy with an earlier job. The cancel intent is still queued
     * through super, and its onHandleIntent branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If it's a cancel request:
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Stop running tasks:
                cancelled = true;

                if (playlistLoader != null)
                {
                    playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        Audioplayer_Main_Service_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * This check and the two below read the persisted status, not the field, so they work from any
     * component holding a ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a load intent for the caller to start. A max age of 0 turns off the staleness check,
     * so the stored file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Main_Service_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


}
