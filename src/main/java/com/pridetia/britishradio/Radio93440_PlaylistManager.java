/*
 * Runs playlist work on an IntentService worker thread: a load intent reads a playlist file and
 * checks its age, an expand intent rebuilds the shared current playlist from four string-array
 * resources, and a save intent writes the current playlist to a file. Each step records a
 * PlaylistStatus in a field and also in private SharedPreferences, so the static helpers such as
 * isLoading can query progress from any context. Results go out as local broadcasts whose actions
 * start with BROADCAST_PREFIX, carrying filename, playlist id or status extras. A cancel intent is
 * caught in onStartCommand on the main thread, so it can flag the loader, expander and cancelled
 * field while the worker is still busy.
 */
package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist Manager Service
 *  - Loads, expands and saves PlayLists.
 */
public class Radio93440_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93440.PlaylistManager.";
	
	private static final String ACTION_LOAD		= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE 	= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL 	= ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND	= ACTION_PREFIX + "action.EXPAND";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_SAVED	= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	public static final String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Private preferences file holding the persisted status under the SETTINGS_STATUS key;
	 * setStatus writes it and readStatus reads it.
	 */
	private static final String SETTINGS_FILE_NAME = "com.pridetia.britishradio.Radio93440.PlaylistManager";
	private static final String SETTINGS_STATUS = "STATUS";
	
	/**
	 * Kept as a field so onStartCommand and onDestroy, on the main thread, can mark the loader
	 * cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
    private LocalBroadcastManager broadcastManager;
	
    /**
     * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives service instances: a successful load or expand replaces it, while
     * expand and save read from it.
     */
    private static Playlist currentPlaylist;
    /**
     * Broadcasts copy this into EXTRA_STATUS, so setStatus must run before each broadcastError
     * call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    
	public Radio93440_PlaylistManager() {
		super("Radio93440_PlaylistManager");
	}

	
	/**
	 * Creates an intent to load a PlayList from a file.  Stores
	 * the filename as an extra within the intent.
	 * 
	 * @param context				the context from which the intent will be sent
	 * @param filename				of the playlist to load
	 * @return						the intent which can be used with context.startService or context.startActivity
	 */
	static Intent createLoadIntent(Context context, String filename){
		// An explicit component intent, so startService delivers it to this service;
		// onHandleIntent matches on the action.
		Intent i = new Intent(ACTION_LOAD, null, context, Radio93440_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		
		// A max age of 0 loads the playlist file regardless of its age
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Loads a playlist object from the local playlist file.
	 * 
	 * If the playlist file does not exist or is older than
	 * specified maxAgeMillis, returns null.
	 * 
	 * @param filename				the filename of the local version of the playlist file
	 * @return						the playlist, or null if the local playlist file does not exist or is too old
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		// Stays null on cancel, failure, a missing file or a stale file; the status set along the
		// way tells which.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null){
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// On cancel the status is left as LOADING; onHandleIntent then sees the cancelled
				// loader and reports CANCELLED_LOADING.
				if(loader.isCancelled() || loader.hasFailed()){
					if(loader.hasFailed()){
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;	// cancelled or failed
				}
				
				// Age is measured from a time read before the load, so a slow load does not make
				// the file look older.
				long ageMillis = now - loader.timestamp;
				// With maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before now, the
				// age exceeds the limit and the file is STALE; a timestamp in the future gives a
				// negative age and is also STALE, while maxAgeMillis 0 skips both checks.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)){
					setStatus(PlaylistStatus.STALE);	// Playlist file is too old
				} else {
					playlist = loader.createPlaylist(this);	// Load the Playlist into memory
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist here, before onHandleIntent stores it and
					// broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SETTINGS_STATUS)){
        	String statusName = prefs.getString(SETTINGS_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored string must be the name of a PlaylistStatus constant, as setStatus writes
			// it, for valueOf to map it back.
			status = PlaylistStatus.valueOf(statusName);
        }
        return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio93440_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves the specified PlayList object to the specified file.
	 * 
	 * @param playlist		contains the playlist data to save
	 * @param filename		the filename to store the playlist data in
	 */
	private void savePlaylist(Playlist playlist, String filename){
		// A null or empty filename reaches here when an expand asks to save without a usable name;
		// the error broadcast then has no filename extra.
		if (playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Saving reuses the loader field, so onDestroy skips cancelling it while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null){
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}
	
	/**
	 * Updates the in-memory field and the preferences; commit writes synchronously, so readStatus
	 * in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		if (preferences != null){
			SharedPreferences.Editor editor = preferences.edit(); 
			if (editor != null){
				editor.putString(SETTINGS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The action is BROADCAST_PREFIX plus ERROR, and the status extra is whatever setStatus last
	 * stored.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(Radio93440_PlaylistManager.BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context){
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts here and in isSaving, so during an expand isLoading and isSaving both
	 * return true.
	 */
	static boolean isLoading(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	    // Created before any intent is handled; every broadcast in this class goes through it, so
	    // it reaches only receivers registered in this app's process.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled on destroy, but a pending or running load is.
		if (status != PlaylistStatus.SAVING && loader != null){
			if (loader.isRunning() || loader.isPending()){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null){
			if (expander.isRunning() || expander.isPending()){
				expander.cancel();	// Cancel the expander
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on one worker thread, handling queued intents one at a time in
		// arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; createLoadIntent always passes 0, which skips the
				// age check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after the load, so a cancel that arrived mid-load is reported instead of
				// any result.
				if (cancelled 
					|| (loader != null && loader.isCancelled())
					|| (expander != null  && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null){
						Intent broadcast = new Intent();
						broadcast.setAction(Radio93440_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;	//Put it in an easy to share place
						broadcast.putExtra(Radio93440_PlaylistManager.EXTRA_FILENAME, filename);
						broadcast.putExtra(Radio93440_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			            broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Status here is STALE, NOT_FOUND or ERROR_LOADING, as set inside
					// loadPlaylist.
					Intent broadcast = new Intent();
					broadcast.setAction(Radio93440_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(Radio93440_PlaylistManager.EXTRA_FILENAME, filename);
		            broadcastManager.sendBroadcast(broadcast);
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already loaded or set through setCurrentPlaylist;
				// without one the else branch reports ERROR_EXPANDING.
				final Playlist playlist = Radio93440_PlaylistManager.currentPlaylist;

				// Expand the shared current playlist with the tracks from the given resource arrays
				Playlist updatedPlaylist = null;
				if (playlist != null){
					final String playlistId = playlist.id;
					// Each of these four extras must be the id of a string-array resource, since
					// each is passed to getStringArray.
					final int fileIds = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleIds = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descIds = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typeIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String createdFilename = intent.getStringExtra(EXTRA_FILENAME);
					// If the filename extra is absent and the flag is true, this is still true,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylist = (!"".equals(createdFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); 

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}

					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander copies the metadata of the current playlist and builds
							// a new playlist from the four arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null){
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.copyright = playlist.copyright;
								expander.link = playlist.link;
								updatedPlaylist = expander.expand(
										res.getStringArray(fileIds),
										res.getStringArray(titleIds),
										res.getStringArray(descIds),
										res.getStringArray(typeIds))
										.build(); 
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (updatedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the EXPANDED broadcast
						// goes out.
						AudioService.onPlaylistExpanded(updatedPlaylist);
						if (updatedPlaylist != null){
							Intent broadcast = new Intent();
							broadcast.setAction(Radio93440_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = updatedPlaylist;	//Put it in an easy to share place
							broadcast.putExtra(Radio93440_PlaylistManager.EXTRA_PLAYLIST_ID, updatedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so listeners see EXPANDED
						// first, then SAVED or an error.
						if (savePlaylist){
							savePlaylist(updatedPlaylist, createdFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					// No current playlist exists, so the error broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			}
			
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			
			else if (ACTION_CANCEL.equals(action)) {
			}
			
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, unlike onHandleIntent, so a cancel can
		// reach work that is already running.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				cancelled = true;
				if (loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null){
					expander.cancel();
				}
				// The cancel intent is still queued by the super call below; onHandleIntent does
				// nothing for it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
