/*
 * Runs playlist loading, expansion and saving as a queued background service: each LOAD, EXPAND or
 * SAVE intent is handled in turn on the worker thread, while a CANCEL intent is acted on at once
 * in onStartCommand by flagging the running loader or expander. Every phase change goes through
 * setStatus, which keeps the status in a field and in shared preferences so the static query
 * methods can read it from any context. The loaded or expanded playlist sits in a static field
 * shared across instances, so EXPAND and SAVE act on whatever the last LOAD, EXPAND or
 * setCurrentPlaylist left there. Outcomes reach listeners as local broadcasts carrying filename,
 * playlist id or status extras.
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

public class Radio93357_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate; every result and error broadcast goes through it, so it must exist before
	 * any intent is handled.
	 */
	private LocalBroadcastManager	broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy flag this loader on the main thread while
	 * onHandleIntent uses it on the worker thread; each load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives each service instance; written by a successful LOAD or EXPAND and by
	 * setCurrentPlaylist, read by EXPAND and SAVE.
	 */
	private static Playlist		currentPlaylist;
	private volatile PlaylistStatus	status		= PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never reset, so once set, every later LOAD or EXPAND handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Radio93357_PlaylistManager() {
	    super("Radio93357_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when the status is not SAVING, so a loader in use
		// for a save is not flagged; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				// mark the running loader as cancelled
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	public static String getPrefsKeyPrefix() {
		return "com.pridetia.britishradio.Radio93357.PlaylistManager.";
	}
	
	/**
	 * Reads the status last committed by setStatus from any instance, and returns UNKNOWN when
	 * nothing has been stored yet; stored values are enum names, which valueOf maps back.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.pridetia.britishradio.Radio93357.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Sets a max age of 0, which loadPlaylist treats as no age limit; without this extra
	 * onHandleIntent falls back to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.pridetia.britishradio.Radio93357.PlaylistManager.action.LOAD",
				null, context, Radio93357_PlaylistManager.class);
		intent.putExtra(
				"com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				(long) 0);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Updates the field and commits synchronously to shared preferences, so a getStatus call made
	 * right after sees the new value; broadcastError and the not-loaded broadcast read the field,
	 * so set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.pridetia.britishradio.Radio93357.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name plus whichever of filename and playlist id are non-null, so
	 * receivers can tell which phase failed, for example CANCELLED_LOADING versus ERROR_LOADING.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(
				"com.pridetia.britishradio.Radio93357.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.pridetia.britishradio.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra(
					"com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The success flag is set only after save returns without an IOException. A null playlist, a
	 * null or empty filename, or an IOException ends in ERROR_SAVING plus an error broadcast; a
	 * successful save sends PLAYLIST_SAVED instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so onStartCommand can reach it while the save runs.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					success = true;
					
					Intent intent = new Intent();
					intent.setAction(
							"com.pridetia.britishradio.Radio93357.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
							"com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
							filename);
					broadcaster.sendBroadcast(intent);
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Accepts the loaded file only if its timestamp lies within maxAge of the time read just
	 * before loading. Returns the playlist with FRESH; otherwise returns null with STALE,
	 * NOT_FOUND or ERROR_LOADING, or with LOADING left in place when the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus status;
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of 0 or less accepts any age. With the 24-hour default, a timestamp
					// 25 hours old gives an age of 90,000,000 ms, above 86,400,000, so the result
					// is STALE; a timestamp in the future gives a negative age and is rejected
					// too.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService receives the playlist here, before onHandleIntent stores it
						// in currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;

					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				} else {
					// A cancelled prepare returns null without changing the status from LOADING;
					// a failed one sets ERROR_LOADING.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the catch blocks, which set the local status; every other path has
			// already returned.
			setStatus(status);
		}
		return playlist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.pridetia.britishradio.Radio93357.PlaylistManager.action.CANCEL".equals(action)) {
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
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pridetia.britishradio.Radio93357.PlaylistManager.action.LOAD"
					.equals(action)) {
				// Stays LOADING for the whole load; loadPlaylist replaces it unless the load was
				// cancelled.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
				long maxAge = intent
						.getLongExtra(
								"com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L); // 24 hours
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel signal from a CANCEL intent, from the loader, or from an expander
					// left by an earlier EXPAND turns the outcome into CANCELLED_LOADING, even if
					// a playlist was loaded.
					if (!this.cancelled && 
							(loader == null || !loader.isCancelled()) && 
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(
										"com.pridetia.britishradio.Radio93357.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra(
										"com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
										filename);
								i.putExtra(
										"com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcaster.sendBroadcast(i);
							}
						} else {
							// A null playlist with no cancellation: the status extra carries the
							// reason loadPlaylist set, such as STALE or NOT_FOUND.
							Intent i = new Intent();
							i.setAction(
									"com.pridetia.britishradio.Radio93357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(
									"com.pridetia.britishradio.PlaylistManager.extra.STATUS",
									status.name());
							i.putExtra(
									"com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
									filename);
							broadcaster.sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (
					"com.pridetia.britishradio.Radio93357.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Needs a playlist already in currentPlaylist; without one the intent ends in
				// ERROR_EXPANDING with no ids in the broadcast.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					
					int filesResId = intent
							.getIntExtra(
									"com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");

					// Saving afterwards requires both the SAVE_AFTER_EXPANDING flag and a filename
					// that is not empty.
					boolean savePlaylist = (!"".equals(filename) && intent
							.getBooleanExtra(
									"com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					
					Playlist newPlaylist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// Four parallel string arrays, named by resource ids from the
								// intent, describe the tracks to expand; the expander also copies
								// baseUrl, type, format and extra from the source playlist.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.baseUrl = playlist.baseUrl;
								expander.type = playlist.type;
								expander.format = playlist.format;
								expander.extra = playlist.extra;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told before currentPlaylist is replaced and
						// PLAYLIST_EXPANDED goes out; the optional save then writes the new
						// playlist.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null) {
							Intent i = new Intent();
							i.setAction(
									"com.pridetia.britishradio.Radio93357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							i.putExtra(
									"com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);
							broadcaster.sendBroadcast(i);
						}
						if (savePlaylist) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (
					"com.pridetia.britishradio.Radio93357.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever currentPlaylist holds; with no playlist there, savePlaylist ends
				// in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);

			} else if ("com.pridetia.britishradio.Radio93357.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
