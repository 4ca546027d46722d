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

/** Service that handles playlist loading, saving and expanding.
 *  Results are reported to activities via LocalBroadcasts.
 */
public class Radio93456_PlaylistManager extends IntentService {
	// Intent constants  
	public static String getActionPrefix() { 
		return "com.pridetia.britishradio.Radio93456.PlaylistManager.";                     
	}
	private static final String ACTION_basePrefix = getActionPrefix();
	
	/** Action to load a Playlist */
	public static final String ACTION_LOAD_PLAYLIST = ACTION_basePrefix + "action.LOAD";

	/** Action to save a Playlist */
    public static final String ACTION_SAVE_PLAYLIST = ACTION_basePrefix + "action.SAVE";
    
    /** Action to Expand a Playlist */
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_basePrefix + "action.EXPAND";
    
    /** Action to cancel a running Load or Expand operation */
    public static final String ACTION_CANCEL = ACTION_basePrefix + "action.CANCEL";                
    
    static final String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.extra.";
    
    /** The current playlist of this manager. */
    private static Playlist currentPlaylist;
    
    /** Contains the playlist identifier string */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /** Contains the filename or full path to the playlist to be loaded */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /** Contains the name of the manager's current status */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    /** Indicate the maximum age of the playlist
     *  in milliseconds. If the playlist is older, it
     *  is treated as stale and not loaded.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    /** EXTRA_FILES_RES_ID contains the resource id
     *  for the array resource which contains 
     *  the track files used for the Playlist. */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /** EXTRA_TITLES_RES_ID contains the resource id
     *  for the array resource which contains 
     *  the track titles used for the Playlist. */
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /** EXTRA_DESCRIPTIONS_RES_ID contains the resource id
     *  for the array resource which contains 
     *  the track descriptions used for the Playlist. */
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /** EXTRA_TRACK_TYPES_RES_ID contains the resource id
     *  for the array resource which contains 
     *  the track types used for the Playlist. */
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/** EXTRA_SAVE_AFTER_EXPANDING indicates whether to
	 *  save the Playlist after it has been expanded. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";                
    
    /** Default maximum playlist age: one day in milliseconds. */
    static final long timeDay_ms = 1000 * 60 * 60 * 24;
    /** Expands the current Playlist with the track data from resource arrays. */
    private volatile Playlist.PlaylistExpander expander;
    /** Set when a cancel action is received. */
    private volatile boolean cancelRequested;

    private LocalBroadcastManager broadcastManager;
    /** Loads and saves Playlist files. **/
    private volatile Playlist.PlaylistLoader loader;
    
    /** Track last load/save status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** SharedPreferences constants */
    public static final String sharedPreferencesName = "com.pridetia.britishradio.Radio93456.PlaylistManager";
    public static final String sharedPrefKey_status = "STATUS";
    
    /** Filters for broadcast receivers */
    public class BroadcastFilter {
		private static final String packageName = "com.pridetia.britishradio.Radio93456";
		private static final String className = "PlaylistManager";
		private static final String intentPrefix = packageName + "." + className + ".broadcast.";
		public static final String PLAYLIST_LOADED = intentPrefix + "PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = intentPrefix + "PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_EXPANDED = intentPrefix + "PLAYLIST_EXPANDED";
		public static final String PLAYLIST_SAVED = intentPrefix + "PLAYLIST_SAVED";
		public static final String ERROR = intentPrefix + "ERROR";
    }
           
    public Radio93456_PlaylistManager() {
    	// The simple class name becomes the worker thread's name, which IntentService requires a
    	// constructor to pass.
    	super(Radio93456_PlaylistManager.class.getSimpleName());
    }
    
    /**	Access status of this playlist manager from other contexts.
    *   @param contextWrapper	Required for retrieving a handle to application's shared preferences,
    *   						needed by this method.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
	   // Stays UNKNOWN when no status has ever been stored.
	   PlaylistStatus status = PlaylistStatus.UNKNOWN;
	   SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
	   if (sharedPreferences != null && sharedPreferences.contains(sharedPrefKey_status)) {
		   String savedStatus = sharedPreferences.getString(sharedPrefKey_status, PlaylistStatus.UNKNOWN.name());
		   // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
		   // constant name.
		   status = PlaylistStatus.valueOf(savedStatus);
	   }
	   return status;
   }
    
   /** Convenience method for determining whether the manager
    *  is in a status of loading or expanding.
    *  @param contextWrapper Passed to <i>getStatus()</i> 
    *  @return	Whether the manager is running a playlist load
    *  			operation or an expand operation.
    */
   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	   PlaylistStatus status = getStatus(contextWrapper);
	   return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   
   /** Convenience method for determining whether the manager
    *  is in a status of saving or expanding.
    *  @param contextWrapper Passed to <i>getStatus()</i> 
    *  @return	Whether the manager is running a playlist save
    *  			operation or an expand operation.
    */
   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	   PlaylistStatus status = getStatus(contextWrapper);
	   return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   
   /** Convenience method for determining whether the manager
    *  is in a status of expanding.
    *  @param contextWrapper Passed to <i>getStatus()</i> 
    *  @return	Whether the manager is running a playlist expand operation.
    */
   static boolean isExpanding(ContextWrapper contextWrapper) {
	   PlaylistStatus status = getStatus(contextWrapper);
	   return status == PlaylistStatus.EXPANDING;
   }
   
