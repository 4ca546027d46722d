/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * persisting each step's PlaylistStatus to SharedPreferences and reporting outcomes through
 * LocalBroadcastManager broadcasts. A load reads a file with PlaylistLoader, rejects it as stale
 * when it is older than a maximum age, and on success stores it in the static currentPlaylist. An
 * expand builds a new playlist from currentPlaylist plus four string-array resources through
 * PlaylistExpander, replaces currentPlaylist and can then save it; a save writes currentPlaylist
 * to a file. Static helpers read the persisted status so other components can check progress
 * without a service reference, and cancel requests are handled in onStartCommand, setting flags
 * that the worker checks between steps.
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

public class Radio93249_PlaylistManager extends IntentService {

    // Background thread actions
    public static final String ACTION_LOAD = "com.pridetia.britishradio.Radio93249.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.pridetia.britishradio.Radio93249.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.pridetia.britishradio.Radio93249.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.pridetia.britishradio.Radio93249.PlaylistManager.action.CANCEL";
    
    // Action extras
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the four string arrays used by ACTION_EXPAND; a missing extra reads as 0,
     * which getStringArray rejects with Resources.NotFoundException, so expand requests must carry
     * all four.
     */
    public static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is also present and non-empty, as decided in
     * onHandleIntent.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast actions and extras
    public static final String ACTION_ERROR = "com.pridetia.britishradio.Radio93249.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.pridetia.britishradio.Radio93249.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_LOADED = "com.pridetia.britishradio.Radio93249.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS so receivers can tell a stale file from a missing or unreadable one.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.pridetia.britishradio.Radio93249.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
    
    // Preference file and property names
    public static final String PREFS_NAME = "com.pridetia.britishradio.Radio93249.PlaylistManager";
    /**
     * Holds a PlaylistStatus name(); readStatus turns it back with valueOf, so renaming an enum
     * constant makes previously stored values unreadable.
     */
    public static final String PREF_STATUS = "STATUS";

    /**
     * Last status passed to updateStatus; volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The worker replaces loader and expander for each operation, while onStartCommand and
     * onDestroy cancel them from the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty; load and expand replace it and save reads it.
     */
    private static Playlist currentPlaylist = null;

    public Radio93249_PlaylistManager() {
        super("Radio93249_PlaylistManager");
    }

