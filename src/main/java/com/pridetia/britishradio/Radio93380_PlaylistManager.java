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

/**
 * Background service that loads, expands and saves the current playlist and
 * reports the outcome through local broadcasts.
 */
public class Radio93380_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with this prefix, and the preferences file name is
	 * derived from it, so changing it also moves the stored status.
	 */
	private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93380.PlaylistManager.";

	// Extras use a prefix of their own, without the station number
	private static final String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	// ====================================================================
	// Key and package names and constants
	// ====================================================================

	private static final long DEFAULT_MAX_AGE_MILLISECS = 3600L * 24 * 1000;

	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
	            + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
                + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * The preferences file is named after the action prefix minus its trailing dot, e.g.
	 * "...Radio93380.PlaylistManager".
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0,
			ACTION_PREFIX.length() - 1);

	private static final String PREF_KEY_STATUS = "STATUS";

	// Status of playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the loaded or expanded playlist outlives this service instance, which
	 * IntentService stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	// Loader task is instantiated by the thread executing onHandleIntent();
	// volatile so it can be cancelled from onStartCommand()
	private volatile Playlist.PlaylistLoader loader;

	// Expander task is instantiated by the thread executing onHandleIntent();
	// volatile so it can be cancelled from onStartCommand()
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	public Radio93380_PlaylistManager() {
		super("Radio93380_PlaylistManager");
	}

	public static final String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static final Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio93380_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age skips the staleness check in loadPlaylist(), so files loaded through this
		// intent are never reported as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static final boolean isLoadingOrExpanding(final ContextWrapper appContext) {
		final PlaylistStatus status = readStatus(appContext);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static final boolean isExpanding(final ContextWrapper appContext) {
		return readStatus(appContext) == PlaylistStatus.EXPANDING;
	}

	static final boolean isSavingOrExpanding(final ContextWrapper appContext) {
		final PlaylistStatus status = readStatus(appContext);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	// Gets the status of the manager from the preferences
	static final PlaylistStatus readStatus(final ContextWrapper appContext) {
		// Returns UNKNOWN when no status has been stored yet; valueOf() throws if the stored
		// string is not a PlaylistStatus name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = appContext.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static final void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Saves the status of the manager in the preferences so any other
	// processes in this app can check it
	private final void setStatus(final PlaylistStatus status) {
		// The field is set first so that broadcastError() and the not-loaded broadcast report this
		// status even before the preferences commit finishes.
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				// commit() writes synchronously, so a readStatus() from elsewhere right after this
				// call sees the new value.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If the playlist manager is not saving to file and the loader is
		// running, then flag the loader as cancelled
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			// While saving, the loader is left alone, so onDestroy() never interrupts a write in
			// progress.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel the expander if it is running
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before any work, so isLoadingOrExpanding() is true as soon as
				// the intent is taken from the queue.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);
					// A cancel request wins over a playlist that finished loading, so the playlist
					// is dropped and CANCELLED_LOADING is broadcast.
					if (cancelled
							|| (loader != null && loader.isCancelled() || (expander != null && expander
									.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast an intent with the playlist
							final Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced just before the broadcast so
							// receivers can fetch it through getCurrentPlaylist().
							currentPlaylist = playlist;
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadIntent);
						}
					} else {
						// Broadcast an intent
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist() left behind, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}				

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist
				final Playlist playlist = currentPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String id = playlist.id;

					// Missing resource ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int tracktypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String mainPlaylist = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save, while a null filename passes this test
					// and is then rejected by savePlaylist() as ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(mainPlaylist)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else {
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								// The list of files is in the resources
								expander = new Playlist.PlaylistExpander(playlist.id,
										playlist.name);
								if (expander != null) {
									final String[] files = res
											.getStringArray(filesResId);
									final String[] titles = res
											.getStringArray(titlesResId);
									final String[] descriptions = res
											.getStringArray(descriptionsResId);
									final String[] tracktypes = res
											.getStringArray(tracktypesResId);
									
									// Copy metadata so title etc. are carried over
									expander.name = playlist.name;
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.url = playlist.url;

									// The expander builds the expanded playlist
									// from the resource arrays
									expandedPlaylist = expander
											.expand(files, titles, descriptions, tracktypes)
											.build();
								}
							}
						}
					}
					// Check if the expander cancelled execution
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);

					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is handed the expanded playlist, which also becomes
						// currentPlaylist below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Broadcast an intent with the playlist
							final Intent expandedIntent = new Intent();
							expandedIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Save the playlist if requested
						if (saveAfterExpanding) {
							// The save runs on this same worker thread, so the status moves on
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, mainPlaylist);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// currentPlaylist may be null here, and savePlaylist() then reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist playlist = null;
		// The field is replaced so that onStartCommand() and onDestroy() cancel the loader that is
		// currently in use.
		loader =  new Playlist.PlaylistLoader();
		if (loader!= null) {
			try {
				// Record the time loading started
				final long loadingStartedAt = System.currentTimeMillis();

				// Initialise the loader
				loader.load(this, filename);

				// Check if loader has been cancelled or errored in init()
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancellation status and broadcasts are handled by the caller
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Age of the loaded playlist file
					final long age = loadingStartedAt - loader.timestamp;

					// If valid max age given, check if the file is stale
					if (maxAgeMillisecs > 0) {
						// A negative age or one above the maximum means the
						// file is stale
						if (age < 0 || age > maxAgeMillisecs) {
							// The file is not read when it is stale; the caller broadcasts
							// NOT_LOADED with the STALE status.
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					// Read the playlist from the loaded playlist file
					playlist = loader.createPlaylist(this);

					// FRESH is set even when read() returns null; the caller then broadcasts
					// NOT_LOADED with status FRESH.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// NOT_FOUND is caught before IOException because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private final void savePlaylist(final Playlist playlist,
			final String filename) {
		// A null playlist, or a null or empty filename, only broadcasts an error and writes
		// nothing.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Storing this as the current loader lets onStartCommand() flag it as cancelled, while
			// onDestroy() leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast an intent
					final Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private final void broadcastError(final String filename,
			final String playlistId) {
		// Broadcast an error intent
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever the field held when this was called, so callers set the
		// status before broadcasting.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread, outside the intent queue, so cancellation reaches the
				// work that is already running instead of waiting behind it.
				cancelled = true;
				// If the playlist manager thread is running, flag the loader as
				// cancelled
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() stops the service once the current work returns; any intents still
				// queued are not handled.
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
