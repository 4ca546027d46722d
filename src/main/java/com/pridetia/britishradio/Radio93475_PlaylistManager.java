/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept in a volatile status field and
 * is also committed to private SharedPreferences, so the static getStatus helpers can read it from
 * other components without a service instance. The static currentPlaylist links the actions: a
 * successful load sets it, expand reads it and replaces it with the expanded result, and save
 * writes it, so expand and save need an earlier load or setCurrentPlaylist call. A cancel intent
 * is caught in onStartCommand on the main thread, where it flags the service, cancels any live
 * loader and expander, and stops the service.
 */
package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio93475_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds the last status; PREF_KEY_STATUS stores the PlaylistStatus enum
	 * name as a string.
	 */
	private static final String PREF_NAME = "com.pridetia.britishradio.Radio93475.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	private static final String ACTION_LOAD_PLAYLIST = "com.pridetia.britishradio.Radio93475.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.pridetia.britishradio.Radio93475.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.pridetia.britishradio.Radio93475.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = "com.pridetia.britishradio.Radio93475.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions are public so receivers can match them; every broadcast below goes through
	 * the local broadcast manager with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.pridetia.britishradio.Radio93475.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pridetia.britishradio.Radio93475.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.pridetia.britishradio.Radio93475.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.pridetia.britishradio.Radio93475.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError copies its current name into each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced at the start of each load or save so that onStartCommand and onDestroy, on the main
	 * thread, can mark the one in progress as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created for each expand request and cancelled from onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single run of the service and is what later expand and save
	 * requests act on.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Nothing here clears this flag, so after a cancel every later load or expand request handled
	 * by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio93475_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Radio93475_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a stored playlist of any age is
	 * accepted; the one-day default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD_PLAYLIST,
				null,
				context,
				Radio93475_PlaylistManager.class);
		intent.putExtra(
				Radio93475_PlaylistManager.EXTRA_FILENAME,
				filename);
		intent.putExtra(
				Radio93475_PlaylistManager.EXTRA_MAX_AGE,
				(long) 0);
		return intent;
	}

	/**
	 * Reads the file through a new PlaylistLoader and returns the playlist only when it loaded and
	 * is fresh enough; on the other paths it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus loadStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so age is measured from when the request
				// started rather than when the read finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With maxAge 86400000 and a file stamped two days before now, age is
					// 172800000, so the result is STALE and no playlist is built. A timestamp
					// later than now gives a negative age and is also STALE; maxAge 0 accepts any
					// age.
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						loadStatus = PlaylistStatus.STALE;
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					loadStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Success sets FRESH inside the try; this only records NOT_FOUND, STALE or
			// ERROR_LOADING. If the read was cancelled, loadStatus stays null and the caller
			// reports the cancel.
			if (loadStatus != null) {
				setStatus(loadStatus);
			}
		}
		return playlist;
	}

	/**
	 * Reads the committed status rather than the instance field, so it works from any component
	 * even when the service is not running; a missing key yields UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREF_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null
				&& preferences.contains(PREF_KEY_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(
					preferences.getString(
							PREF_KEY_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * Common prefix of the ACTION_ and BROADCAST_ strings; the EXTRA_ keys do not start with it.
	 */
	public static String getActionPrefix() {
		return "com.pridetia.britishradio.Radio93475.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that later expand and save requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio93475_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader wrapping it. Success ends in SAVED and
	 * BROADCAST_PLAYLIST_SAVED; a null playlist, a null or empty filename, or an IOException from
	 * the write all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean validParameters = playlist != null
				&& filename != null
				&& !"".equals(filename);

		if (validParameters) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					this.loader.save(Radio93475_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					// Clearing the flag routes a failed write into the same error branch as bad
					// arguments.
					validParameters = false;
				}
			}
		}
		if (!validParameters) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so once this returns, getStatus from another thread or
	 * component sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				PREF_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(PREF_KEY_STATUS, status.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status as EXTRA_STATUS, so callers set the status first; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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

	static Playlist getCurrentPlaylist() {
		return Radio93475_PlaylistManager.currentPlaylist;
	}

	/**
	 * These checks read the status last committed by setStatus, not the live field.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast path needs it and onCreate runs before any intent
		// is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a loader still loading or saving is
		// marked cancelled, and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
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
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is committed before the filename is checked, so isLoadingOrExpanding is
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				boolean validFilename = filename != null && !"".equals(filename);
				if (!validFilename) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The service flag, the loader or the expander being cancelled turns the
					// result into CANCELLED_LOADING with an error broadcast, even if a playlist
					// was read.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {

						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers that call
								// getCurrentPlaylist get this playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(
										EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Reached when loadPlaylist returned null without a cancel;
							// EXTRA_STATUS carries whatever status loadPlaylist left.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Expansion works on currentPlaylist; with none set it ends in ERROR_EXPANDING and
				// an error broadcast with no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each of the four ids must name a string-array resource; each defaults to 0
					// when its extra is absent.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID,
							0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the flag is set and the filename is not the empty
					// string; a null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false));
					// An earlier cancel is reported here with the playlist id; the
					// CANCELLED_EXPANDING status set here is what the check below uses to avoid a
					// second report.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the id and name; description, language, category
							// and country are copied across below.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] names = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = playlist.description;
								expander.language = playlist.language;
								expander.category = playlist.category;
								expander.country = playlist.country;

								// A cancel that arrives during this call is caught by the
								// expander.isCancelled check below.
								expandedPlaylist = expander.expand(names, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel was already reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is committed, AudioService is told, currentPlaylist is replaced
						// before the broadcast, and only then does an optional save move the
						// status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// No playlist came back and nothing was cancelled, for instance when
						// getResources returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Handled by onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before IntentService
		// queues it, so a cancel reaches a job already running on the worker; the cancel intent is
		// still queued and then ignored in onHandleIntent.
		if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Cancel and stop as soon as practical
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
