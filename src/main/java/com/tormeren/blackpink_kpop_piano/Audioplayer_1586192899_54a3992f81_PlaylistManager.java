/*
 * Runs playlist jobs on an IntentService worker thread: it loads a playlist file with a freshness
 * check, saves the shared current playlist, and expands that playlist with track arrays read from
 * string-array resources. onHandleIntent dispatches by action. Each stage is recorded as a
 * PlaylistStatus, both in a volatile field and in private SharedPreferences, and each outcome is
 * reported through LocalBroadcastManager. Save and expand work on the static currentPlaylist, so a
 * load or setCurrentPlaylist must come first. Cancel intents are caught in onStartCommand on the
 * main thread, so they can flag the running loader or expander before their own turn in the queue.
 */
package com.tormeren.blackpink_kpop_piano;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586192899_54a3992f81_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is the shared prefix plus a suffix, so receivers must match
     * the full string. getActionPrefix is a static method, so it already works while these static
     * fields are initialized.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    private static final String EXTRA_FILENAME =
            "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.STATUS";
    /**
     * One day. Used only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    private static final String EXTRA_FILES_RES_ID =
            "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Set on the main thread by a cancel intent and read by the worker after a load or before an
     * expansion; volatile makes the write visible across those threads.
     */
    private volatile boolean cancelled;

    /**
     * The last status set by this instance; broadcasts copy its name into EXTRA_STATUS. The
     * durable copy lives in SharedPreferences for the static readers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * SharedPreferences file name; the status is stored in it under the STORE_STATUS key as an
     * enum name.
     */
    private static final String STORE = "com.tormeren.blackpink_kpop_piano.Audioplayer_1586192899_54a3992f81" + ".PlaylistManager";
    private static final String STORE_STATUS = "STATUS";
    /**
     * Static so it outlives each service instance: load and expand replace it, and save and expand
     * read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These hold the job in progress so that onStartCommand and onDestroy, which run on the main
     * thread, can cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, so every broadcast helper relies on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1586192899_54a3992f81_PlaylistManager() {
        super(Audioplayer_1586192899_54a3992f81_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a load request for the given file. A max age of 0 turns off the freshness check in
     * loadPlaylist, so any readable file is accepted; the one-day default applies only to intents
     * that lack this extra.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1586192899_54a3992f81_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. A failed load
     * ends as ERROR_LOADING; on a cancelled one no status is set here, and the caller sets it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load, so the time spent reading is not counted in the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load leaves the status as LOADING here; onHandleIntent then sees the
                // cancellation and sets CANCELLED_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long playlistAge = now - loader.timestamp;

                    // Example: with the default 86,400,000 ms and a file stamped two hours ago,
                    // the age is 7,200,000 and the playlist is FRESH. A timestamp in the future
                    // gives a negative age and STALE, unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 ||
                            (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist only after the status has become
                        // FRESH.
                        AudioService.onPlaylistLoaded(playlist);
                    } else { // If the playlist file is too old.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separate from other read errors, which
                // become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status so that other components can query progress without the service
     * instance; it returns UNKNOWN when nothing has been stored. valueOf needs the stored text to
     * match a constant name, and saveStatus meets that by writing status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = cw.getSharedPreferences(STORE, MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STORE_STATUS)) {
                String s = sharedPreferences.getString(STORE_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }
    public static String getActionPrefix() {
        return "com.tormeren.blackpink_kpop_piano.Audioplayer_1586192899_54a3992f81.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that the next save or expand intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and broadcasts SAVED with the file name. A null playlist, a null or
     * empty name, or an IOException all fall through to ERROR_SAVING and an error broadcast that
     * carries the name.
     */
    private void savePlaylist(Playlist playlist, String destFilename) {
        if (playlist != null && destFilename != null && !"".equals(destFilename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, destFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(destFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(destFilename, null);
    }

    /**
     * Updates the field and persists the same value, so the static readers and the broadcasts
     * agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STORE_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        android.content.Intent i = new android.content.Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String keyString, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(STORE, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(keyString, status.name());
                // commit writes synchronously, so a readStatus call made right after returns the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which stage failed or was cancelled;
     * the file name and playlist id are added only when given.
     */
    private void broadcastError(String filename, String playlistId) {
        android.content.Intent i = new android.content.Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * isLoading and isSaving both return true while the status is EXPANDING, because an expansion
     * can end with a save.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader is left alone while saving, so shutdown does not cut a save short; only a
        // pending or running load gets the CANCELLED reason.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on a single worker thread, one intent at a time, so loads,
        // saves and expansions never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result: even a playlist read before the cancel
                    // arrived is reported as CANCELLED_LOADING and is not broadcast as loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            android.content.Intent i = new android.content.Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when a load succeeds and was not
                            // cancelled.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else { // Couldn't load the playlist: error, stale file or file not found.
                        android.content.Intent i = new android.content.Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // A missing or empty file name fails at once with ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and ends in SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the shared playlist, so a later setCurrentPlaylist does not change
                // what gets expanded.
                final Playlist original = currentPlaylist;
                if (original != null) {
                    String playlistId = original.id;
                    // Resource ids that are absent from the intent default to 0.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test, so save then depends only on
                    // the flag, and savePlaylist reports ERROR_SAVING for that name.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;

                    // Catches a cancel that arrived before expansion started; it ends with
                    // CANCELLED_EXPANDING and no new playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else if (original != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(original.id,
                                    original.title);
                            if (expander != null) {
                                // The four arrays go to expand together. The expander takes the id
                                // and title from its constructor and gets the other metadata
                                // copied from the original.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = original.description;
                                expander.author = original.author;
                                expander.category = original.category;
                                expander.artwork = original.artwork;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // A cancel during expansion is checked before the result, so a cancelled run
                    // is never broadcast as EXPANDED.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            android.content.Intent i = new android.content.Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast
                            // is sent, so receivers calling getCurrentPlaylist see it.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving comes after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the running job at once instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy and its cancellation
                // of any job still running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
