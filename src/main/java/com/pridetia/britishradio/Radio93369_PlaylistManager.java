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
 * A service that loads (optionally expands) or saves a {@link Playlist}.
 */
public class Radio93369_PlaylistManager extends IntentService {
	/** ACTION for creating an {@link Intent} for loading a playlist. */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/** ACTION for creating an {@link Intent} for expanding a playlist. */
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/** ACTION for creating an {@link Intent} for saving a playlist. */
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/** ACTION for creating an {@link Intent} for cancelling loading, expanding or saving. */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/** Broadcast ACTION for playlist loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/** Broadcast ACTION for playlist expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** Broadcast ACTION for playlist saved. */
	public static final String BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/** Broadcast ACTION for playlist could not be loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast ACTION for playlist loading or expanding error. */
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/** Name of private preferences file. */
	private static final String PREFS_NAME = "com.pridetia.britishradio.Radio93369.PlaylistManager";
	/** KEY for status value in preferences. */
	public static final String KEY_STATUS = "STATUS";

	/** EXTRA ({@link String}) for creating an {@link Intent} with a filename. */
	public static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
	/** EXTRA ({@link Long}) for creating an {@link Intent} with a maximum age in milliseconds. */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** EXTRA ({@link Integer}) for files resource. */
	public static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	/** EXTRA ({@link Integer}) for titles resource. */
	public static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	/** EXTRA ({@link Integer}) for descriptions resource. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** EXTRA ({@link Integer}) for track types resource. */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** EXTRA ({@link Boolean}) for saving after expanding to file. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** EXTRA ({@link String}) for playlist ID. */
	public static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
	/** EXTRA ({@link String}) for playlist status. */
	public static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

	/** Keep a reference to currently loaded playlist. */
	private static Playlist currentPlaylist;

	/** Currently set status of loading, expanding or saving. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** For sending local broadcasts. */
	private LocalBroadcastManager broadcastManager;

	/** Our private loader, allows cancelling. */
	private volatile Playlist.PlaylistLoader loader;

	/** Our private expander, allows cancelling. */
	private volatile Playlist.PlaylistExpander expander;

	/** Cancelled loading or prevent expanding. */
	private volatile boolean cancelled;

	/**
	 * Create a {@link Radio93369_PlaylistManager} service.
	 */
	public Radio93369_PlaylistManager() {
		super("Radio93369_PlaylistManager");
	}

	/** Creates an {@link Intent} for loading the named playlist without an age limit. */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 disables the staleness check in loadPlaylist, so the file is accepted
		// however old it is.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio93369_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/** Does the actual loading of playlist in a separate thread. */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		try {
			// Create and run a new loader for the playlist.
			loader = new Playlist.PlaylistLoader();
			if (this.loader != null) {
				// The time is taken before loading, so a slow load does not count towards the
				// playlist's age.
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Not been cancelled, so not error, check age of playlist.
					long ageInMillisecs = nowMillisecs - loader.timestamp;
					// A timestamp in the future gives a negative age, which is also treated as
					// stale rather than fresh.
					if (maxAgeInMillisecs > 0
							&& (ageInMillisecs < 0
							|| ageInMillisecs > maxAgeInMillisecs)) {
						// Too old?
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is only taken from the loader when it is fresh; a stale or
						// failed load returns null, and the caller broadcasts not loaded.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException fnfe) {
			// Playlist does not exist.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/** Reads the last status from private preferences. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(
				settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** Class' prefix for broadcast actions. */
	public static String getActionPrefix() {
		return "com.pridetia.britishradio.Radio93369.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio93369_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/** Saves the given playlist to the named file. */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename, or no playlist, fails at once without touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Saving reuses the loader field, so a cancel arriving during a save marks this loader as
		// cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/** Set current status and save to private preferences. */
	private void setStatus(PlaylistStatus status) {
		// The status is kept both in memory and in preferences, so the static isLoadingOrExpanding
		// checks can read it from other components.
		this.status = status;
		SharedPreferences settings =
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit() writes synchronously, so the status is on disk before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}

	/** Send an error broadcast with the given filename or playlist ID. */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes into the error broadcast, so setStatus must be called before
		// broadcastError.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	/** Return reference to currently loaded playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel loading or expanding still in progress, unless saving.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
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

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long ageInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, ageInMillisecs);
					// A cancel from onStartCommand may set any of these flags while loading runs
					// on the worker thread, so all three are checked.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static current playlist is replaced only after a successful,
							// uncancelled load.
							Radio93369_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				String playlistId = null;
				Playlist currentPlaylist = Radio93369_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so savePlaylist still rejects it later
					// with ERROR_SAVING.
					boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// The cancelled flag stays set for the life of this service instance, so later
					// expand requests are refused until it is recreated.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						// Expand playlist.
						Playlist expandedPlaylist = null;
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (expander != null) {
									// Missing resource id extras default to 0, and getStringArray
									// throws Resources.NotFoundException for an invalid id.
									String[] filenames = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = currentPlaylist.description;
									expander.imageUrl = currentPlaylist.imageUrl;
									expander.baseUrl = currentPlaylist.baseUrl;
									expander.version = currentPlaylist.version;
									expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}

						if ((expander == null || !expander.isCancelled())
								&& expandedPlaylist != null) {
							playlist = expandedPlaylist;
						}
					}

					// A cancel during expand is reported as cancelled even if expansion produced a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is given the expanded playlist; the static current
							// playlist is replaced with the same one just below.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio93369_PlaylistManager.currentPlaylist = playlist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}

							if (shouldSave) {
								// We should save the file here.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(Radio93369_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled by onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction() != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Terminate loading or expanding.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The intent is still passed on to be queued, so a cancel also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
