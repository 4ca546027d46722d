/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast, and each step is saved as a status in shared
 * preferences. Load reads a stored playlist through PlaylistLoader and can reject it by age.
 * Expand builds a new playlist from four string-array resources plus the URL parts of the
 * currently held playlist. Save writes the held playlist to a file. The held playlist lives in a
 * static field that all three paths and callers share, and cancel requests are caught in
 * onStartCommand so they take effect while work is still running.
 */
package com.pridetia.britishradio;

import static com.pridetia.britishradio.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio93408_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. It is replaced only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster = null;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read and change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader store = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile boolean cancelled = false;
	
	public Radio93408_PlaylistManager() {
		super(Radio93408_PlaylistManager.class.getSimpleName());
	}
	
	static Intent makeLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio93408_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The zero matters: loadPlaylist only checks age when maxAgeMillis is above zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		// any age is accepted
		return intent;
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	if(null == intent) return;						// just being supervigilant

		long maxAgeMillis;
		Playlist playlist;
		Intent bcastIntent;
		String action = intent.getAction();
		if(Radio93408_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {		// load a playlist from local storage
			setStatus(LOADING);
			String filename;
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// For example, with this default a file stamped 90000000 ms before the load is older
			// than 86400000, so it is reported as STALE.
			maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);						// one day
			// A missing or empty filename fails before any loader is created. The error broadcast
			// then carries no filename extra when the name was null.
			if(null == filename || "".equals(filename)) {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loadPlaylist returns, because a cancel intent may have flagged the
			// loader in the middle of the load. An expander left over from an earlier expand in
			// this instance also counts.
			if(cancelled || (null != store && store.isCancelled()) || (null != expander && expander.isCancelled())) {
				setStatus(CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if(null != playlist) {
				bcastIntent = new Intent();
				bcastIntent.setAction(ACTION_BCAST_PLAYLIST_LOADED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				
				broadcaster.sendBroadcast(bcastIntent);
			} else {
				bcastIntent = new Intent();
				bcastIntent.setAction(ACTION_BCAST_PLAYLIST_NOT_LOADED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_STATUS, status.name());
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(bcastIntent);
			}
		} else if(Radio93408_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) { 		// expand the currently loaded playlist
			setStatus(EXPANDING);
			// Read once into a local, so the null check and every later use see the same playlist
			// even if setCurrentPlaylist runs meanwhile.
			Playlist currPlaylist = currentPlaylist;
			if(null == currPlaylist) {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String id = currPlaylist.id;
			// All four ids must be supplied, since the default 0 is not a valid resource id.
			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypeResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so a save is still attempted and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpansion = !"".equals(filename) 
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			playlist = null;
			if(cancelled) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, currPlaylist.id);
				return;
			} else if(null != currPlaylist) {
				Resources resources = getResources();
				String[] files, titles, descriptions, trackTypes;
				if(null != resources) {
					// Kept in the field so a cancel arriving through onStartCommand can reach the
					// expander while expand runs.
					expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
					if(null != expander) {
						files = resources.getStringArray(filesResID);
						titles = resources.getStringArray(titlesResID);
						descriptions = resources.getStringArray(descriptionsResID);
						trackTypes = resources.getStringArray(trackTypeResID);
						// The expanded playlist takes its prefix, extension, folder and suffix
						// from the loaded playlist.
						expander.urlPrefix = currPlaylist.urlPrefix;
						expander.extension = currPlaylist.extension;
						expander.folder = currPlaylist.folder;
						expander.suffix = currPlaylist.suffix;
						playlist = expander.expand(files, titles, descriptions, trackTypes)
							.build();
					}
				}
			}
			// Uses the id captured before expansion, because playlist may be partial or null after
			// a cancel.
			if(null != expander && expander.isCancelled()) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			if(null != playlist) {								// success!!!
				setStatus(EXPANDED);
				// AudioService is told before the EXPANDED broadcast goes out and before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(playlist);
				if(null != playlist) {
					/*
					 * Note that hereafter currentPlaylist is the expanded playlist
					 */
					bcastIntent = new Intent();
					bcastIntent.setAction(ACTION_BCAST_PLAYLIST_EXPANDED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcaster.sendBroadcast(bcastIntent);
				}
				// Saving happens after the EXPANDED broadcast and sends its own SAVED or ERROR
				// broadcast.
				if(saveAfterExpansion) {
					savePlaylist(playlist, filename);
				}
				return;
			}										// end if expanded successfully
			// Reached when resources were null or build produced no playlist.
			setStatus(ERROR_EXPANDING);
			broadcastError(null, id);
			return;
		} else if(ACTION_SAVE_PLAYLIST.equals(action)) { 		// save the currently loaded playlist
			// A save with no playlist loaded ends in ERROR_SAVING inside savePlaylist.
			setStatus(SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			playlist = currentPlaylist;
			savePlaylist(playlist, filename);
			return;
		} else if(ACTION_CANCEL_TASK.equals(action)) { 				// cancellation is handled in onStartCommand()
		}
	}
	
	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable, and sets a
	 * matching status for each case except cancel, which the caller detects itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		long age;
		store = new Playlist.PlaylistLoader();
		if(null != store) {
			try {
				// The time is taken before loading, so the time spent reading the file is not
				// counted toward the playlist's age.
				long timeNow = System.currentTimeMillis();
				
				store.load(this, filename);
				if(store.isCancelled()) return null;
				if(store.hasFailed()) {
					setStatus(ERROR_LOADING);
					return null;
				}
				// For example, a timeNow of 1000000 and a timestamp of 400000 give an age of
				// 600000. That passes when maxAgeMillis is 0 or at least 600000. A negative age,
				// from a timestamp in the future, counts as stale whenever an age limit applies.
				age = timeNow - store.timestamp;
				if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(STALE);
					return null;
				}
				playlist = store.createPlaylist(this);
				setStatus(FRESH);					// success!!!
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(null == playlist) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		if(null == filename || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(SAVING);
		// A new loader wraps the playlist and replaces the store field, so a cancel or onDestroy
		// acts on this save rather than on an earlier load.
		store = new Playlist.PlaylistLoader(playlist);
		if(null != store) {
			try {
				store.save(this, filename);
				setStatus(SAVED);				// success!!!
				Intent bcastIntent = new Intent();					
				bcastIntent.setAction(ACTION_BCAST_PLAYLIST_SAVED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(bcastIntent);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so readStatus in another component sees the new value as
		// soon as this returns.
		SharedPreferences prefs = getSharedPreferences("com.pridetia.britishradio.Radio93408.PlaylistManager", Context.MODE_PRIVATE);
		if(null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if(null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the current field, so every caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(ACTION_BCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(null != filename) bcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(null != playlistId) bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(bcastIntent);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws if the stored name matches no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.pridetia.britishradio.Radio93408.PlaylistManager", 
				Context.MODE_PRIVATE);
		if(null != prefs) {
			if(prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
						UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {	
		return readStatus(contextWrapper) == EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == LOADING || status == EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == SAVING || status == EXPANDING;
	}
    
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}



	/**
	 * The action and extra prefixes differ, so receivers must build names from these constants.
	 */
	static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93408.PlaylistManager.";
	static final String ACTION_PREFIX_BCAST = ACTION_PREFIX + "broadcast.";
	static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL_TASK = ACTION_PREFIX + "action.CANCEL";
	static final String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.extra.";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String ACTION_BCAST_PLAYLIST_LOADED =
			ACTION_PREFIX_BCAST + "PLAYLIST_LOADED";
	
	static final String ACTION_BCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX_BCAST + "PLAYLIST_NOT_LOADED";
	static final String ACTION_BCAST_PLAYLIST_SAVED =
			ACTION_PREFIX_BCAST + "PLAYLIST_SAVED";
	static final String ACTION_BCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX_BCAST + "PLAYLIST_EXPANDED";
	static final String ACTION_BCAST_ERROR =
			ACTION_PREFIX_BCAST + "ERROR";
	/**
	 * Null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio93408_PlaylistManager.currentPlaylist = currentPlaylist;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast this service sends goes through this local manager, so it reaches only
		// receivers inside the app.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread even while onHandleIntent is busy, so a cancel takes effect at
		// once instead of waiting its turn in the queue.
		if(null != intent) {
			String action = intent.getAction();
			if(Radio93408_PlaylistManager.ACTION_CANCEL_TASK.equals(action)) {
				cancelled = true;
    			// The loader is cancelled by setting its state directly, and the expander through
    			// cancel().
    			if(null != store) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if(null != expander) expander.cancel();
    			stopSelf();
			}
		}
    	return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A load or save in progress is cancelled, except when the status is SAVING, in which case
		// the save is left to finish.
		if(status != SAVING && null != store && (store.isLoading() || store.isSaving())) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(null != expander && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}
}
