package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pridetia.britishradio.Playlist.PlaylistExpander;
import com.pridetia.britishradio.Playlist.PlaylistLoader;
import com.pridetia.britishradio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service manages loading, expanding and saving a playlist.
 */
public class Radio93439_PlaylistManager extends IntentService {

	// Actions that can be performed on the playlist
	private static final String ACTION_LOAD = "com.pridetia.britishradio.Radio93439.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.pridetia.britishradio.Radio93439.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.pridetia.britishradio.Radio93439.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.pridetia.britishradio.Radio93439.PlaylistManager.action.CANCEL";

	/**
	 * Possible results of a playlist action, emitted as broadcasts.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.pridetia.britishradio.Radio93439.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.pridetia.britishradio.Radio93439.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pridetia.britishradio.Radio93439.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.pridetia.britishradio.Radio93439.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent extras to pass to the service to tell it what to do...
	 */
	// The name of the playlist file to save to, or load from
	private static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";

	// The max age of the playlist in milliseconds... if older than this, a null
	// playlist is returned.
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// The resource ID for the string array of file names for each playlist
	// entry, used when expanding...
	private static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";

	// The resource ID for the string array of titles for each playlist entry
	private static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";

	// The resource ID for the string array of descriptions for each playlist
	// entry
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	// The resource ID for the string array of track types for each playlist
	// entry
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Whether to save or not immediately after expanding.
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Intent extras passed as results of playlist actions...
	 */
	// The current status of the playlist operation.
	private static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

	// The ID of the playlist being worked on.
	private static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";

	// The current status of the service.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private static Playlist sharedPlaylist;

	public Radio93439_PlaylistManager() {
		super("Radio93439_PlaylistManager");
	}

	/**
	 * Creates an Intent to perform a LOAD action.
	 * 
	 * @param filename
	 *            the name of the playlist file to load.
	 * @return the Intent to submit to the service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The max age is 0 here, so loadPlaylist skips the age check and loads the saved file
		// however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio93439_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads the playlist file with the specified filename.
	 * 
	 * @param filename
	 *            the name of the playlist file to load.
	 * @param maxAgeMillis
	 *            the maximum allowed age in milliseconds if we want to load an
	 *            existing, saved playlist. If older, the playlist will not be
	 *            loaded.
	 * @return the loaded playlist or null if couldn't be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null whenever the loader is cancelled or fails, the file is stale or missing, or
		// reading throws; only a successful read sets FRESH.
		Playlist playlist = null;

		loader = new PlaylistLoader();

		if (loader == null)
			return playlist;

		try {
			// The time is taken before opening, so the time spent opening does not count toward
			// the playlist's age.
			long now = System.currentTimeMillis();

			loader.load(this, filename);

			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;

			// A negative age (timestamp later than now) counts as stale, as does anything older
			// than the limit. With a limit of 86400000 ms (24 h), a file saved 25 h ago is STALE.
			// A limit of 0 or less disables the check.
			long age = now - loader.timestamp;
			if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist before the LOADED broadcast goes out in
			// onHandleIntent.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the status of the PlaylistManager service from its preferences.
	 * 
	 * @param contextWrapper
	 *            the ContextWrapper to read preferences from.
	 * @return the current status of the PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(
						"com.pridetia.britishradio.Radio93439.PlaylistManager",
						Context.MODE_PRIVATE);

		// Enum.valueOf throws IllegalArgumentException if the stored name matches no
		// PlaylistStatus constant.
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * @return the PlaylistManager's package path prefix.
	 */
	public static String getPrefix() {
		return "com.pridetia.britishradio.Radio93439.PlaylistManager."; //$NON-NLS-1$
	}

