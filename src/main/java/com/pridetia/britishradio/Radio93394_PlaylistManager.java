/*
 * Runs playlist loading, expansion and saving as queued background work, reporting each outcome by
 * local broadcast and persisting a status value that other components poll. Callers build intents,
 * such as the one from createLoadIntent, and start the service. onHandleIntent handles them one at
 * a time on the worker thread and dispatches on the action to loadPlaylist, the expansion steps or
 * savePlaylist. Each step records progress through setStatus, which updates both the in-memory
 * status and the preference store read by readStatus. A successful load or expansion replaces the
 * static sharedPlaylist, which later EXPAND and SAVE intents read. Cancellation arrives in
 * onStartCommand on the main thread and reaches running work through the volatile loader, expander
 * and cancelled fields.
 */
package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio93394_PlaylistManager extends IntentService {
	private static final String PREF_NAME_PREFIX_STRING =
			"com.pridetia.britishradio.Radio93394.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	private static final String ACTION_PREFIX_STRING =
			"com.pridetia.britishradio.Radio93394.PlaylistManager";
	/**
	 * Extras use a different prefix from actions and the preference file, without the Radio93394
	 * segment, so receivers must read extras through these exact keys.
	 */
	private static final String EXTRA_PREFIX_STRING =
			"com.pridetia.britishradio.PlaylistManager";

	private static final String LOAD_PLAYLIST_ACTION =
			ACTION_PREFIX_STRING + ".action.LOAD";
	private static final String EXPAND_PLAYLIST_ACTION =
			ACTION_PREFIX_STRING + ".action.EXPAND";
	private static final String SAVE_PLAYLIST_ACTION =
			ACTION_PREFIX_STRING + ".action.SAVE";
	private static final String CANCEL_PLAYLIST_ACTION =
			ACTION_PREFIX_STRING + ".action.CANCEL";

	/**
	 * Outgoing broadcasts share the action prefix, and each is sent with CATEGORY_DEFAULT.
	 */
	private static final String PLAYLIST_LOADED_ACTION =
			ACTION_PREFIX_STRING+ ".broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION =
			ACTION_PREFIX_STRING+ ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION =
			ACTION_PREFIX_STRING+ ".broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION =
			ACTION_PREFIX_STRING+ ".broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION =
			ACTION_PREFIX_STRING+ ".broadcast.ERROR";
	private static final String FILENAME_KEY =
			EXTRA_PREFIX_STRING + ".extra.FILENAME";
	private static final String STATUS_KEY =
			EXTRA_PREFIX_STRING + ".extra.STATUS";
	private static final String PLAYLIST_ID_KEY =
			EXTRA_PREFIX_STRING + ".extra.PLAYLIST_ID";
	private static final String MAX_AGE_MILLISECS_KEY =
			EXTRA_PREFIX_STRING + ".extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras carry ids of string-array resources used by the expansion; a missing extra
	 * reads as 0, which names no resource.
	 */
	private static final String FILES_RES_ID =
			EXTRA_PREFIX_STRING + ".extra.FILES_RES_ID";
	private static final String TITLES_RES_ID =
			EXTRA_PREFIX_STRING + ".extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX_STRING + ".extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID =
			EXTRA_PREFIX_STRING + ".extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_KEY =
			EXTRA_PREFIX_STRING + ".extra.SAVE_AFTER_EXPANDING";

	// Shared reference to the current playlist.
	private static Playlist sharedPlaylist = null;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
	 * mirrors the persisted STATUS preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save; onStartCommand and onDestroy set its state to CANCELLED from
	 * the main thread while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and not cleared afterwards, so later LOAD or EXPAND intents handled
	 * by the same instance end in a CANCELLED status.
	 */
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate; every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio93394_PlaylistManager() {
		super("Radio93394_PlaylistManager");
	}

/**
 * Creates an intent that asks this IntentService to load the playlist.
 * 
 * @param filename	The name of the file from which to load the playlist.
 */
	static Intent createLoadIntent (Context context, String filename) {
		// A max age of 0 disables the staleness check in loadPlaylist, so a load started through
		// this intent accepts a file of any age; only an intent lacking the extra gets the one-day
		// default.
		Intent ret = new Intent(LOAD_PLAYLIST_ACTION, null, context,
				Radio93394_PlaylistManager.class);
		ret.putExtra(FILENAME_KEY, filename);
		ret.putExtra(MAX_AGE_MILLISECS_KEY, 0L);
		return ret;
	}

/**
 * Loads the playlist from the given file.
 *   
 * @param filename
 * @param maxAgeMilliSecs
 * @return The parsed playlist.
 */
	private Playlist loadPlaylist (String filename, long maxAgeMilliSecs) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)  return ret;
		try {
			long retrievalTime = System.currentTimeMillis();
			loader.load(this, filename);
			// A failed load records ERROR_LOADING; a cancelled one leaves the LOADING status set
			// by the caller. Both return null.
			if (loader.hasFailed())  setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())  return ret;
			// Example: with maxAgeMilliSecs 86400000 and a file timestamp 25 hours before
			// retrievalTime, the age is 90000000, which is over the limit, so the status becomes
			// STALE and null is returned. A negative age, meaning a timestamp later than
			// retrievalTime, also counts as STALE.
			long ageMilliSecs = retrievalTime - loader.timestamp;
			if ((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) ||
					(ageMilliSecs > maxAgeMilliSecs))) {
				// If the maxAgeMilliSecs is supplied and the age
				// exceeds the limit, then the file is stale.
				setStatus(PlaylistStatus.STALE);
				return ret;
			}
			// Status becomes FRESH only after parse returns. A cancelled read returns null
			// without changing the status.
			ret = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// Notify the AudioService of the loaded playlist.
			AudioService.onPlaylistLoaded(ret);
		} catch (FileNotFoundException e) {
			// A missing file gets its own NOT_FOUND status, so listeners can tell it apart from a
			// read error.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return ret;
	}

	/**
	 * Reads the persisted status rather than the instance field, so any component can call it
	 * without a running service; with no stored value it yields UNKNOWN. Enum.valueOf throws for a
	 * stored name that matches no constant.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				PREF_NAME_PREFIX_STRING, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(STATUS_PREF_KEY))
			ret = PlaylistStatus.valueOf(
					settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		return ret;
	}

	/**
	 * Receivers can match any action or broadcast from here with this, since both share
	 * ACTION_PREFIX_STRING.
	 */
	public static String getActionPrefix () {
		return ACTION_PREFIX_STRING + ".";
	}

	/**
	 * 
	 * @param playlist	The playlist.
	 */
	static void setSharedPlaylist (Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * 
	 * @param playlist	The playlist to be saved.
	 * @param filename	The file to store the playlist.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and falls through to
		// ERROR_SAVING plus an error broadcast carrying that filename.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a loader for writing; onDestroy sees this loader but
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {  
				loader.save(this, filename);  
				// SAVED is recorded before the broadcast, so a receiver that calls readStatus sees
				// it.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(FILENAME_KEY, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus issued after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				PREF_NAME_PREFIX_STRING, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor testValuesEditor = settings.edit();
			if (testValuesEditor != null) {
				testValuesEditor.putString(STATUS_PREF_KEY, status.name());
				testValuesEditor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void sendError (String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_KEY, status.name());
		if (filename != null)
			broadcastIntent.putExtra(FILENAME_KEY, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getSharedPlaylist () {
		return sharedPlaylist;
	}

	static boolean isExpanding (ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {
		// An in-progress save is left to finish; a pending or running load is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
				(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Only cancel the expander if it is currently running.
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				// Retrieve the file name for the playlist file.
				final String filename = intent.getStringExtra(FILENAME_KEY);
				// Retrieve the maximum age of the playlist file, in milliseconds.
				final long maxAgeMilliSecs =
						intent.getLongExtra(MAX_AGE_MILLISECS_KEY, 24*60*60*1000);
				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename)) {
					// Parse the playlist
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				// Cancellation of the loader, of an earlier expander, or of the whole service
				// overrides whatever status loadPlaylist set, FRESH included; AudioService may
				// already have received the parsed playlist by then.
				if (cancelled || ((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// Tell anyone who is listening that we have a playlist object.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// sharedPlaylist is replaced before the broadcast, so receivers that call
						// getSharedPlaylist see the new playlist.
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(FILENAME_KEY, filename);
						broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} else {
					// Tell anyone who is listening that we failed to load a playlist object.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(STATUS_KEY, status.name());
					broadcastIntent.putExtra(FILENAME_KEY, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by the last successful load or expansion;
				// without one it ends at ERROR_EXPANDING.
				Playlist playlist = sharedPlaylist;
				Playlist expandedPlaylist = null;
				// First check that sharedPlaylist is there.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				final String id = playlist.id;
				final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(FILENAME_KEY);
				// A null filename passes this check; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && 
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
				if (cancelled) {
					// The manager was cancelled before expanding.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, id);
					expandedPlaylist = null;
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							// The four arrays are looked up by the ids from the intent and passed
							// to expand in this order; id and name come from the current playlist
							// through the constructor, and the remaining fields are copied below.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.info = playlist.info;
							expander.creator = playlist.creator;
							expander.image = playlist.image;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// A cancel that arrives during expand is detected here, after expand returns, and
				// the expanded result is not used.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, id);
					return;
				}
				if (expandedPlaylist != null) {
					// With saving requested, the persisted status goes from EXPANDED to SAVING,
					// then to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, which also replaces sharedPlaylist
					// below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						// Tell anyone who is listening that we have an expanded playlist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(PLAYLIST_ID_KEY, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, id);
					return;
				}
			} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Retrieve the content for the playlist file.
				Playlist playlistContent = sharedPlaylist;
				// Retrieve the file name for the playlist file.
				final String filename = intent.getStringExtra(FILENAME_KEY);
				savePlaylist(playlistContent, filename);
				return;
			} else if (CANCEL_PLAYLIST_ACTION.equals(action)) {
				// The cancel was already acted on in onStartCommand, so there is nothing left to
				// do here.
				return;
			}
		}
	}

	@Override 
	public int onStartCommand (Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, before it is queued; because
		// onHandleIntent handles intents one at a time, cancelling here reaches work already
		// running instead of waiting behind it.
		if ((intent != null) && CANCEL_PLAYLIST_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// stopSelf leads to onDestroy, which checks the loader and expander again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
