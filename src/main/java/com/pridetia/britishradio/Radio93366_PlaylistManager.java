/*
 * An IntentService that loads, expands or saves the shared Playlist on its worker thread, one
 * queued intent at a time, and reports each outcome with a local broadcast. Every step records a
 * PlaylistStatus through setStatus. setStatus writes it to SharedPreferences, so the static
 * getStatus and is* helpers can read it from any component without binding. Loaded and expanded
 * playlists replace the static currentPlaylist and are also handed to AudioService. EXPAND and
 * SAVE act on currentPlaylist, so a LOAD or setCurrentPlaylist must come first. CANCEL is caught
 * in onStartCommand on the main thread, because queued intents would otherwise wait behind the
 * running job.
 */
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
 * PlaylistManager 
 */

public class Radio93366_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names share this prefix, while the extras use a separate prefix without
	 * the Radio93366 part, so receivers must use these constants rather than rebuild the strings.
	 */
	final static String ACTION_PREFIX = "com.pridetia.britishradio.Radio93366.PlaylistManager.";
	
	/*
	 * Actions understood by the service:
	 * LOAD: load a new Playlist from a file
	 * EXPAND: expand an existing Playlist using resource arrays
	 * SAVE: save an existing playlist into a file
	 * CANCEL: cancel any ongoing operation the service is running
	 */
	final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/*
	 * Broadcasts the service issues:
	 * PLAYLIST_NOT_LOADED: sent when the playlist has not been loaded
	 * PLAYLIST_LOADED: sent when the playlist has been loaded
	 * PLAYLIST_EXPANDED: sent when the playlist has been expanded
	 * PLAYLIST_SAVED: sent when the playlist has been saved
	 * ERROR: a generic error has occurred
	 */
	final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/*
	 * Extra fields for 
	 * - LOAD operation: EXTRA_FILENAME, EXTRA_MAX_AGE_MILLISECS
	 * - EXPAND operation: EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID,
	 *               EXTRA_FILENAME, EXTRA_SAVE_AFTER_EXPANDING
	 * - SAVE operation: EXTRA_FILENAME
	 * - CANCEL operation: (none)
	 * - PLAYLIST_LOADED broadcast: EXTRA_FILENAME, EXTRA_PLAYLIST_ID
	 * - PLAYLIST_NOT_LOADED broadcast: EXTRA_STATUS, EXTRA_FILENAME
	 * - PLAYLIST_EXPANDED broadcast: EXTRA_PLAYLIST_ID
	 * - PLAYLIST_SAVED broadcast: EXTRA_FILENAME
	 * - ERROR broadcast: EXTRA_STATUS, EXTRA_FILENAME, EXTRA_PLAYLIST_ID
	 */
	final static String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
	final static String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, so volatile is needed for the write to be seen.
	 */
	private volatile boolean cancelled;

	/**
	 * The loader and expander are replaced for each operation and read from the main thread for
	 * cancelling. Volatile lets onStartCommand and onDestroy see the instance that is currently in
	 * use.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the persisted status. broadcastError reads it for EXTRA_STATUS, and
	 * onDestroy uses it to avoid cancelling a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives each service instance, which stops once its queue is empty,
	 * and so it can be read through getCurrentPlaylist without a running service.
	 */
	private static Playlist currentPlaylist;

    /**
     * Set in onCreate, which runs before any intent is handled, so every send below can rely on
     * it.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an intent to load a playlist from the given file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component intent, so startService delivers it to this service regardless of
		// action matching.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93366_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero accepts a cached playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
	}

	/**
	 * Loads the playlist from given filename, if possible.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		playlistLoader = new PlaylistLoader();
		if (playlistLoader == null) {
			return null; 
		}
		
		try {
            // Taken before load runs, so the time spent loading is not counted in the age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
	        	setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
	        	return null;
	        }

            // Example: maxAge 86400000 (one day) with a timestamp 90000000 ms earlier gives diff
            // 90000000 > maxAge, so the result is STALE. A negative diff, meaning a future
            // timestamp, is also stale. maxAge 0 skips the check.
            long diff = now - playlistLoader.timestamp;
            if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
            }

	        playlist = playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
	        return playlist;
		} catch (FileNotFoundException e) {
			// Not treated as an error: onHandleIntent sends PLAYLIST_NOT_LOADED carrying
			// NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}	
		
		return playlist;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader that wraps it. Success sets SAVED and
	 * broadcasts PLAYLIST_SAVED. Null or empty input, or an IOException, sets ERROR_SAVING and
	 * sends the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, which onDestroy inspects. It leaves this saver alone while
		// status is SAVING.
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
	        Intent savedBroadcast = new Intent();
	        savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
	        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        savedBroadcast.putExtra(EXTRA_FILENAME, filename);
	        broadcastManager.sendBroadcast(savedBroadcast);			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns the current status for the service
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences("com.pridetia.britishradio.Radio93366.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
		
		return status;
	}

	/**
	 * Returns whether the service is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether the service is loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Status is persisted, so this reflects the last recorded step, including one left by a
		// service instance that has since stopped.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether the service is expanding or saving a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the currently loaded or expanded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets callers supply the playlist that later EXPAND and SAVE intents act on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio93366_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	//------------------------------------------------------------------------
	// Service implementation
	//------------------------------------------------------------------------	
    public Radio93366_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio93366_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// While SAVING, the loader field holds the saver, so this guard keeps a save running to
		// completion. Loads are cancelled only when they are loading or pending.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isLoading() || playlistLoader.isPending()) {
				// Cancel the load operation
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				// Cancel the expand operation
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread for every startService call, before the intent is queued. Handling
	 * CANCEL here lets it reach the job already in progress. The CANCEL intent is still passed to
	 * super, so it is also queued and later ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// Cancel any ongoing operation
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				} 
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
            }
		}
		
        return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Perform the service's actions
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	// Runs on the worker thread, one intent at a time, so the operations here never overlap
    	// one another.
    	if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default of one day applies only when the extra is absent. createLoadIntent
            	// always supplies 0.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load returns and overrides any status
				// loadPlaylist set. It yields CANCELLED_LOADING and an ERROR broadcast rather than
				// PLAYLIST_NOT_LOADED.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
	            	if (playlist != null) {
		                Intent loadedBroadcast = new Intent();
		                loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		                loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            	// Stored before the broadcast is sent, so receivers calling
		            	// getCurrentPlaylist see the new playlist.
		            	currentPlaylist = playlist;
		                loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
		                loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                broadcastManager.sendBroadcast(loadedBroadcast);
	            	}
            	} else {
	                // Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
	                // ERROR_LOADING, so receivers can tell why nothing was loaded.
	                Intent notLoadedBroadcast = new Intent();
	                notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                    notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedBroadcast);
            	}
            	
            } else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// Takes a snapshot so that a setCurrentPlaylist call during expansion does not
    			// change the playlist being expanded.
    			Playlist playlistToExpand = currentPlaylist;
    			if (playlistToExpand == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
        			return;
    			}
    			String playlistToExpandId = playlistToExpand.id;
    			Playlist expandedPlaylist = null;
    			
    			// Get the resource identifiers passed in the intent
    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			boolean savePlaylist = false;
    			// Saving is considered only when the save flag is set and the filename is not
    			// empty. A null filename passes this test, and savePlaylist then reports
    			// ERROR_SAVING.
    			if (!"".equals(filename)) {
    				savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			}

    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
    			} else if (playlistToExpand != null) {
        			// Expand the playlist according to the resources passed in the intent
            		Resources resources = this.getResources();
            		if (resources != null) {
            			// Get the filenames by type, titles and descriptions to be expanded and loaded
            			playlistExpander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
            			if (playlistExpander != null) {
            				String[] files = resources.getStringArray(filesResId);
                			String[] titles = resources.getStringArray(titlesResId);
                			String[] descriptions = resources.getStringArray(descriptionsResId);
                			String[] trackTypes = resources.getStringArray(trackTypesResId);
                			
                			// Copies the source playlist's album-art settings, so the expanded
                			// playlist keeps the same art configuration.
                			playlistExpander.albumArtWidth = playlistToExpand.albumArtWidth;
                			playlistExpander.albumArtHeight = playlistToExpand.albumArtHeight;
                			playlistExpander.albumArtScaled = playlistToExpand.albumArtScaled;
                			playlistExpander.albumArtInfo = playlistToExpand.albumArtInfo;
                			
                			expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            			}
            		}
    			}
            	
        		if (playlistExpander != null) {
        			// Check if the playlist expander has been cancelled
        			if (playlistExpander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistToExpand.id);
            			return;
        			}
        		}

        		if (expandedPlaylist != null) {
        			setStatus(PlaylistStatus.EXPANDED);
        			// AudioService is passed the expanded playlist.
        			AudioService.onPlaylistExpanded(expandedPlaylist);
                	if (expandedPlaylist != null) {
    	                Intent expandedBroadcast = new Intent();
    	                expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	                expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	            	currentPlaylist = expandedPlaylist;
    	                expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    	                broadcastManager.sendBroadcast(expandedBroadcast);
                	}
        			
                	if (savePlaylist) {
                		// Runs after the EXPANDED broadcast, so the status moves from EXPANDED to
                		// SAVING and then to SAVED or ERROR_SAVING. Receivers get
                		// PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or ERROR.
                		savePlaylist(expandedPlaylist, filename);
            		}
        			
	            } else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToExpandId);
	            }
	    	} else if (ACTION_SAVE.equals(action)) {
				// Marks the service busy at once. savePlaylist sets SAVING again after it
				// validates its input.
				setStatus(PlaylistStatus.SAVING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
    	}
    }

	/**
	 * Updates the field and the preferences together. commit() writes synchronously, so getStatus
	 * in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.pridetia.britishradio.Radio93366.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		if (editor != null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
    		}
		}
	}
	
	/**
	 * EXTRA_STATUS comes from the status field, so callers call setStatus first. A null filename
	 * or playlist id leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
	}	
}