   /** 
    * This creates a Intent to load a playlist.
    * @param context			Context in which Intent is started 
    * @param filename			URL (or filename) of playlist, relative to 
    * 							the server or to the cache directory, depending on what
    * 							loader is used.
    * @return loadIntent	Intent that is used to start this service
    **/
   static Intent createLoadIntent(Context context, String filename) {
   	Intent loadIntent = new Intent(
   			ACTION_LOAD_PLAYLIST, 
   			null, 
   			context, 
   			Radio93456_PlaylistManager.class);
   	loadIntent.putExtra(EXTRA_FILENAME, filename);
   	// A maximum age of zero disables the age check
   	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
   	return loadIntent;
   }        
   
   /** Loads a Playlist through the PlaylistLoader and sets the
    *  Status for the different outcomes. 
    *  @param filename Filename of Playlist to be loaded.
    *  @param maxAgeMillis	Indicates how old a Playlist can be before
    *  						it's treated as stale
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	   		try {	   			
   				long startDate = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from when the load started, not when it finished, so a slow
					// load does not make a playlist look older.
					long ageMillis = startDate - loader.timestamp;
					// Treat the Playlist as stale if it is older than maxAgeMillis;
					// a maxAgeMillis of zero or less disables this check
					if ((maxAgeMillis <= 0 || 
							(ageMillis >= 0 && ageMillis <= maxAgeMillis))) {
						playlist = loader.createPlaylist(this);
						// The status is FRESH only when the loader was not cancelled, did not fail
						// and passed the age check.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else // File is outdated
						setStatus(PlaylistStatus.STALE); 
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
    
    /** Sets the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /** Returns the current playlist as maintained by this service
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /** Save a Playlist to a file 
     *  @param	playlist		The Playlist object to be saved
     *  @param filename			The full path and filename for saving the Playlist file
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// An empty or missing filename is rejected before a loader is created; the error broadcast
    	// then has no filename extra when filename is null.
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
        	        Intent playlistSaved = new Intent();
        	        playlistSaved.setAction(BroadcastFilter.PLAYLIST_SAVED);
        	        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        	        playlistSaved.putExtra(EXTRA_FILENAME, filename);
        	        broadcastManager.sendBroadcast(playlistSaved);
            	} catch (IOException ioException) {
            		ioException.printStackTrace();
            		setStatus(PlaylistStatus.ERROR_SAVING);
            		broadcastError(filename, null);
            	}
        	}
    	}
	}
    
    /**
     * The status is kept in a field and also written to SharedPreferences with commit(), so that
     * getStatus() in other components reads it right after this call returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(sharedPreferencesName, MODE_PRIVATE);
        if (sharedPreferences != null) {
 		   SharedPreferences.Editor editor = sharedPreferences.edit();
 		   if (editor != null) {
 			   editor.putString(sharedPrefKey_status, status.name());
 			   editor.commit();
 		   }
        }
    }
    
    /**
     * Either argument may be null; a null value leaves that extra out. The status extra is always
     * taken from the current status, so setStatus must be called first.
     */
    private void broadcastError(String filenameExtraString, String playlistIdString) {
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(BroadcastFilter.ERROR);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must set the error status before broadcasting.
		playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filenameExtraString != null)
			playlistErrorIntent.putExtra(EXTRA_FILENAME, filenameExtraString);
		if (playlistIdString != null)
			playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIdString);
        broadcastManager.sendBroadcast(playlistErrorIntent);
	}
    
    /** IntentService Overrides */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy() {
		// Shut down all tasks
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isPending() || loader.isRunning())) {
			// The loader is stopped by setting its state directly, while the expander has a
			// cancel() method.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	  
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Maximum accepted age of the playlist
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, timeDay_ms);
                Playlist playlist = null;
                
	            // Load the playlist through the Loader
            	if (filename != null && !"".equals(filename)) {
            		playlist = loadPlaylist(filename, maxAgeMillis);
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
	            // If user cancels during this playlist load,
	            // don't send a successful broadcast.
	            if (cancelRequested || 
            		(loader != null && loader.isCancelled()) || 
            		(expander != null && expander.isCancelled())) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);
	            	return;
	            }
	            
	            if (playlist != null) {
	                if (playlist != null) {
	                    // Broadcast that the Playlist has loaded
	                    final Intent playlistLoadedBroadcastIntent = new Intent();
	                    playlistLoadedBroadcastIntent.setAction(BroadcastFilter.PLAYLIST_LOADED);
	                    playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The static currentPlaylist is replaced only after a successful,
	            		// non-cancelled load, so a failed load keeps the previous playlist.
	            		currentPlaylist = playlist;
	                    playlistLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                	playlistLoadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcastManager.sendBroadcast(playlistLoadedBroadcastIntent);
	                }                                                      
	            } else {
	            	// Playlist is null, so broadcast that it was not loaded
	            	final Intent errorIntent = new Intent();
	            	errorIntent.setAction(BroadcastFilter.PLAYLIST_NOT_LOADED);   
	            	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	// Carries the reason, for example STALE, NOT_FOUND or ERROR_LOADING, as set by
	            	// loadPlaylist.
	            	errorIntent.putExtra(EXTRA_STATUS, status.name());
	            	errorIntent.putExtra(EXTRA_FILENAME, filename);
	            	broadcastManager.sendBroadcast(errorIntent);
	            }         
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Expanding works on the playlist from the last successful load, so a load must
            	// come first or the expand ends in ERROR_EXPANDING.
            	Playlist masterPlaylist = getCurrentPlaylist();
            	if (masterPlaylist != null) {
            		String playlistId = masterPlaylist.id;
            		// Resource ids of the arrays holding the track data
	            	int filesResId = 
	            			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = 
	                		intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = 
	                		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = 
	                		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = 
	                		intent.getStringExtra(EXTRA_FILENAME);
	                boolean saveAfter = false;
	                // Saving after expanding is allowed only when a non-empty filename is given; a
	                // null filename still passes this test, and savePlaylist then rejects it.
	                if (!"".equals(filename))
	                	saveAfter = 
	                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfter);
	                if (cancelRequested) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, masterPlaylist.id);                	
	                } else {
	                	playlist = null;
	                	if (masterPlaylist != null) {
	                		Resources resources = getResources();
	                		if (resources != null) {
	                			expander = 
	                					new Playlist.PlaylistExpander(masterPlaylist.id, masterPlaylist.name);
		                        if (expander != null) {
									String[] files, titles, descriptions, trackTypes;
			                    	files = resources.getStringArray(filesResId);
			                    	titles = resources.getStringArray(titlesResId);
			                    	descriptions = resources.getStringArray(descriptionsResId);
			                    	trackTypes = resources.getStringArray(trackTypesResId);
			                    	// Copy the playlist's metadata over to the expander
			                    	expander.version = masterPlaylist.version;
			                    	expander.source = masterPlaylist.source;
			                    	expander.description = masterPlaylist.description;
			                    	expander.updated = masterPlaylist.updated;
			                    	// Expand the playlist with the track arrays
				                    playlist = expander.expand(files,  titles,  descriptions,  trackTypes).build();
			                    }
	                		}	                                	 
	                	}	                    	
	                }
	                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
	                	// The cancel was already reported above.
	                } else if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);                	
	                } else {
	                	if (playlist != null) {
	                    	setStatus(PlaylistStatus.EXPANDED);  
	                    	AudioService.onPlaylistExpanded(playlist);
	                    	// Broadcast the expanded playlist
	                    	if (playlist != null) {
	                    		Intent playlistExpandedIntent = new Intent();
	                    		playlistExpandedIntent.setAction(BroadcastFilter.PLAYLIST_EXPANDED);
	                    		playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    		// currentPlaylist is replaced by the expanded playlist before the
	                    		// broadcast, so receivers that call getCurrentPlaylist() see the
	                    		// new one.
	                    		currentPlaylist = playlist;
		                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
		                        									playlist.id);
		                        broadcastManager.sendBroadcast(playlistExpandedIntent);
	                    	}
	                    	// Save the playlist
	                    	if (saveAfter) {
	                    		// Runs on the same worker thread, so the status changes from
	                    		// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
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
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // Save the current playlist to the given file
                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand(), which also
            	// stops the service after terminating the tasks
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel action is caught here on the main thread, because onHandleIntent runs queued
        // intents one at a time and would only see it after the current load or expand had
        // finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    	    // Stop current intent and destroy itself
        	cancelRequested = true;
        	// Cancel the loader and expander tasks
        	if (loader != null)
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	if (expander != null)
        		expander.cancel();	
        	stopSelf();
        	
        }
        // The cancel intent is still queued to super, so onHandleIntent receives it later and, for
        // this action, does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
