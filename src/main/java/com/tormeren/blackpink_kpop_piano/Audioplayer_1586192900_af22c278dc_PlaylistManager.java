/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. onStartCommand acts on CANCEL on
 * the main thread before queuing, while onHandleIntent dispatches LOAD, EXPAND and SAVE. A loaded
 * or expanded playlist is kept in the static currentPlaylist, and later EXPAND and SAVE intents
 * read it, so an expand or save only has input after a load or expand has finished. Every status
 * change goes through setStatus, which writes a volatile field and a shared-preferences entry, so
 * other components can poll progress with readStatus and the isLoading, isSaving and isExpanding
 * checks.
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

import com.tormeren.blackpink_kpop_piano.Playlist.PlaylistExpander;
import com.tormeren.blackpink_kpop_piano.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages playlists in a background thread.
 */
public class Audioplayer_1586192900_af22c278dc_PlaylistManager extends IntentService
{
    /**
     * Shared by the request actions and the result broadcasts; getActionPrefix exposes it so
     * receivers can match them. Extra keys use the separate, shorter EXTRA_PREFIX, so a receiver
     * must read extras with exactly these constants.
     */
    private static final String ACTION_PREFIX = "com.tormeren.blackpink_kpop_piano.Audioplayer_1586192900_af22c278dc.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.";
    /**
     * Name of the private preferences file in which this class stores the status under KEY_STATUS;
     * the static status queries read it without needing a service instance.
     */
    private static final String PREFS_NAME = "com.tormeren.blackpink_kpop_piano.Audioplayer_1586192900_af22c278dc.PlaylistManager";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Created in onCreate, so broadcasts reach only receivers registered in this app process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class clears it, so once set it keeps every later LOAD and EXPAND handled by
     * this instance from broadcasting a success.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read it for their STATUS
     * extra, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; the main thread reads it in onStartCommand and
     * onDestroy to cancel work running on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Static, so a result survives across intents and service instances; LOAD and EXPAND write it,
     * and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1586192900_af22c278dc_PlaylistManager()
    {
        super("Audioplayer_1586192900_af22c278dc_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, since an expansion replaces currentPlaylist just as a
     * load does.
     */
    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an EXPAND intent may end in savePlaylist when its
     * save-after-expanding extra is set.
     */
    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so a playlist loaded
     * through this intent is never reported STALE; an intent lacking the extra falls back to one
     * day instead.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1586192900_af22c278dc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the key was never written. putStatus stores PlaylistStatus.name() and
     * valueOf maps it back; valueOf throws IllegalArgumentException for a string that names no
     * constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(KEY_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is left running, so a save is not interrupted;
        // otherwise a pending or running loader gets the CANCELLED reason.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Executed in a background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                // Set first so isLoading reports true from other threads while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing; for example, a file stamped 25
                // hours ago gives an age of 90,000,000 ms, above 86,400,000, and loadPlaylist
                // reports it STALE.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (playlistFilename != null && !"".equals(playlistFilename))
                {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

                    // Don't broadcast a result if the task has been cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        // The check runs after loadPlaylist returns, so a cancel during the load
                        // overrides any playlist it produced; the expander field is checked too,
                        // so an expander cancelled during an earlier EXPAND also makes this load
                        // report CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast is sent, so a receiver calling
                                // getCurrentPlaylist finds the new playlist; the status stays
                                // FRESH as loadPlaylist set it.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // The status extra carries whatever loadPlaylist left: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);

                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
                else
                {
                    // A null or empty filename never reaches the loader; for null, broadcastError
                    // leaves out the filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the playlist left by a previous LOAD or EXPAND; intents are handled one at
                // a time, so a LOAD queued before this intent has already finished.
                Playlist source = currentPlaylist;

                if (source != null)
                {
                    boolean saveAfterExpanding = false;

                    Playlist playlist = null;

                    String sourcePlaylistId = source.id;

                    // Each ID falls back to 0 when its extra is missing; getStringArray below
                    // needs each one to name a string-array resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename also passes this test, so the flag is read; savePlaylist
                    // later rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled)
                    {
                        // Returns before any expander is built, so CANCELLED_EXPANDING is the
                        // final status for this intent.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else if (source != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Expand the source playlist, creating a new Playlist.

                            expander = new PlaylistExpander(source.id, source.title);
                            if (expander != null)
                            {
                                // Get resource data, which are passed as arguments.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Supply the content of the source playlist with the expander.
                                expander.files = source.files;
                                expander.descriptions = source.descriptions;
                                expander.titles = source.titles;
                                expander.trackTypes = source.trackTypes;

                                // Expand the playlist with the data from the static resource arrays.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Don't broadcast a result if the task has been cancelled.
                    if (expander != null && expander.isCancelled())
                    {
                        // An expander cancelled from onStartCommand or onDestroy ends here, and
                        // the error carries the source playlist's id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    else
                    {
                        // If successful, broadcast expanded action.
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is given the expanded playlist before the broadcast goes
                            // out.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null)
                            {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the source as currentPlaylist, so
                                // a later SAVE writes the expanded version.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(broadcast);
                            }

                            if (saveAfterExpanding)
                            {
                                // Runs after the expanded broadcast; savePlaylist moves the status
                                // on to SAVED or ERROR_SAVING and sends its own broadcast.
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            // Reached when resources were null or expand yielded no playlist.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                }
                else
                {
                    // No playlist has been loaded or expanded yet, so the error broadcast carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever LOAD or EXPAND last stored; a null playlist or missing filename
                // ends in ERROR_SAVING inside savePlaylist.
                Playlist playlist = currentPlaylist;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // CANCEL is acted on here on the main thread, because onHandleIntent would see it
                // only after the queued work ahead of it had finished.
                cancelled = true;

                if (loader != null)
                    loader.cancelReason = PlaylistLoader.CancelReason.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // The intent is still handed to super below, and if it reaches onHandleIntent the
                // CANCEL branch there does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(final PlaylistStatus status)
    {
        // Field first, then preferences, so broadcasts here and readStatus elsewhere agree;
        // broadcastError reads the field, so callers set the status before broadcasting.
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can cancel this load.
        loader = new PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Taken before load, so the age is measured from when loading started.
                long now = System.currentTimeMillis();

                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // A negative age means the file's timestamp lies in the future, which also
                    // counts as stale. With maxAgeMillisecs 0 the whole check is skipped.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.hasFailed())
                {
                    // A loader cancelled without failing matches neither branch: status stays
                    // LOADING, null is returned, and onHandleIntent reports the cancellation.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist or a null or empty filename is rejected without creating a loader.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field with a loader built around the playlist; onDestroy leaves it
            // running while status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    // SAVED is set before the broadcast, so receivers that call readStatus see the
                    // final state.
                    broadcastSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(final String filename)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(final String filename, final String playlistid)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Takes the status from the field, which is why each caller here calls setStatus first.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistid != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistid);

        broadcaster.sendBroadcast(broadcast);
    }

    private void putStatus(final String key, final PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, unlike apply, so readStatus on another thread sees
                // the value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Static access lets other components read or replace the playlist that the next EXPAND or
     * SAVE will use.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
}
