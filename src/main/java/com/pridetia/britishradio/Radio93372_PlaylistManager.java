/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records a status name in private shared
 * preferences, so other components can check progress through getStatus without binding. A load
 * reads a file through Playlist.PlaylistLoader, rejects it as STALE when it is too old, and
 * otherwise publishes it as the static current playlist. An expand builds a new playlist from
 * resource string arrays, copying the current playlist's metadata, and can save the result; a save
 * writes the current playlist, so both need a prior load or setCurrentPlaylist. Cancellation
 * arrives through onStartCommand on the main thread, which is why the flag and worker references
 * are volatile.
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

public class Radio93372_PlaylistManager extends IntentService {

	/**
	 * Request actions share getPackagePrefix with the broadcast actions below, and receivers must
	 * filter on these exact strings.
	 */
	private static final String ACTION_LOAD
		 = getPackagePrefix() + "action.LOAD";

	private static final String ACTION_EXPAND
		 = getPackagePrefix() + "action.EXPAND";

	private static final String ACTION_SAVE
		 = getPackagePrefix() + "action.SAVE";

	private static final String ACTION_CANCEL
		 = getPackagePrefix() + "action.CANCEL";

	/**
	 * Sent only through LocalBroadcastManager, so only receivers registered in this process get
	 * them.
	 */
	private static final String ACTION_PLAYLIST_LOADED
		 = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED
		 = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED
		 = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED
		 = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String ACTION_ERROR
		 = getPackagePrefix() + "broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the actions, and senders and receivers must agree on
	 * the exact strings.
	 */
	private static final String EXTRA_FILENAME
		 = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID
		 = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID
		 = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID
		 = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID
		 = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * A value of 0 or below skips the staleness check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS
		 = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING
		 = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS
		 = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID
		 = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread; it is never reset,
	 * so later requests handled by the same instance also count as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last setStatus; error and not-loaded broadcasts report its name.
	 */
	private volatile PlaylistStatus status;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced on every load and save so onStartCommand and onDestroy can cancel whichever
	 * operation is in flight.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	public Radio93372_PlaylistManager() {
		super("Radio93372_PlaylistManager");
		// The persisted status is not read back here, so a new instance starts at UNKNOWN in
		// memory.
		status = PlaylistStatus.UNKNOWN;
	}

	public static String getPackagePrefix() {
		return "com.pridetia.britishradio.Radio93372.PlaylistManager.";
	}

	/**
	 * Reads the persisted status, which may still hold the last state recorded by an earlier run.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio93372_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio93372_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Radio93372_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no STATUS key exists; a stored string that is not a constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.pridetia.britishradio.Radio93372.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusValue = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusValue);
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return Radio93372_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio93372_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Builds an explicit intent that targets this service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio93372_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result path sends through broadcastManager, so it must exist before onHandleIntent
		// runs.
		broadcastManager =	LocalBroadcastManager.getInstance(this);	}

	@Override
	public void onDestroy() {
		// Cancel loading an existing playlist if it's still in progress,
		// but not while saving, as saving may have been initiated before
		// stopping the activity. Expanding is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
					&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the action. A cancel intent that reaches here has already taken effect in
	 * onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status moves to LOADING before the filename check, so a missing name still goes
				// LOADING then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked even when a playlist came back, so a cancel during the load discards
					// the result and reports CANCELLED_LOADING.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before broadcasting so that receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Carries the status loadPlaylist set, such as STALE or NOT_FOUND, to tell
						// receivers why nothing loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent
								.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// A null filename is left out of the error broadcast.
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local snapshot, so a concurrent setCurrentPlaylist cannot change the source
				// during expansion.
				final Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist != null) {
					final String playlistId = srcPlaylist.id;

					// All four array ids must be supplied, because 0 is not a valid resource id
					// and getStringArray would throw on it.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so with the flag set savePlaylist
					// runs and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					// An early cancel returns before any expander is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					} else if (srcPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									srcPlaylist.id, srcPlaylist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// The id and name go through the constructor, and the remaining
								// metadata is copied here so the expanded playlist keeps it.
								playlistExpander.description = srcPlaylist.description;
								playlistExpander.language = srcPlaylist.language;
								playlistExpander.category = srcPlaylist.category;
								playlistExpander.country = srcPlaylist.country;
								playlist = playlistExpander
										.expand(files, titles,
												descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes priority over a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving follows the broadcast, so the status goes EXPANDED, SAVING, then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
	 * still busy; super still queues the cancel intent afterwards.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on cancel, failure, staleness or exception, and sets a status matching each
	 * case.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Captured before loading, so age is measured from the start of the request.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				if (playlistLoader.isCancelled()
						|| playlistLoader.hasFailed()) {
					return playlist;
				}
				// With the default one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms old
				// gives STALE; a timestamp in the future (negative age) is also STALE.
				long playlistAge = now - playlistLoader.timestamp;
				if (maxAgeMilliSecs > 0
						&& (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// Only this fresh path builds a playlist and notifies AudioService.
					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader lets onDestroy and a cancel reach the save in progress.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so getStatus reflects the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.pridetia.britishradio.Radio93372.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
