/*
 * An IntentService that loads, expands and saves one playlist on its worker thread. It reports
 * each result as a local broadcast and mirrors its status into shared preferences, so other
 * components can poll getStatus, isLoading, isSaving and isExpanding. A load reads a file through
 * a PlaylistLoader and checks its age; on success it stores the playlist in the static
 * currentPlaylist. An expand rebuilds currentPlaylist from four string-array resources through a
 * PlaylistExpander and can then save it. A save writes currentPlaylist to a file. onStartCommand
 * and onDestroy run on the main thread and reach the loader and expander fields, so a cancel
 * request can flag work already in progress on the worker.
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

/**
* An {@link android.app.IntentService} subclass for handling asynchronous task requests in
* a service on a separate handler thread.
*/
public class Audioplayer_1586192900_28fabe32b6_PlaylistManager extends IntentService {

	////////////////////////////////////////////
	//                                        //
	//                                        //
	//      I N S T A N C E   F I E L D S     //
	//                                        //
	//                                        //
	////////////////////////////////////////////

	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set only by a cancel request and never reset here. Once true, every later expand on this
	 * instance ends as CANCELLED_EXPANDING, and every later load reports CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the last expander built by initExpanderAndExpand, so a cancel request or onDestroy can
	 * stop it from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
	 * broadcast read it, so the status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate; every broadcast method needs it.
	 */
	private LocalBroadcastManager broadcastManager;


	////////////////////////////////////////////
	//                                        //
	//                                        //
	//        C L A S S   F I E L D S         //
	//                                        //
	//                                        //
	////////////////////////////////////////////

	private static final String ACTION_PREFIX = "com.tormeren.blackpink_kpop_piano.Audioplayer_1586192900_28fabe32b6.PlaylistManager.";

	/**
	 * Actions for onHandleIntent. ACTION_CANCEL is acted on earlier, in onStartCommand.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";

	public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";

	public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";

	public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	/**
	 * Every broadcast below is sent through LocalBroadcastManager with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

	public static final String EXTRA_PREFIX = "com.tormeren.blackpink_kpop_piano.PlaylistManager.extra.";

	/**
	* The filename to save or load the playlist to or from.
	*/
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";

	/**
	* The id of the playlist.
	*/
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";

	/**
	* The status of the current operation.
	*/
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

	/**
	 * A long extra. When it is absent, a load uses one day. A value of zero or less turns the age
	 * check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";

	/**
	 * ACTION_PREFIX without its trailing dot. Under this name, the key "STATUS" holds a
	 * PlaylistStatus constant name.
	 */
	public static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);

	/**
	 * Static, so it outlives service instances and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; SAVE and EXPAND both operate on it.
	 */
	private static Playlist currentPlaylist;


	////////////////////////////////////////////
	//                                        //
	//                                        //
	//        C O N S T R U C T O R S         //
	//                                        //
	//                                        //
	////////////////////////////////////////////

	public Audioplayer_1586192900_28fabe32b6_PlaylistManager() {
		// Names the worker thread on which onHandleIntent runs.
		super("Audioplayer_1586192900_28fabe32b6_PlaylistManager");
	}


	////////////////////////////////////////////
	//                                        //
	//                                        //
	//              M E T H O D S             //
	//                                        //
	//                                        //
	////////////////////////////////////////////

	static Intent createLoadIntent(Context context, String filename) {
		// The zero max age fails the maxAgeMillis > 0 test in loadPlaylist, so the timestamp is
		// never compared.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586192900_28fabe32b6_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // reload no matter how old it is
		return loadIntent;
	}


	/**
	 * Returns null on a stale, missing, failed or cancelled read. If the loader reports failure,
	 * the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before load so the age is measured from the start of the read.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
					// now, the age exceeds the limit, so the status is STALE and null is returned
					// without reading. A negative age, a timestamp in the future, is also stale.
					if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException unable) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException unable) {
				unable.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}


	/**
	 * Reads the persisted status, so it answers even when no service instance exists. It returns
	 * UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for a stored name
	 * that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null && settings.contains("STATUS")) {
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	/**
	 * Sets the playlist that the next SAVE or EXPAND request will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without touching the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing loader with a saving one, while status is SAVING, keeps onDestroy from
		// flagging it as cancelled.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException unable) {
				unable.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}


	/**
	 * Updates the field and the preferences together, so in-process and cross-component readers
	 * see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}


	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}


	/**
	 * commit() writes synchronously, which is acceptable because callers run on the worker thread.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(key, status.name());
				settingsEditor.commit();
			}
		}
	}


	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must treat
	 * both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Only EXPANDING counts here.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;
		PlaylistStatus status = getStatus(contextWrapper);

		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}

		return expanding;
	}


	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean loading = false;
		PlaylistStatus status = getStatus(contextWrapper);

		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loading = true;
		}

		return loading;
	}


	/**
	 * EXPANDING also counts as saving, since an expand may end in a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		boolean saving = false;
		PlaylistStatus status = getStatus(contextWrapper);

		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			saving = true;
		}

		return saving;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A loader is flagged cancelled only while it is running or pending and no save is in
		// progress; the expander is cancelled whenever it is active.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the read, so a playlist read just before a
					// cancel is discarded with CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						return;
					}
					// Reached with a null playlist and no cancellation; receivers read the reason
					// from EXTRA_STATUS.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without a read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expand works on a local snapshot, so a concurrent setCurrentPlaylist cannot
				// change its input midway.
				final Playlist collapsedPlaylist = currentPlaylist;
				if (collapsedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = collapsedPlaylist.id;
				// A missing extra gives 0, which is not a valid resource id, so getStringArray
				// would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off the save. A null filename with the flag set still
				// passes, and savePlaylist then reports ERROR_SAVING.
				final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final Playlist playlist;

				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, collapsedPlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					playlist = resources != null ? initExpanderAndExpand(collapsedPlaylist, resources, filesResId, titlesResId, descriptionsResId, trackTypesResId) : null;
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					// Saving runs after the expanded broadcast, so the final persisted status is
					// SAVED or ERROR_SAVING, not EXPANDED.
					if (savePlaylist) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a bad filename is handled inside savePlaylist as
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}


	/**
	 * Builds a fresh expander from the source id and title, stores it in the field for
	 * cancellation, copies the remaining metadata, and passes the four resource arrays to expand.
	 */
	private Playlist initExpanderAndExpand(Playlist currentPlaylist, Resources resources, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist playlist;
		expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
		if (expander != null) {
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] trackTypes = resources.getStringArray(trackTypesResId);
			// copy basic info from current playlist
			expander.description = currentPlaylist.description;
			expander.author = currentPlaylist.author;
			expander.category = currentPlaylist.category;
			expander.artwork = currentPlaylist.artwork;
			// expand
			playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
		} else {
			playlist = null;
		}
		return playlist;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a loader or
		// expander that is busy on the worker. super still queues the CANCEL intent, which
		// onHandleIntent ignores.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
