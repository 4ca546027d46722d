/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix(). Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static getStatus helpers can read the latest state from any context. A successful load or expand
 * replaces the static currentPlaylist, which expand reads as its source and save writes out, so
 * expand and save depend on an earlier load or setCurrentPlaylist. Cancel requests are acted on in
 * onStartCommand on the main thread, so they reach the loader and expander while a queued request
 * is still running.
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

public class Radio93432_PlaylistManager extends IntentService {

	/**
	 * Broadcast actions are this prefix plus "broadcast." and PLAYLIST_LOADED,
	 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR, so receivers must filter on
	 * the same strings.
	 */
	public static String getActionPrefix() {
		return "com.pridetia.britishradio.Radio93432.PlaylistManager.";
	}
	private static final String PREFS_NAME = "com.pridetia.britishradio.Radio93432.PlaylistManager";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * These are created on the worker thread and flagged as cancelled from the main thread, hence
	 * volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Nothing here clears this flag once a cancel request sets it, so later LOAD and EXPAND
	 * intents handled by the same service instance report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist in the same process.
	 */
	private static Playlist currentPlaylist;

	public Radio93432_PlaylistManager() {
		super("Radio93432_PlaylistManager");
	}
	/**
	 * The 0 age set below overrides the 24-hour default that onHandleIntent applies when the extra
	 * is absent.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent it = new Intent(ACTION_LOAD,null,ctx,Radio93432_PlaylistManager.class);
		it.putExtra(EXTRA_FILENAME,fileName);
		//a max age of 0 disables the stale check
		it.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return it;
	}

	/**
	 * Returns the playlist only when the file loads, is not cancelled and is fresh enough; every
	 * other path returns null, and each path except cancellation leaves a status (ERROR_LOADING,
	 * STALE or NOT_FOUND) that onHandleIntent reports.
	 */
	private Playlist loadPlaylist(String fileName,long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Captured before the load so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if(playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
				// exceeds the limit and the result is STALE; a timestamp later than now gives a
				// negative age and is also treated as stale.
				long age = now - playlistLoader.timestamp;
				//maxAgeMillis==0 means don't do maxAge check
				if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent publishes the playlist as
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The field is set first so broadcastError, which reads it, reports this status; commit writes
	 * synchronously, so getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles intents one at a time on a worker thread, so a cancel handled only
		// in onHandleIntent would wait behind the very request it should stop; here the running
		// loader and expander are flagged at once.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent, and onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		//don't cancel the loader if status is saving
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if(playlistExpander != null) {
			if(playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours; this default applies only when the intent has no
				// max-age extra, and createLoadIntent always sets it to 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
				if(fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName,maxAgeMillis);
						// Cancellation takes priority: if any cancel flag is set, the result is
						// reported as CANCELLED_LOADING even when a playlist was loaded.
						if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
							if (playlist != null) {
								//broadcast that we've loaded, passing id of playlist and fileName of loaded file
								if (playlist != null) {
									Intent bcastIntent = new Intent();
									bcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
									bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// currentPlaylist changes only on success, so a failed or
									// stale load keeps the previous playlist.
									currentPlaylist = playlist;
									bcastIntent.putExtra(EXTRA_FILENAME, fileName);
									bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									localBroadcastManager.sendBroadcast(bcastIntent);
								}
							}
							else {
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The status carries the reason loadPlaylist recorded, such as
								// STALE, NOT_FOUND or ERROR_LOADING.
								bcastIntent.putExtra(EXTRA_STATUS, status.name());
								bcastIntent.putExtra(EXTRA_FILENAME, fileName);
								localBroadcastManager.sendBroadcast(bcastIntent);
							}
						}
						else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(fileName,null);
						}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion starts from whatever playlist the last successful load or expand, or
				// setCurrentPlaylist, left in currentPlaylist.
				Playlist srcPlaylist = currentPlaylist;
				if(srcPlaylist != null) {
					String srcPlaylistId = srcPlaylist.id;

					// Each of the four ids is passed to getStringArray below, so all must name
					// string-array resources; the expander receives the arrays in this same order.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion happens only when the caller asks for it and the file
					// name is not empty.
					final boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,srcPlaylist.id);
					}
					else if (srcPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
							if(playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = srcPlaylist.description;
								playlistExpander.author = srcPlaylist.author;
								playlistExpander.category = srcPlaylist.category;
								playlistExpander.artwork = srcPlaylist.artwork;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if(status == PlaylistStatus.CANCELLED_EXPANDING) {
						// the cancel was already reported above
					}
					else if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,srcPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						//broadcast that we've expanded, passing id of playlist
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(bcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if(saveAfter) {
							savePlaylist(playlist,fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,srcPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				//handled in onStartCommand
			}
		}
	}
	/**
	 * Checks its inputs, then writes the playlist through a new PlaylistLoader stored in the
	 * shared field, where a cancel request or onDestroy can reach it.
	 */
	private void savePlaylist(Playlist playlist,String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName,null);
			return;
		}
		// Needed here because the expand path calls this method without having set SAVING, and
		// onDestroy relies on SAVING to leave a running save alone.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(playlistLoader != null) {
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(bcastIntent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName,null);
			}
		}
	}

	/**
	 * Either argument may be null and is then left out of the broadcast; the status sent is the
	 * one setStatus stored last, so callers set it first.
	 */
	private void broadcastError(String fromFileName, String destPlaylistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(getActionPrefix()+"broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS,status.name());
		if(fromFileName != null) bcastIntent.putExtra(EXTRA_FILENAME,fromFileName);
		if(destPlaylistId != null) bcastIntent.putExtra(EXTRA_PLAYLIST_ID,destPlaylistId);
		localBroadcastManager.sendBroadcast(bcastIntent);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet in these preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",status.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
