/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * and checks its age, EXPAND builds a new playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. Each job records its progress with setStatus, which
 * updates the volatile field and persists the name to shared preferences, so the static readStatus
 * helpers can report it from elsewhere. Results go out as local broadcasts: LOADED, EXPANDED,
 * SAVED, NOT_LOADED or ERROR, with the status name attached on NOT_LOADED and ERROR. The loaded or
 * expanded playlist is kept in a static field that survives the service instance. CANCEL is acted
 * on in onStartCommand on the main thread, so it can interrupt a job already running on the
 * worker.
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

public class Radio93253_PlaylistManager extends IntentService {
    /**
     * Action strings share this prefix; broadcasts add "broadcast." so receivers can tell results
     * from requests. Extras use their own EXTRA_PREFIX, which lacks the Radio93253 segment.
     */
    private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93253.PlaylistManager.";
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
    private static final String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.extra.";

    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX+"PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX+"PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX+"ERROR";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
  
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";

    /**
     * One day: 24 × 60 × 60 × 1000 = 86400000 ms, used when a LOAD intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    /**
     * Passes a max age of 0, which loadPlaylist treats as "accept any age", so a playlist loaded
     * this way is never reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio93253_PlaylistManager.class);
    	intent.putExtra(Radio93253_PlaylistManager.EXTRA_FILENAME, filename);
    	intent.putExtra(Radio93253_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    private static final String PREF_NAME = "com.pridetia.britishradio.Radio93253.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

    /**
     * In-memory copy of the last status; setStatus writes it together with the preference, and
     * broadcastError reads it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives this service instance and is shared with
     * getCurrentPlaylist/setCurrentPlaylist; EXPAND and SAVE work on whatever it holds when they
     * run.
     */
    private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by CANCEL and checked by the worker thread; nothing shown here clears
	 * it, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelRequested=false;
	
