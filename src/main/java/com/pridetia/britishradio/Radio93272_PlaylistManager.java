package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.pridetia.britishradio.Playlist.PlaylistExpander;
import com.pridetia.britishradio.Playlist.PlaylistLoader;
import com.pridetia.britishradio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for one intent at a time on a worker thread, so load, expand
 * and save never overlap; CANCEL is caught earlier in onStartCommand so it can act while another
 * intent is still being handled.
 */
public class Radio93272_PlaylistManager extends IntentService {


	// Actions that can be sent to PlaylistManager service
	
	private static final String ACTION_LOAD 	= getActionPrefix() + "action.LOAD";
	/**
	 * Action and broadcast names share the getActionPrefix() prefix, so receivers must match the
	 * full prefixed string.
	 */
	private static final String ACTION_EXPAND	= getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE 	= getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL	= getActionPrefix() + "action.CANCEL";
	
	private static final String EXTRA_FILENAME							= "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS					= "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID						= "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID						= "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID				= "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID				= "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING				= "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS 							= "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID 						= "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";


	// Broadcast messages sent when various events occur during processing
	
	private static final String BROADCAST_PLAYLIST_LOADED = 			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 				getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = 				getActionPrefix() + "broadcast.ERROR";
	
	// Preference File
	
	private static final String PLAYLIST_MANAGER_PREF = 				"com.pridetia.britishradio.Radio93272.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREF_STATUS = 			"STATUS";

	// Remember playlist last loaded by this activity for other activities to access
	
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and write these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistLoader loader;

	private volatile PlaylistExpander expander;
	
	/**
	 * Once set, this is never cleared, so every later LOAD or EXPAND handled by this service
	 * instance reports as cancelled until the service is recreated.
	 */
	private volatile boolean cancelled;


	/**
	 * Construct the class.
	 */
	public Radio93272_PlaylistManager() {
		super("Radio93272_PlaylistManager");
	}
	

