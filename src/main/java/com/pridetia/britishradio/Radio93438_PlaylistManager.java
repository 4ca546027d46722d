/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step is recorded with setStatus,
 * which writes to SharedPreferences, so other components can poll progress through the static
 * getStatus helpers without binding to the service. The static currentPlaylist is replaced after a
 * successful load or expansion, and later expand and save requests read it. Cancellation arrives
 * through onStartCommand on the main thread, which flags the live loader or expander. The worker
 * checks those flags once its blocking call returns.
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

public class Radio93438_PlaylistManager extends IntentService {

	/**
	 * Namespaces the action and broadcast names; extra keys use the separate EXTRA_PREFIX.
	 */
	private final static String PREFIX = "com.pridetia.britishradio.Radio93438.PlaylistManager.";

	private final static String PREFERENCES_NAME = "com.pridetia.britishradio.Radio93438.PlaylistManager";

	/**
	 * Preference key whose value is the name of a PlaylistStatus constant.
	 */
	private final static String STATUS = "STATUS";

	private final static String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.extra.";

	public final static String ACTION_LOAD = PREFIX + "action.LOAD";
	public final static String ACTION_SAVE = PREFIX + "action.SAVE";
	public final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public final static String ACTION_CANCEL = PREFIX + "action.CANCEL";

	public final static String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String ERROR = PREFIX + "broadcast.ERROR";

	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Static, so it is shared by every service instance and by callers of the static accessors; it
	 * is written only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by onStartCommand on the main thread and read by the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the task currently in progress so onStartCommand and onDestroy can cancel it from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public static String getPrefix() {
		return PREFIX;
	}

	public Radio93438_PlaylistManager() {
		super("Radio93438_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the freshness test, so the saved file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93438_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences =
				context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * Attempt to cancel any audio tasks in progress,
		 * to unblock the thread if it's waiting.
		 */
		if (status != PlaylistStatus.SAVING) {
			// The loader is left alone while SAVING, so a save in progress is not flagged; the
			// expander is cancelled in every status.
			if ((loader != null && (loader.isRunning() || loader.isPending()))) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// NOTE: This method only runs on the IntentService thread.

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// Written before the filename is validated, so pollers see LOADING even for a
				// request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With the extra absent the default is 24 hours, 86,400,000 ms; createLoadIntent
				// always passes 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation is checked only after the blocking load returns, and it outranks
				// any result: CANCELLED_LOADING is reported even if a playlist was built.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						final Intent loadCompleteIntent = new Intent();
						loadCompleteIntent.setAction(Radio93438_PlaylistManager.PLAYLIST_LOADED);
						loadCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio93438_PlaylistManager.setCurrentPlaylist(playlist);
						loadCompleteIntent.putExtra(Radio93438_PlaylistManager.EXTRA_FILENAME, filename);
						loadCompleteIntent.putExtra(Radio93438_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(loadCompleteIntent);
					}
				} else {
					// A null result carries the status loadPlaylist left behind, such as STALE,
					// NOT_FOUND or ERROR_LOADING, so receivers can tell why.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always works on the static current playlist. Without one it reports
				// ERROR_EXPANDING with neither filename nor id.
				final Playlist playlist = currentPlaylist;
				final String playlistId;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;
				}
				// Each id defaults to 0, and Resources.getStringArray throws NotFoundException for
				// an unknown id, so callers must supply all four arrays.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING for
				// it.
				final boolean saveAfterExpanding = (!"".equals(filename)) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				final Playlist expandedPlaylist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlist.id);
					expandedPlaylist = null;
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();

					if (resources != null) {
						// Stored in the field before expand runs, so a cancel request arriving
						// meanwhile can reach it.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

						if (expander != null ) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descrsResId);
							final String[] types = resources.getStringArray(typesResId);

							// Copies the source playlist's metadata so the built playlist keeps
							// it.
							expander.source = playlist.source;
							expander.genre = playlist.genre;
							expander.description = playlist.description;
							expander.language = playlist.language;
							expandedPlaylist = expander
									.expand(files, titles, descriptions, types)
									.build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}

				// A cancel that arrives during expand outranks any built playlist, and it is
				// reported with the original id.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the broadcast is sent and before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						final Intent expansionCompleteIntent = new Intent();
						expansionCompleteIntent.setAction(PLAYLIST_EXPANDED);
						expansionCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						expansionCompleteIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(expansionCompleteIntent);
					}

					// Saves synchronously on this worker thread, so status moves from EXPANDED to
					// SAVED or ERROR_SAVING before the next queued intent runs.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent is queued, so a cancel takes effect while the
		// worker is still blocked on an earlier request. The cancel intent is still passed to
		// super and reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			/*
			 * Attempt to cancel any audio tasks in progress,
			 * to unblock the thread if it's waiting.
			 */
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Wraps the playlist in a new loader kept in the field. Success sets SAVED and broadcasts
	 * PLAYLIST_SAVED; bad arguments or an IOException fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent saveCompleteIntent = new Intent();
				saveCompleteIntent.setAction(PLAYLIST_SAVED);
				saveCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveCompleteIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(saveCompleteIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences =
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this method.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Returns a playlist only when the file loads and is fresh. For example, with maxAge
	 * 86,400,000 and a file saved two hours before, elapsed is 7,200,000, within the limit, so
	 * FRESH. A future timestamp gives a negative elapsed value, which counts as STALE unless
	 * maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist result = null;
		PlaylistStatus errorStatus = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Captured before the load, so time spent reading the file does not add to the
				// playlist's age.
				final long serviceStartTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long lastModifiedMilliSecs = (loader.timestamp);
					final long elapsedMilliSecs = serviceStartTimeMillis - lastModifiedMilliSecs;
					if (maxAgeMilliSecs <= 0 || elapsedMilliSecs >= 0 && elapsedMilliSecs <= maxAgeMilliSecs) {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because it is a subclass; a missing file is reported
				// as NOT_FOUND, not ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}

		return result;
	}
}
