/*
 * Runs playlist load, save and expand requests one at a time on the worker thread of an
 * IntentService, keeping the shared playlist in the static currentPlaylist. Each request writes a
 * PlaylistStatus to a field and to SharedPreferences, so other components can read it through the
 * static getStatus helpers. Results go out as local broadcasts carrying the status plus a filename
 * or playlist id. A cancel request is acted on in onStartCommand on the main thread: it marks the
 * current loader and expander cancelled, and the worker checks those flags after each step.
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

public class Radio93451_PlaylistManager extends IntentService {

	/**
	 * Loads a playlist.
	 * DATA: FILENAME
	 * DATA: MAX_AGE_MILLISECS
	 */
	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	/**
	 * Saves the current playlist.
	 * DATA: FILENAME
	 */
	private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	/**
	 * Expands the playlist and saves it if required.
	 * DATA: FILES_RES_ID
	 * DATA: TITLES_RES_ID
	 * DATA: DESCRIPTIONS_RES_ID
	 * DATA: TRACK_TYPES_RES_ID
	 * DATA: FILENAME (optional)
	 * DATA: SAVE_AFTER_EXPANDING (optional)
	 */
	private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	/**
	 * Cancels loading or expanding.
	 */
	private static final String ACTION_CANCEL_PLAYLIST_LOADING = getActionPrefix() + "action.CANCEL";

	/**
	 * Broadcast when a playlist is saved successfully.
	 * DATA: FILENAME (identify the playlist)
	 */
	private static final String ACTION_PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast when a playlist is expanded successfully.
	 * DATA: PLAYLIST_ID (identify the playlist)
	 */
	private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast when a playlist is loaded successfully.
	 * DATA: FILENAME (identify the playlist)
	 * DATA: PLAYLIST_ID (identify the playlist)
	 */
	private static final String ACTION_PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast when a playlist fails to load.
	 * DATA: FILENAME (identify the playlist)
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast when an error occurs during playlist loading, expanding or saving.
	 * DATA: FILENAME OR PLAYLIST_ID
	 */
	private static final String ACTION_PLAYLIST_ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The prefix ends with a dot, so lastIndexOf finds that trailing dot:
	 * "com.pridetia.britishradio.Radio93451.PlaylistManager." becomes the preferences name
	 * "com.pridetia.britishradio.Radio93451.PlaylistManager".
	 */
	private static final String SHARED_PREFS = getActionPrefix().substring(0, getActionPrefix().lastIndexOf("."));
	private static final String SHARED_PREF_STATUS_KEY = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it is shared by every instance of the service and by callers in the package
	 * through setPlaylist and getPlaylist; broadcastLoadedPlaylist and broadcastExpandedPlaylist
	 * replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the value last persisted by setStatus; broadcastIntent sends this field, so callers
	 * must set the status before they broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	private LocalBroadcastManager broadcastManager;

	public Radio93451_PlaylistManager() {
		super("Radio93451_PlaylistManager");
	}

	public static String getActionPrefix(){
		return "com.pridetia.britishradio.Radio93451.PlaylistManager.";
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a service
	 * instance; if the key has never been written it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREF_STATUS_KEY)) {
				result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio93451_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFile);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader created by savePlaylist is left alone while the status is SAVING, so an
		// in-progress save is not marked cancelled; loads and expansions are cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMilllisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				String error_filename = playlistFile;
				if ((playlistFile != null) && (!"".equals(playlistFile))) {
					playlist= loadPlaylist(playlistFile, maxAgeMilllisecs);
					// A cancel may have come in from onStartCommand during loadPlaylist; in that
					// case the result is dropped and reported as CANCELLED_LOADING, even if a
					// playlist was built.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							// broadcast the fact that the playlist has been loaded
							broadcastLoadedPlaylist(playlist, playlistFile);
						}
						else {
							// broadcast the fact that the playlist was not loaded
							broadcastIntent(ACTION_PLAYLIST_NOT_LOADED_BROADCAST, error_filename, null);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastIntent(ACTION_PLAYLIST_ERROR_BROADCAST, error_filename, null);
					}
				}
				else {
					// Playlist file was null or empty
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastIntent(ACTION_PLAYLIST_ERROR_BROADCAST, error_filename, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, playlistFile);
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field, so the null checks and the id below use one
				// snapshot even if setPlaylist is called meanwhile.
				final Playlist currentPlaylist = getPlaylist();
				Playlist expanded = null;
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					final int files_resid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_resid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_resid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes_resid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, leaving the flag to decide; savePlaylist
					// then rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastIntent(ACTION_PLAYLIST_ERROR_BROADCAST, null, playlistId);
					}
					else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								files = resources.getStringArray(files_resid);
								titles = resources.getStringArray(titles_resid);
								descriptions = resources.getStringArray(descriptions_resid);
								trackTypes = resources.getStringArray(trackTypes_resid);
								expander.description = currentPlaylist.description;
								expander.info = currentPlaylist.info;
								expander.creator = currentPlaylist.creator;
								expander.image = currentPlaylist.image;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel was already reported above.
					}
					else if ((expander != null) && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastIntent(ACTION_PLAYLIST_ERROR_BROADCAST, null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast. The broadcast replaces
						// currentPlaylist, so receivers that call getPlaylist see the expanded
						// list. The save runs last and moves the status through SAVING to SAVED or
						// ERROR_SAVING.
						AudioService.onPlaylistExpanded(expanded);
						// broadcast the fact that the playlist has been expanded
						broadcastExpandedPlaylist(expanded);
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						// broadcast the fact that the playlist was not expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastIntent(ACTION_PLAYLIST_ERROR_BROADCAST, null, playlistId);
					}
				}
				else {
					// currentPlaylist was null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastIntent(ACTION_PLAYLIST_ERROR_BROADCAST, null, null);
				}
			}
			else if (ACTION_CANCEL_PLAYLIST_LOADING.equals(action)) {
				// Do nothing - handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only if the load succeeds and the age is within range. In that case it
	 * sets FRESH itself; otherwise it sets STALE, NOT_FOUND or ERROR_LOADING. After a cancel the
	 * status stays LOADING, and the caller reports the cancel.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {
		PlaylistStatus status = null;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now= System.currentTimeMillis();
				loader.load(this, playlistFile);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// The age is measured from the time taken before load. For example, with
					// maxAge 86400000 and a timestamp 3600000 ms earlier, the age is 3600000, so
					// the playlist is FRESH. A timestamp later than now gives a negative age, so
					// the playlist is STALE.
					if ((maxAgeMillisecs <= 0L) || ((age >= 0L) && (age <= maxAgeMillisecs))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						status = PlaylistStatus.STALE;
					}
				} else if (loader.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException ex) {
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ex) {
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
		}
		if (status != null) {
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a new loader, which replaces the field, so onDestroy sees the saving
	 * loader.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		if ((playlist == null) || (playlistFile == null) || "".equals(playlistFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastIntent(ACTION_PLAYLIST_ERROR_BROADCAST, playlistFile, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, playlistFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastSavedPlaylist(playlistFile);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastIntent(ACTION_PLAYLIST_ERROR_BROADCAST, playlistFile, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a component reading getStatus right after sees the new value
	 * before any broadcast for it is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastSavedPlaylist(String playlistFile) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoadedPlaylist(Playlist playlist, String playlistFile) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing the playlist here makes it the shared current playlist at the moment
			// listeners are told it loaded.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, playlistFile);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastExpandedPlaylist(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The status name is always attached; the filename and playlist id are added only when
	 * non-null, so expand errors carry an id and load and save errors carry a filename.
	 */
	private void broadcastIntent(String action, String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST_LOADING.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}
}