    /**
     * @return the intent prefix used by this class.
     */
    public static String getActionPrefix() {
    	return "com.pridetia.britishradio.Radio93272.PlaylistManager.";
    }
    
	
	/**
	 * Create an intent to load a specified playlist
	 * 
	 * @param caller
	 * 			The caller
	 * @param filename
	 * 			The name of the playlist
	 * 
	 * @return 
	 * 			The intent
	 */
	static Intent createLoadIntent(Context caller, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, caller, Radio93272_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so any stored copy is
		// parsed however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 	// never reload playlist
		return intent;
	}
	
	
	/**
	 * Load a specified playlist from storage.
	 * 
	 * @param filename 
	 * 			The name of the playlist
	 * @param maxAgeMillisecs
	 * 			The maximum age of the stored playlist, or 0 for no limit
	 * 
	 * @return 
	 * 			The loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		PlaylistStatus newStatus = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			
			try {
				
				// Try to load the playlist from local storage
	
				long nowMilliseconds = System.currentTimeMillis();
    	    	// The current time is taken before reading, so the age is measured against when
    	    	// the load started, not when the read ended.
    	    	loader.load(this, filename);
                // A cancelled read leaves newStatus null and the caller sends a cancellation
                // broadcast; a failed read is written as ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
	            	
	                	// Check whether playlist needs reloading
	                	
	                	long ageMilliseconds = nowMilliseconds - loader.timestamp;
	                	
	    				// Staleness example: with maxAgeMillisecs of one day (86,400,000) and a
	    				// file modified 90,000,000 ms ago, the playlist is STALE and is not
	    				// parsed. A negative age, meaning a file time in the future, also counts
	    				// as stale.
	    				if (maxAgeMillisecs > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMillisecs)) {
	    					
	    					// Playlist needs reloading
	    					
	    			        newStatus = PlaylistStatus.STALE;
	    					
	    				} else {
		            	
			            	// Parse the playlist
			            	
			                playlist = loader.createPlaylist(this);
			                
			                // Playlist has been loaded
			            	
			        		setStatus(PlaylistStatus.FRESH);
			        		
			        		// Tell the AudioService we have loaded the playlist
			        		
			        		AudioService.onPlaylistLoaded(playlist);
			                
	    				}
	                	
                } else {
                	
                	// Playlist couldn't be loaded
                	
                	playlist = null;
                	if (loader.hasFailed()) {
                		newStatus = PlaylistStatus.ERROR_LOADING;
                	}
                }
                
		        
        	} catch (FileNotFoundException e) {

	        	// Couldn't find the requested file so indicate such

		       	newStatus = PlaylistStatus.NOT_FOUND;
		       	playlist = null;
        	
        		
        	} catch (IOException e) {
        		
				e.printStackTrace();

		        // Some other error so indicated as such
					
		       	newStatus = PlaylistStatus.ERROR_LOADING;
		       	playlist = null;
        	}
			
			// FRESH is set inside the try block; only the STALE, NOT_FOUND and ERROR_LOADING
			// outcomes are written here.
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		
		// Null when the file is stale, missing, unreadable, cancelled or failed; the status saved
		// in preferences tells these cases apart.
		return playlist;
		
		
    }
	
	
	/**
	 * Fetch whatever playlist status was last stored.
	 * 
	 * @param activity
	 * 		The caller
	 * 
	 * @return
	 * 		The last known status
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = activity.getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
				// valueOf throws if the stored string is not the name of a PlaylistStatus, for
				// example after a constant has been renamed.
				status = PlaylistStatus.valueOf(
						preferences.getString(PLAYLIST_MANAGER_PREF_STATUS, 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	
	/**
	 * Cache the specified playlist for other activities to be able to access
	 * 
	 * @param playlist
	 * 		The playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Radio93272_PlaylistManager.loadedPlaylist = playlist;
	}
	
	
	/**
	 * Save the specified playlist to local storage
	 * 
	 * @param playlist
	 * 		The playlist
	 * @param filename
	 * 		The name of the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// An empty or null filename counts as a save failure and reports ERROR_SAVING, with a
		// broadcast that carries no filename extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			// Playlist doesn't exist or file name isn't known
				
	    	// Set our state as having an error saving so we can show this
			
			setStatus(PlaylistStatus.ERROR_SAVING);
	    	
	    	// Broadcast this message so other clients know
	    	
	    	broadcastError(filename, null);
	    	
		} else {
			
			// Indicate that we began saving
			
			setStatus(PlaylistStatus.SAVING);
			
			// Create a new PlaylistLoader for this playlist
			
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
			
				try {
					
					// Save the playlist to local storage
				
					loader.save(this, filename);
					
			    	// Indicate that we completed the saving
					
			    	setStatus(PlaylistStatus.SAVED);

			    	// Broadcast a message so other clients know
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					
				} catch (IOException e) {
						    	            		
					e.printStackTrace();
					
			        // Indicate that saving failed
					
			    	setStatus(PlaylistStatus.ERROR_SAVING);
			    	
			    	// Broadcast this message so other clients know
			    	
			    	broadcastError(filename, null);
				}
			}
			
		}
	}
		
		
	/**
	 * Write the new status to the Shared Preference settings
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		// The status is kept in memory and also committed to preferences, so the static readStatus
		// helpers can see it from other components.
		status = newStatus;
		
    	SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
    	if (preferences != null) {
    		
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

                // Write the last status as we go along.

            	editor.putString(PLAYLIST_MANAGER_PREF_STATUS, newStatus.name());
                // commit() writes synchronously and blocks the calling thread until the value is
                // on disk.
                editor.commit();            
            }
    	}
	}
	
	
	/**
	 * Broadcast an error message
	 * 
	 * @param filename
	 * 		The name of the playlist
	 * @param playlistId
	 * 		The unique playlist ID
	 */
	private void broadcastError(String filename, String playlistId) {
		
		// Broadcast an error message with the corresponding filename or playlist ID

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast carries the current status name, which lets receivers tell a
		// cancellation from a load, expand or save error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
		
	
	/**
	 * Get the playlist that was last loaded or expanded.
	 * 
	 * @return
	 * 		The cached playlist, or null
	 */
	static Playlist getLoadedPlaylist() {
		return Radio93272_PlaylistManager.loadedPlaylist;
	}
	
	
	/**
	 * Determine whether playlist is currently being expanded.
	 * 
	 * @return
	 * 		True if expanding
	 */
	static boolean isExpanding(ContextWrapper activity) {
		
		boolean isExpandingFlag = false;
		
		// These checks read the persisted status, not the live service, so a status left behind by
		// a killed process still reports as in progress.
		PlaylistStatus status = readStatus(activity);
		if (status == PlaylistStatus.EXPANDING) {
			isExpandingFlag = true;
		}
		
		return isExpandingFlag;
	}
	
	
	/**
	 * Check whether a playlist is currently being loaded or expanded.
	 * 
	 * @param activity
	 * 		The caller
	 * 
	 * @return
	 * 		True if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		
		boolean isLoadingOrExpandingFlag = false;
		
		PlaylistStatus status = readStatus(activity);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			isLoadingOrExpandingFlag = true;
		}
		
		return isLoadingOrExpandingFlag;
	}
	
	
	/**
	 * Check whether a playlist is currently being saved or expanded.
	 * 
	 * @param activity
	 * 		The caller
	 * 
	 * @return
	 * 		True if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		
		boolean isSavingOrExpandingFlag = false;
		
		PlaylistStatus status = readStatus(activity);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			isSavingOrExpandingFlag = true;
		}
		
		return isSavingOrExpandingFlag;
	}
	
	
	
	/*-----------------------------------------------------------------------------
	 * 
	 * IntentService Overrides
	 * 
	 *-----------------------------------------------------------------------------
	 */
	
	
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// A loader that is saving is left to finish so the file on disk is not left half written;
		// only loading or parsing is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isPending()) {
					loader.state = LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {		

			// Get the action required by the Intent
			
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

		    	// Set state to indicate that we started to load
				
				setStatus(PlaylistStatus.LOADING);
				
				// Get the filename from the Intent
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Get the maximum age from the Intent
				
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// Check that Intent contained required data

				if (filename == null || "".equals(filename)) {

			    	// Indicate as such
						
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	
			    	// Broadcast this message so other clients know
			    	
			    	broadcastError(filename, null);
					
				} else {
					
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Check whether the method was cancelled while loading
					
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						
				    	// Indicate that we were cancelled
						
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	
				    	// Broadcast this message so other clients know
				    	
				    	broadcastError(filename, null);
						
					} else {
			        	
			           	// Check whether we loaded a playlist
			            	
			        	if (playlist != null) {
			    		
			        		if (playlist != null) {
			    				
			    				// Cache playlist for use by other activities
				    			
			    				Radio93272_PlaylistManager.loadedPlaylist = playlist;
			    				
		    			    	// Broadcast a message so other clients know
				
				            	Intent broadcastIntent = new Intent();
				            	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            	broadcastIntent.putExtra(EXTRA_FILENAME, 
				            			filename);
				            	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
				            			playlist.id);
				            	broadcastManager.sendBroadcast(broadcastIntent);
			    			}
			    				
			        	} else {
	    		        	 
	    		        	// Broadcast a message so other clients know the playlist wasn't loaded
	    		        	 
	            			Intent broadcastIntent = new Intent();
	            			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			// The status was set inside loadPlaylist (STALE, NOT_FOUND,
	            			// ERROR_LOADING).
	            			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            			broadcastManager.sendBroadcast(broadcastIntent);
			    			
			        	}
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
							
				// Set state to indicate that we started the expansion
				
				setStatus(PlaylistStatus.EXPANDING);
				
			    // Get the playlist from the cache
				
				Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist != null) {
					
					// The ID is read before expansion because the cache may be replaced by the
					// expanded playlist further down.
					String loadedPlaylistId = loadedPlaylist.id;
					
					// Extract Extras from the Intent
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = 
							(!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Expand the playlist, unless cancelled
					
					Playlist newPlaylist = null;
					if (cancelled) {
				    	
				    	// Indicate that we were cancelled
						
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	
				    	// Broadcast this message so other clients know
				    	
				    	broadcastError((String)null, loadedPlaylist.id);
				    	return;

					} else {
						
						if (loadedPlaylist != null) {
							
							Resources resources = getResources();
							if (resources != null) {
								
								// The expander keeps the ID and title of the cached playlist, and
								// the remaining metadata is copied onto it, so the expanded
								// playlist keeps the original identity.
								expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
								if (expander != null) {
									
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									expander.description = loadedPlaylist.description;
									expander.link = loadedPlaylist.link;
									expander.category = loadedPlaylist.category;
									expander.language = loadedPlaylist.language;
									
									newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
		
					// Check whether the expansion was cancelled
					
					if (expander != null && expander.isCancelled()) {
						
				    	// Indicate that we were cancelled
						
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	
				    	// Broadcast this message so other clients know
				    	
				    	broadcastError((String)null, loadedPlaylistId);
						
					} else {
						
						if (newPlaylist != null) {
							
							// Indicate that we successfully completed the expansion
							
					    	setStatus(PlaylistStatus.EXPANDED);

					    	// Tell the AudioService the playlist has been expanded
					        
					        AudioService.onPlaylistExpanded(newPlaylist);
							
							// Cache playlist for use by other activities
							
							if (newPlaylist != null) {
								
								Radio93272_PlaylistManager.loadedPlaylist = newPlaylist;
								
								// Broadcast a message so other clients know
								
				            	Intent broadcastIntent = new Intent();
				            	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
				            			newPlaylist.id);
				            	broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// If required then save the new playlist
							
							if (saveAfterExpanding) {
								// Saving runs after EXPANDED is set, so on success the final
								// status is SAVED rather than EXPANDED.
								savePlaylist(newPlaylist, filename);
							}
							
						} else {
							
					    	// Indicate that we were unable to expand the playlist
							
					    	setStatus(PlaylistStatus.ERROR_EXPANDING);
					    	
					    	// Broadcast this message so other clients know
					    	
					    	broadcastError((String)null, loadedPlaylistId);
						}
					}
					
				} else {
					

			    	// Indicate that the playlist wasn't accessible
					
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	
			    	// Broadcast this message so other clients know
			    	
			    	broadcastError((String)null, (String)null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
							
				// Set new state to indicate that we started to save
				
				setStatus(PlaylistStatus.SAVING);

				// Extract Extras from the Intent
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
			    // Get the playlist from the cache
				
				Playlist loadedPlaylist = getLoadedPlaylist();
				
				// savePlaylist repeats the SAVING status and handles a null cached playlist or a
				// missing filename as a save error.
				savePlaylist(loadedPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				
				// Nothing to do as all known cases are handled in the onStartCommand() method
			}
		}
	}
	
	
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {

				// Set the cancellation flag so all processing can be appropriately cancelled
				
				cancelled = true;
				
				// Cancel the loading of the playlist if this is in progress. 
				
				if (loader != null) {
					// The loader's state is set directly, so a read in progress sees CANCELLED
					// through isCancelled().
					loader.state = LoaderState.CANCELLED;
				}
				
				// Cancel the expansion of the playlist if this is in progress. 
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stop ourselves.
				
				stopSelf();
			}
		}
		
		// CANCEL is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	

}