	/*
	 * Sets the shared playlist.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file with the specified filename.
	 * 
	 * @param playlist
	 *            the playlist to save.
	 * @param filename
	 *            the name of the file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, is rejected with ERROR_SAVING and an error
		// broadcast, so nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Stored in the field so that onDestroy and a CANCEL request can reach it, although
		// onDestroy leaves it alone while the status is SAVING.
		loader = new PlaylistLoader(playlist);

		if (loader == null)
			return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent playlistSaved = new Intent();
			playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSaved.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(playlistSaved);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the current status of the operation.
	 * 
	 * @param status
	 *            the current status of the operation.
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is kept both in memory and in preferences. The static
		// isLoading/isSaving/isExpanding helpers read only the preferences copy.
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.pridetia.britishradio.Radio93439.PlaylistManager",
				Context.MODE_PRIVATE);

		if (sharedPreferences == null)
			return;

		SharedPreferences.Editor editor = sharedPreferences.edit();

		if (editor == null)
			return;

		editor.putString("STATUS", status.name());
		// commit() writes synchronously, so a status read right after this call sees the new
		// value.
		editor.commit();
	}

	/**
	 * @param filename
	 *            the file being worked on to broadcast with the error.
	 * @param playlistId
	 *            the ID of the playlist being worked on to broadcast in the
	 *            error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whichever status was set last, so the status must be set before calling this.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(error);
	}

	/**
	 * @return the shared playlist.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * @param context
	 *            the context.
	 * @return true if the manager is EXPANDING, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 *            the context.
	 * @return true if the manager is LOADING or EXPANDING, false otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.LOADING
				|| readStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 *            the context.
	 * @return true if the manager is SAVING or EXPANDING, false otherwise.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.SAVING
				|| readStatus == PlaylistStatus.EXPANDING;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so a save in progress is allowed to finish.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning())
				loader.state = LoaderState.CANCELLED;
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Whenever an intent action is requested, we load the intent data, check
	 * the action being requested and act accordingly.
	 * 
	 * @param intent
	 *            the Intent to handle.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// The one-day default (24 × 60 × 60 × 1000 = 86400000 ms) applies only when the extra
			// is absent; createLoadIntent always sets it to 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Cancellation is checked after loading returns, so a cancelled load reports
			// CANCELLED_LOADING even if a playlist was read.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent playlistLoaded = new Intent();
					playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Share the playlist so that it is globally available.
					sharedPlaylist = playlist;
					playlistLoaded.putExtra(EXTRA_FILENAME, filename);
					playlistLoaded.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcaster.sendBroadcast(playlistLoaded);
				}
			} else {
				Intent notLoaded = new Intent();
				notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here tells receivers why nothing loaded, e.g. STALE or NOT_FOUND.
				notLoaded.putExtra(EXTRA_STATUS, status.name());
				notLoaded.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(notLoaded);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on the playlist left by a previous LOAD or setSharedPlaylist;
			// without one it fails immediately.
			final Playlist playlist = sharedPlaylist;

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = playlist.id;

			// A missing resource ID defaults to 0, and getStringArray(0) throws
			// Resources.NotFoundException, so all four IDs must be supplied.
			final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, but savePlaylist then rejects it with
			// ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expanded;
			// Once a CANCEL has been received, every later EXPAND on this instance is refused,
			// because the flag is never reset.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expanded = null;
				return;
			} else {
				expanded = playlist == null ? null
						: expand(playlist, fileNamesResId, titlesResId,
								descriptionsResId, trackTypesResId);
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent playlistExpanded = new Intent();
						playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// Share the playlist so that it is globally available.
						sharedPlaylist = expanded;
						playlistExpanded.putExtra(EXTRA_PLAYLIST_ID,
								expanded.id);
						broadcaster.sendBroadcast(playlistExpanded);
					}
					// Saving runs on the same worker thread after the EXPANDED broadcast, so
					// receivers may see EXPANDED before SAVED.
					if (saveAfterExpanding)
						savePlaylist(expanded, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Called when the service has been started by startService().
	 * 
	 * @param intent
	 *            the Intent used to start the service.
	 * @param flags
	 *            0, START_FLAG_REDELIVERY, or START_FLAG_RETRY
	 * @param startId
	 *            an id unique to this start request, used to stop this
	 *            processing when calling stopSelfResult().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here rather than in onHandleIntent. Intents are queued and handled one
		// at a time, so a queued cancel would only run after the current job had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// If we are cancelling, cancel any loading or expanding immediately...
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist expand(Playlist playlist, int mediafilesResId,
			int mediaTitlesResId, int mediaDescriptionsResId,
			int mediaTrackTypesResId) {
		if (playlist == null)
			return playlist;

		Resources resources = getResources();

		if (resources == null)
			return null;

		this.expander = new PlaylistExpander(playlist.id,
				playlist.title);

		if (expander == null)
			return null;

		// The four arrays are passed to addTracks together.
		String[] mediafiles = resources.getStringArray(mediafilesResId);
		String[] mediaTitles = resources.getStringArray(mediaTitlesResId);
		String[] mediaDescriptions = resources.getStringArray(mediaDescriptionsResId);
		String[] mediaTrackTypes = resources.getStringArray(mediaTrackTypesResId);

		// The metadata is copied so the expanded playlist keeps the original's creator, location,
		// annotation and image.
		expander.creator = playlist.creator;
		expander.location = playlist.location;
		expander.annotation = playlist.annotation;
		expander.image = playlist.image;

		playlist = expander.expand(mediafiles, mediaTitles, mediaDescriptions, mediaTrackTypes).build();

		return playlist;
	}
}