    public Radio93253_PlaylistManager() {
        super("Radio93253_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
    	if(intent != null) {
    		if(ACTION_CANCEL.equals(intent.getAction())) {
    	        cancelRequested = true;
    	        if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	        if (expander != null) expander.cancel();
    	        stopSelf();
    		}
    	}
    	// The super call still queues every intent, CANCEL included, which is why onHandleIntent
    	// has an empty CANCEL branch.
    	return super.onStartCommand(intent, flags, startID);
    }
    @Override
    public void onDestroy() {
		// Cancel any remaining tasks unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
	        if (loader != null){
	        	if(loader.isRunning() || loader.isPending()){ 
		        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        }
        }
        if (expander != null){
        	if(expander.isRunning() || expander.isPending()){
        		expander.cancel();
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
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with the default of 86400000, a file whose loader timestamp is 90000000
                // ms old is too old, so loadPlaylist returns null with status STALE and a
                // PLAYLIST_NOT_LOADED broadcast follows.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	            if (filename == null || "".equals(filename)) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	            } else {
	                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
	                // A cancel overrides any result, including a playlist that has already loaded,
	                // and is reported as ERROR with status CANCELLED_LOADING.
	                if (cancelRequested 
	                     || (loader != null && loader.isCancelled()) 
	                     || (expander != null && expander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                } else {
	        	        if (playlist != null) {
	        	            if (playlist != null) {
	        	                final Intent loadedIntent = new Intent();
	        	                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
	        	                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	                currentPlaylist = playlist;
	        	                loadedIntent.putExtra(EXTRA_FILENAME, filename);
	        	                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        	                broadcastManager.sendBroadcast(loadedIntent);
	        	            }
	                	} else {
	        	            final Intent notLoadedIntent = new Intent();
	        	            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	        	            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	            // status is whatever loadPlaylist left, for example STALE, NOT_FOUND
	        	            // or ERROR_LOADING, so receivers can tell why nothing was loaded.
	        	            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	        	            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	        	            broadcastManager.sendBroadcast(notLoadedIntent);
	                	}
	                }
	            }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// EXPAND needs a playlist already set by LOAD, by an earlier EXPAND or by
            	// setCurrentPlaylist; otherwise it ends at ERROR_EXPANDING with no filename or ID.
            	Playlist playlist = currentPlaylist;
	            Playlist expandedPlaylist = null;
	            if (playlist != null) {
	            	String errorPlaylistId = playlist.id;
	                // A missing extra gives 0, so callers must supply all four array IDs. The
	                // arrays are handed to expander.expand together.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes this test; savePlaylist then rejects it and reports
	                // ERROR_SAVING.
	                final boolean saveAfterExpanding = 
	                		(!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false); 
	                if (cancelRequested) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError((String)null, playlist.id);
	                    return;
	                } else if (playlist != null) {
	                    Resources resources = this.getResources();
	                    if (resources != null) {
	                        // Stored in the field before expanding so that a CANCEL arriving on
	                        // the main thread can reach it through expander.cancel().
	                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	                        if(expander != null) {
	                            String[] files = resources.getStringArray(filesResId);
	                            String[] titles = resources.getStringArray(titlesResId);
	                            String[] descriptions = resources.getStringArray(descriptionsResId);
	                            String[] trackTypes = resources.getStringArray(trackTypesResId);
	                            expander.description = playlist.description;
	                            expander.source = playlist.source;
	                            expander.category = playlist.category;
	                            expander.extras = playlist.extras;
	                            // Name, description, source, category and extras are copied from
	                            // the current playlist, so the expanded playlist keeps them along
	                            // with the ID.
	                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	                        } else {
	                            expandedPlaylist = null;
	                        }
	                    } else {
	                        expandedPlaylist = null;
	                    }
	                }
	                // A cancel that arrives while the expander runs is reported here.
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError((String)null, errorPlaylistId);
	                } else if (expandedPlaylist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService is told before the broadcast goes out and before
	                    // currentPlaylist is replaced.
	                    AudioService.onPlaylistExpanded(expandedPlaylist);
	                    if (expandedPlaylist != null) {
	                        final Intent expandedIntent = new Intent();
	                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = expandedPlaylist; 
	                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        broadcastManager.sendBroadcast(expandedIntent);
	                    }
	                    // Runs inline on this worker thread after EXPANDED is broadcast, so the
	                    // status moves on to SAVING and then SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding) {
	                        savePlaylist(expandedPlaylist, filename);
	                    }
	                } else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError((String)null, errorPlaylistId);
	                }
	            } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
	            }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // Saves the static currentPlaylist; if it is null, or the filename is missing or
                // empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    /**
     * Reads the persisted status, so callers can check it without a service instance. It returns
     * UNKNOWN when nothing has been stored, and a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // Load the playlist status
            if (prefs.contains(PREF_STATUS)) {
                String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                loadedStatus = PlaylistStatus.valueOf(statusName);
            }
        }
		return loadedStatus;
    }

    static boolean isExpanding(ContextWrapper context){
    	PlaylistStatus status = readStatus(context);
    	boolean result = (status == PlaylistStatus.EXPANDING);
    	return result;
    }
    static boolean isSavingOrExpanding(ContextWrapper context){
    	PlaylistStatus status = readStatus(context);
    	boolean result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    	return result;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context){
    	PlaylistStatus status = readStatus(context);
    	boolean result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    	return result;
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE jobs will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio93253_PlaylistManager.currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    /**
     * Returns a playlist only for a successful, fresh enough load. A cancelled load that has not
     * failed returns null with status still LOADING, and onHandleIntent then turns that into
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
	            // Taken before load, so the time the load itself takes does not count toward the
	            // age.
	            long now = System.currentTimeMillis();
	            loader.load(this, filename);
	            if (loader.isCancelled() 
	            	|| loader.hasFailed()) {
	                // Leave playlist null; a failed load reports ERROR_LOADING
	                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	            } else {
	                long age = (now - loader.timestamp);
	                // A maxAge of 0 or less skips the check. Otherwise the age must fall within
	                // 0..maxAge: with maxAge 1000, ages 0 and 1000 pass, while 1001 or a timestamp
	                // in the future (negative age) give STALE.
	                if (maxAgeMilliSecs <= 0 
	                        || (age >= 0 && age <= maxAgeMilliSecs)) {
	                    playlist = loader.createPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
	                } else {
	                    setStatus(PlaylistStatus.STALE);
	                }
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
     * Reuses the loader field for the saving loader; onDestroy skips cancelling that field while
     * the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                        try {
                        	loader.save(this, filename);
                            setStatus(PlaylistStatus.SAVED);
                            final Intent intent = new Intent();
                            intent.setAction(ACTION_PLAYLIST_SAVED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intent);
                        } catch (IOException e) {
                            e.printStackTrace();
                            setStatus(PlaylistStatus.ERROR_SAVING);
                            broadcastError(filename, null);
                        }
            }
        }
    }
    /**
     * Persists the status with commit(), which writes synchronously on the calling worker thread,
     * so readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Store the new playlist status
            	String name = newStatus.name();
                editor.putString(PREF_STATUS, name);
                // Save preferences
                editor.commit();
            }
        }
    }
    /**
     * The filename and playlist ID are added only when non-null, so receivers must allow for
     * either one being absent.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(errorIntent);
    }

}