    /**
     * Create an intent to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the staleness check; a load intent built without this extra gets
        // the 24-hour default in onHandleIntent instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio93249_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Load a playlist from a file stored in local storage.
     * @param filename a String containing the filename for the playlist file.
     * @param maxAgeMillis the maximum age in milliseconds of the stored playlist before it is considered "stale", in which
     * 		case no playlist will be returned; 0 or less disables the check.
     * @return the Playlist object read from the local storage file, or null if none was read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if(loader != null)
    	 try {
    		 // Time is taken before reading, so a slow file read does not count towards the
    		 // playlist's age.
    		 long timeNow = System.currentTimeMillis();
    		 loader.load(this, filename);
             // A cancelled loader matches neither branch, leaving status at LOADING and returning
             // null; onHandleIntent then reports CANCELLED_LOADING.
             if(!loader.isCancelled() && !loader.hasFailed()) {
            	 // Example: with maxAgeMillis 86,400,000 and a timestamp 25 hours old, timeDiff is
            	 // 90,000,000, so the playlist is STALE and null is returned; a timestamp in the
            	 // future gives a negative timeDiff and is stale too.
            	 long timeDiff = timeNow - loader.timestamp;
            	 if(maxAgeMillis > 0 && (timeDiff < 0 || timeDiff > maxAgeMillis)) {
            		 updateStatus(PlaylistStatus.STALE);
            		 return null;
            	 }
        		 // AudioService is notified only on this path, after the age check has passed.
        		 playlist = loader.createPlaylist(this);
            	 updateStatus(PlaylistStatus.FRESH);
        		 AudioService.onPlaylistLoaded(playlist);
             }
             else if(loader.hasFailed())
            	 updateStatus(PlaylistStatus.ERROR_LOADING);
         } catch (FileNotFoundException e) {
        	 // FileNotFoundException extends IOException, so it must be caught first to report
        	 // NOT_FOUND rather than ERROR_LOADING.
        	 updateStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
             e.printStackTrace();
        	 updateStatus(PlaylistStatus.ERROR_LOADING);
         }
		
		return playlist; 
	}

    /** Read the save status of the playlist. */
    static PlaylistStatus readStatus(ContextWrapper system) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs = system.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key yields UNKNOWN; a stored string that is not a constant name makes valueOf
        // throw IllegalArgumentException.
        if(prefs != null && prefs.contains(PREF_STATUS))
        	status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        
        return status;
    }

	/**
	 * Matches the prefix of the ACTION_* constants and broadcast actions, but not of the EXTRA_*
	 * constants, which lack the "Radio93249." segment.
	 */
	public static String getActionPrefix() {
		return "com.pridetia.britishradio.Radio93249.PlaylistManager.";
	}

	/**
	 * Set the playlist that later operations work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
    	// Null or empty input is reported as ERROR_SAVING with an error broadcast instead of
    	// reaching the loader.
    	if(playlist == null || filename == null || "".equals(filename)) {
    		updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
    	}
    	
    	updateStatus(PlaylistStatus.SAVING);

    	// Replacing loader lets onDestroy see this save; it skips cancelling while status is
    	// SAVING, so a write in progress is left to finish.
    	loader = new PlaylistLoader(playlist);
    	if(loader == null)
    		return;
    	 
        try {
       		loader.save(this, filename);
       		// PLAYLIST_SAVED is broadcast only after save returns without an IOException and SAVED
       		// has been persisted.
       		updateStatus(PlaylistStatus.SAVED);
        	Intent broadcastIntent = new Intent();
        	broadcastIntent.setAction(ACTION_PLAYLIST_SAVED );
        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        	broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}

	/**
	 * Keeps the field and the persisted value in step; commit() writes synchronously, unlike
	 * apply(), so readStatus elsewhere sees the new value before the worker moves on.
	 */
	private void updateStatus(PlaylistStatus saveStatus) {
		status = saveStatus;
		
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
        	SharedPreferences.Editor prefsEdit = prefs.edit();
        	if(prefsEdit != null) {
        		prefsEdit.putString(PREF_STATUS, saveStatus.name());
        		prefsEdit.commit();
        	}
        }
	}
	
	/**
	 * Broadcast an error message with information about the playlist status.
	 * @param filename optionally, the file the playlist is associated with.
	 * @param playlistId optionally, the id of the playlist.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Radio93249_PlaylistManager.ACTION_ERROR );
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status comes from the field, so every caller persists the error status with
    	// updateStatus before calling this.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	if(playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(broadcastIntent);   	
	}

	/**
	 * Returns a reference to the currently loaded playlist, if any.
	 * @return null if no playlist has been loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Indicates if a playlist is being expanded.
	 * @return true if a playlist is being expanded, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper system) {
		// Reads the persisted value rather than the field, so it works from any component holding
		// a context.
		return readStatus(system) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if an operation is in progress which is loading or expanding a playlist.
	 * @return true if a playlist operation is taking place, false otherwise.
	 */
	static boolean isLoading(ContextWrapper system) {
		PlaylistStatus status = readStatus(system);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if an operation is in progress which is expanding or saving a playlist.
	 * @return true if a playlist operation is taking place, false otherwise.
	 */
	static boolean isSaving(ContextWrapper system) {
		// EXPANDING also counts as saving, because an expand with EXTRA_SAVE_AFTER_EXPANDING ends
		// by calling savePlaylist.
		PlaylistStatus status = readStatus(system);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any intent is handled, so the worker can use broadcastManager from
		// the first request.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Signal a loader still in progress to stop, unless the playlist is being saved.
		if(status != PlaylistStatus.SAVING) {
			// Cancelling sets the state field directly; the worker notices it through
			// loader.isCancelled() once load returns.
			if(loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = LoaderState.CANCELLED;
    	}

		// Signal an expander still in progress to stop.
		if(expander != null) {
			if(expander.isRunning() || expander.isPending())
				expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread for each queued intent in order; actions other than LOAD, EXPAND
	 * and SAVE, including ACTION_CANCEL once super.onStartCommand queues it, do nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
    	Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted first so isLoading reports true while the file is read.
            	updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 24 × 3,600,000 = 86,400,000 ms, one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)24*(long)(60*60*1000));
            	if(filename == null || "".equals(filename)) {
            		updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                	return;
            	}
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancel signals overrides the load result, and currentPlaylist
                // keeps its previous value.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                	return;
            	}
                if(playlist == null) {
                    Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED );
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                if(playlist != null) {
                    Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(ACTION_PLAYLIST_LOADED );
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// currentPlaylist changes only on a successful load, so a stale or failed load
                	// leaves the previous playlist for later expand and save requests.
                	currentPlaylist = playlist;
                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	updateStatus(PlaylistStatus.EXPANDING);
            	// Expansion starts from whatever load or setCurrentPlaylist last stored.
            	playlist = currentPlaylist;
            	if(playlist != null) {
    	            String id = playlist.id;
    	            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	            int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	            String filename = intent.getStringExtra(EXTRA_FILENAME); 
    	            // Example: a null filename passes the empty-string test, so with the flag true
    	            // a save is attempted and savePlaylist reports ERROR_SAVING; an empty filename
    	            // turns saving off.
    	            boolean save = "".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		// Checked before any resource is read, so a cancel that has already arrived
            		// skips the expansion entirely.
            		if(cancelled) {
                		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
            		}
            		else
    	            if(playlist != null) {
    	            	Resources resources = this.getResources(); 
    	    			if(resources != null) {
							// Stored in the field before expand runs so a cancel can reach it; the
							// constructor takes only id and name, so the other metadata is copied
							// across below.
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if(expander != null) {
        	    				String[] files = resources.getStringArray(filesResId);
        	    				String[] titles = resources.getStringArray(titlesResId);
        	    				String[] descriptions = resources.getStringArray(descResId);
        	    				String[] types = resources.getStringArray(typesResId); 
        	            		expander.description = playlist.description;
        	            		expander.author = playlist.author;
        	            		expander.copyright = playlist.copyright;
        	            		expander.category = playlist.category;
        	    	            // The arrays are passed in the order files, titles, descriptions,
        	    	            // types; build() yields the new Playlist that replaces the source
        	    	            // below.
        	    	            playlist = expander.expand(files, titles, descriptions, types).build();
							}
							else playlist = null;
    	    			}
    	    			else playlist = null;
    	            }
                    
                    // A cancel during expansion discards the result: no EXPANDED broadcast, no
                    // save, and currentPlaylist stays as it was.
                    if(expander != null && expander.isCancelled()) {
                		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                		return;
                    }
	                    
                    if(playlist != null) {
                		updateStatus(PlaylistStatus.EXPANDED);
                		// Called before currentPlaylist is swapped; AudioService receives the
                		// newly expanded playlist.
                		AudioService.onPlaylistExpanded(playlist);
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                        	broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED );
                        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	currentPlaylist = playlist;
                        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // Saving follows the EXPANDED broadcast, so the persisted status goes
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if(save)
                       		savePlaylist(playlist, filename);
                    }
                    else {
                		// Reached when getResources() returned null or build() produced no
                		// playlist.
                		updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
            	}
            	else {
            		// No playlist has been loaded or set, so there is nothing to expand and no id
            		// to report.
            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist checks the playlist and filename, so a null currentPlaylist ends as
            	// ERROR_SAVING with an error broadcast.
            	updateStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
       			savePlaylist(playlist, filename);
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as each start request arrives, before it is queued, so a cancel
    	// reaches the loader or expander the worker is using now instead of waiting behind it.
    	if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
				if(loader != null)
					loader.state = LoaderState.CANCELLED;
				if(expander != null)
    				expander.cancel();
    			stopSelf();
            }
    	}
		return super.onStartCommand(intent, flags, startId);
	}

}
