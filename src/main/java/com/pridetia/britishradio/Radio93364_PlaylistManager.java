/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: loading goes through loadPlaylist, expansion builds a PlaylistExpander from four
 * string-array resources, and both saving paths end in savePlaylist. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so the static helpers can
 * read the latest status from any component. The static currentPlaylist links the steps: a load or
 * expand stores its result there, and a later expand or save reads it, so an expand or save has no
 * input until a load has succeeded. Cancel requests are acted on in onStartCommand, ahead of
 * queued work.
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

public class Radio93364_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
		return "com.pridetia.britishradio.Radio93364.PlaylistManager.";
	}
	/**
	 * Computed once when the class loads; every action and broadcast name below is built by
	 * appending to this prefix, so changing it renames all of them.
	 */
	static final String ACTION_PREFIX = getActionPrefix();

	public Radio93364_PlaylistManager() {
        super("Radio93364_PlaylistManager");
    }
    
    static final private String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Used as the file name key both in requests and in the loaded, not-loaded, saved and error
     * broadcasts.
     */
    static final private String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age in milliseconds for a stored playlist; zero or less accepts any age.
     */
    static final private String EXTRA_MAX_AGE = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    static final private String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * These four ids must name string arrays, since each is read with getStringArray, and the
     * default of 0 is not a valid resource id, so a caller must supply all four.
     */
    static final private String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    static final private String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    static final private String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final private String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final private String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    static final private String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    static final private String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final private String BROADCAST_ACTION_PREFIX = getActionPrefix() + "broadcast.";;
    static final private String BROADCAST_PLAYLIST_IS_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final private String BROADCAST_PLAYLIST_IS_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final private String BROADCAST_PLAYLIST_IS_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final private String BROADCAST_PLAYLIST_IS_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final private String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    
    /**
     * Carries the PlaylistStatus name in not-loaded and error broadcasts, so receivers can tell
     * the causes apart.
     */
    static final private String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
    static final private String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFERENCES_FILE = "com.pridetia.britishradio.Radio93364.PlaylistManager";
    static final private String PREFERENCES_PLAYLIST_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * Holds the last value written by setStatus in this instance; broadcastError and the
     * not-loaded broadcast read it, so the status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and read on the worker thread, hence volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
    
    /**
     * Static, so it outlives each service instance while the process lives; load and expand write
     * it, expand and save read it, and other components reach it through the accessors below.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced on each load and save; volatile because onStartCommand and onDestroy cancel it on
     * the main thread while the worker thread uses it.
     */
    private volatile PlaylistLoader playlistStore;
    private volatile PlaylistExpander playlistExpander;

    /**
     * Reads the status persisted by setStatus, so it reflects the last step taken by any instance,
     * and it returns UNKNOWN when nothing has been stored yet; the stored text is parsed with
     * valueOf, so it must be the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    	if (null != prefs) {
    		if (prefs.contains(PREFERENCES_PLAYLIST_STATUS)) {
    			String statusString = prefs.getString(PREFERENCES_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
    			status = PlaylistStatus.valueOf(statusString);
    		}
    	}
    	
    	return status;
    }

    private void setStatus(PlaylistStatus newStatus) {
    	this.status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    	if (null != prefs) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (null != editor) {
    			editor.putString(PREFERENCES_PLAYLIST_STATUS, newStatus.name());
    			editor.commit();
    		}
    	}
    }

    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus statusNow = getStatus(context);
    	return (statusNow == PlaylistStatus.LOADING || statusNow == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus statusNow = getStatus(context);
    	return (statusNow == PlaylistStatus.SAVING || statusNow == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
	public void onDestroy() {
		// Unless the status is SAVING, a loader that is still loading or saving is marked
		// cancelled; a running or pending expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING && playlistStore != null)
			if (playlistStore.isLoading() || playlistStore.isSaving())
				playlistStore.state = LoaderState.CANCELLED;

		if (playlistExpander != null)
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();

		super.onDestroy();
	}
    
    /**
     * Passes a maximum age of 0, which loadPlaylist treats as no limit, so the stored copy is
     * accepted however old it is.
     */
    static Intent buildLoadIntent(Context context, String playlistFilename) {
    	Intent serviceIntent = new Intent(ACTION_LOAD, null,
    			context, Radio93364_PlaylistManager.class);
    	serviceIntent.putExtra(EXTRA_FILENAME, playlistFilename);
    	serviceIntent.putExtra(EXTRA_MAX_AGE, 0L);

    	return serviceIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// With the one-day default, a copy stored two hours ago has an age of 7,200,000 ms
            	// and is accepted, while one stored 25 hours ago is reported STALE.
            	long maxAge = (long) intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000); // millisecs in a day
            	// A missing or empty name fails before any loader is created; if the name was
            	// null, the error broadcast carries no file name.
            	if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
            	}

            	Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
            	
            	// When it is cancelled, loadPlaylist returns null without changing the status, so
            	// cancellation is detected here and reported as CANCELLED_LOADING; the check
            	// covers the service flag, the loader and any expander from an earlier request.
            	if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
            	}

            	// A null result without a cancel means loadPlaylist set NOT_FOUND, STALE or
            	// ERROR_LOADING, and that status goes out with the broadcast.
            	if (loadedPlaylist == null) {
        	        Intent notLoadedIntent = new Intent();
        	        notLoadedIntent.setAction(BROADCAST_PLAYLIST_IS_NOT_LOADED);
        	        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        	        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        	        broadcaster.sendBroadcast(notLoadedIntent);
            		return;
            	}
            	
            	if (loadedPlaylist != null) {
        	        Intent loadedIntent = new Intent();
        	        loadedIntent.setAction(BROADCAST_PLAYLIST_IS_LOADED);
        	        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	        // Stored before the broadcast, so an expand or save request sent by a receiver
        	        // in response is queued after this one and finds the playlist.
        	        currentPlaylist = loadedPlaylist;
        	        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        	        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        	        broadcaster.sendBroadcast(loadedIntent);
            	}
            	return;
            }
            
            else if (ACTION_EXPAND.equals(action)) {
            	String playlistId = null;

            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist expandedPlaylist = null;
            	// Expansion works only on the playlist kept from an earlier load or expand; with
            	// none, control falls through to the ERROR_EXPANDING report at the end, which
            	// carries no playlist id.
            	Playlist playlistToExpand = currentPlaylist; 
            	if(null != playlistToExpand) {
                	playlistId = playlistToExpand.id; 

                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                	String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null file name passes this test, so a save requested without a name
                	// reaches savePlaylist and ends in ERROR_SAVING.
                	boolean save = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                	// A cancel that arrived before this point stops the request before any
                	// resources are read.
                	if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
                	} else if (playlistToExpand != null) {
		                Resources resources = getResources();
		        		if (resources != null) {
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while expand runs; the source playlist's metadata is copied onto
							// it before expanding.
							playlistExpander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (playlistExpander != null) {
				                String[] resourceStringUrls = resources.getStringArray(filesResId);
				                String[] resourceStringTitles = resources.getStringArray(titlesResId);
				                String[] resourceStringDescriptions = resources.getStringArray(descriptionsResId);
				                String[] resourceStringTypes = resources.getStringArray(trackTypesResId);
				                playlistExpander.description = playlistToExpand.description;
				                playlistExpander.location = playlistToExpand.location;
				                playlistExpander.genre = playlistToExpand.genre;
				                playlistExpander.homepage = playlistToExpand.homepage;

				                expandedPlaylist = playlistExpander
										.expand(resourceStringUrls, resourceStringTitles,
												resourceStringDescriptions, resourceStringTypes).build();
							}
		                }
                	}
                	
            		// A cancel during expansion takes precedence over any result, so nothing is
            		// broadcast or saved even if build returned a playlist.
            		if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
            		}
            		
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
  	    			  	// The listener is given the expanded result, not the playlist before
  	    			  	// expansion.
  	    			  	AudioService.onPlaylistExpanded(expandedPlaylist);
				  		if (expandedPlaylist != null) {
					        Intent expandedIntent = new Intent();
					        expandedIntent.setAction(BROADCAST_PLAYLIST_IS_EXPANDED);
					        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Replaced only after AudioService has been notified, so a later save
					        // request writes the expanded playlist.
					        currentPlaylist = expandedPlaylist;
					        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					        broadcaster.sendBroadcast(expandedIntent);
				  		}
					// Runs after the expanded broadcast on the same worker thread, so receivers
					// learn of the expansion before the saved or error broadcast.
					if (save) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
						return;
					}
				  	
					// Reached when resources were unavailable or build returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}

            	// Reached only when there was no current playlist to expand.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
            }
            
            
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last load or expand left; if nothing is there, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				savePlaylist(playlistToSave, filename);
				return;
            }

            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation was already carried out in onStartCommand; super.onStartCommand
            	// still queues the intent, so it arrives here and needs nothing more.
            	return;
            }
        }
        return;
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel can reach a
            // load or expand running on the worker thread instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
        		if (playlistStore != null)
        			playlistStore.state = LoaderState.CANCELLED;
        		if (playlistExpander != null)
        			playlistExpander.cancel();
    			// Stops the service even if intents are still queued, and onDestroy then repeats
    			// the cancellation.
    			stopSelf();
    		}
        }
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the stored copy loaded and its age is within maxAge; otherwise
     * it returns null and leaves the reason in the status, except on cancellation, where the
     * status is left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist loadedPlaylist = null;
		playlistStore = new PlaylistLoader();

    	if (null != playlistStore) {
    		try {
    	    	// Taken before load, so the time spent reading the file does not count toward the
    	    	// playlist's age.
    	    	long thisMoment = System.currentTimeMillis();
    			playlistStore.load(this, filename);
    			if (playlistStore.isCancelled()) {
					return loadedPlaylist;
				}
				if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return loadedPlaylist;
				}
				long age = thisMoment - playlistStore.timestamp;
				// A negative age, meaning a stored timestamp later than now, is treated as stale
				// whenever a limit applies.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					loadedPlaylist = playlistStore.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told of the loaded playlist here, before onHandleIntent
					// checks for cancellation or broadcasts.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else {
					setStatus(PlaylistStatus.STALE);
					return loadedPlaylist;
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException extends IOException, so it must be caught first to be
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}

    	return loadedPlaylist;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * The status moves to SAVING and then to SAVED or ERROR_SAVING, and each outcome is broadcast
     * with the file name.
     */
    private void savePlaylist(Playlist playlistToSave, String saveFilename) {
		if (playlistToSave == null || saveFilename == null || "".equals(saveFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
			return;
		} 
				
		setStatus(PlaylistStatus.SAVING);

	  	// This is the loader onDestroy checks; because the status is SAVING, onDestroy leaves it
	  	// to finish.
	  	playlistStore = new PlaylistLoader(playlistToSave);
	  	if (playlistStore == null) {
	  		return;
	  	}
	  	
		try {
			playlistStore.save(this, saveFilename);
			setStatus(PlaylistStatus.SAVED);
	        Intent loadedIntent = new Intent();
	        loadedIntent.setAction(BROADCAST_PLAYLIST_IS_SAVED);
	        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        loadedIntent.putExtra(EXTRA_FILENAME, saveFilename);
	        broadcaster.sendBroadcast(loadedIntent);
			return;
			
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
			return;
		}
    }
    
    /**
     * The file name and playlist id are added only when non-null, so receivers must allow for
     * either to be missing; the status extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
    
}
