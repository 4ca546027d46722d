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
 * IntentService that loads, expands and saves playlists one intent at a time on a worker thread,
 * reporting each outcome through local broadcasts and persisting its status to shared preferences.
 */
public class Radio93291_PlaylistManager extends IntentService {
	// Intent actions for external callers
	private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93291.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcasts from this service for when an event occurs
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Prefix used by all intent extras
	private static final String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.";

	// Name of the status sent with error and not-loaded broadcasts
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	// Intent extras for passing data to callers
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// Intent extras used when expanding a playlist 
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static Playlist currentPlaylist;

	/**
	 * Held per service instance; the persisted copy written by setStatus() is what other
	 * components read through readStatus().
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader storer;
	private volatile PlaylistExpander expander;
	/**
	 * Set on the main thread by onStartCommand() and read on the worker thread, hence volatile;
	 * once set it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Radio93291_PlaylistManager() {
		super("Radio93291_PlaylistManager");
	}

	@Override
	public void onCreate() {
		// Must always call superclass's onCreate()
		super.onCreate();
		
		// Get reference to the broadcast manager we can use locally to send broadcasts 
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	
    /**
     * Clean up before destroying the object
     */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not left half written; only loads
		// and expansions are cancelled here.
		if (status != PlaylistStatus.SAVING && storer != null &&
			(storer.isLoading() || storer.isSaving())) {
			storer.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		// Must always call superclass's onDestroy()		
		super.onDestroy();
	}

    /**
     * Handle the request based on the action that is passed
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Get the filename and maximum age of the playlist (in millisecs)
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Maximum age defaults to 1440 mins (1 day)
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
				
				// Do not try and load the file if the filename wasn't specified
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Broadcast the result unless loading was cancelled
					if (!cancelled && (storer == null || !storer.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent resultIntent = new Intent();
						        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);	
						        // The static playlist is only replaced when a load succeeded and
						        // was not cancelled.
						        currentPlaylist = playlist;
						        resultIntent.putExtra(EXTRA_FILENAME, filename);
						        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						        broadcastManager.sendBroadcast(resultIntent);
							}
						} else {
							final Intent resultIntent = new Intent();
					        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);	
					        // The status tells the receiver why nothing was loaded, e.g. STALE or
					        // NOT_FOUND as set in loadPlaylist().
					        resultIntent.putExtra(EXTRA_STATUS, status.name());
					        resultIntent.putExtra(EXTRA_FILENAME, filename);
					        broadcastManager.sendBroadcast(resultIntent);								
						}						
					} else {
						// A cancelled load is reported as an error broadcast carrying
						// CANCELLED_LOADING instead of a not-loaded broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// The filename wasn't specified 
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
					
			} else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;				
				if (playlist != null) {
					// Kept so that error broadcasts name the playlist that was being expanded even
					// when no expanded playlist is built.
					final String originalPlaylistId = playlist.id;
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename yields null here, so saveAfterExpanding can be true;
					// savePlaylist() then rejects the null name and broadcasts a save error.
					final boolean saveAfterExpanding = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					final Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						expandedPlaylist = null;
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {								
						final Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// Each id defaults to 0 when the extra is absent; getStringArray()
								// throws Resources.NotFoundException for an id that does not
								// exist.
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								
								// Add the extra core fields to the new expanded playlist
								expander.baseUrl = playlist.baseUrl;
								expander.listName = playlist.listName;
								expander.category = playlist.category;
								expander.quality = playlist.quality;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();					
							} else {
								// There was an error creating the playlist expander
								expandedPlaylist = null;
							}
						} else {
							// There was an error retrieving the resources
							expandedPlaylist = null;
						}						
					} else {
						// There was no current playlist to expand
						expandedPlaylist = null;
					}					
					// Broadcast result unless we are cancelled or the playlist is null
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Replace the playlist that is in the audio service
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent resultIntent = new Intent();
					        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = expandedPlaylist;
					        resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					        broadcastManager.sendBroadcast(resultIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					// There is no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);				
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the intent is queued, which lets a cancel reach work already running on the
		// worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storer != null) {
				storer.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service also triggers onDestroy(), which cancels any active loader or
			// expander.
			stopSelf();
		}
		// The cancel intent is still queued and later reaches onHandleIntent(), where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
		
	/**
	 * Attempt to load the playlist from the specified file.
	 * If the playlist is found, we check if it is too old for
	 * use and return null if it is.
	 * 
	 * @param filename The name of the file containing the playlist
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Initialise the playlist to null
		Playlist playlist = null;
		storer = new PlaylistLoader();
		if (storer != null) {
			try {
				// Get the current date
				final long date = System.currentTimeMillis();
				
				// Read the data from the specified file
				storer.load(this, filename);

				// The loader can be cancelled from another thread while load() runs, so its state
				// is checked before any data is used.
				if (!storer.isCancelled() && !storer.hasFailed()) {
					// Get the age of the playlist in milliseconds
					long age = date - storer.timestamp;								
					// If the playlist is too old, allow the caller to decide what to do
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = storer.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// A fresh playlist is handed to the audio service here, before the caller
						// decides whether to broadcast it.
						AudioService.onPlaylistLoaded(playlist);
					}									
				} else if (storer.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException fnfe) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}	
			// Writes the status set by the catch block to preferences; assigning the field alone
			// does not persist it.
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Saves the playlist and broadcasts SAVED. A null playlist, a null or empty filename, or an
	 * IOException leads to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Check that we have a playlist and a filename
		if (playlist != null && filename != null && !filename.equals("")) {
			setStatus(PlaylistStatus.SAVING);
			// Create a loader to store the playlist
			storer = new PlaylistLoader(playlist);
			if (storer == null) {
				return;
			}
			try {
				storer.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
		        intent.setAction(BROADCAST_PLAYLIST_SAVED);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(intent);
		        return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast that we were not able to save
		broadcastError(filename, null);
	}
	
	private static final String PREFS_NAME = "com.pridetia.britishradio.Radio93291.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * commit() writes synchronously so that readStatus() from other components sees the new value
	 * at once; it runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();			
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf() throws if the stored name is
	 * not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Retrieve the last stored status if it is in the settings
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			String PREF_STATUS_DEFAULT = PlaylistStatus.UNKNOWN.name();
			String statusName = settings.getString(PREF_STATUS, PREF_STATUS_DEFAULT);
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
		
	private void broadcastError(String filename, String playlistId) {
		// Broadcast that we were not able to load or save the playlist data
		final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum name, and receivers turn it back with
        // PlaylistStatus.valueOf().
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * Gets the prefix used in all intents generated from this class.
	 * 
	 * @return The string prepended to all of this classes intents.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	/**
	 * Gets the most recently loaded or expanded playlist.
	 * 
	 * @return An instance of the of the <c>Playlist</c> class or
	 * <c>null</c> if no playlist is loaded in memory.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the most recently loaded or expanded playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}
	
	
	/**
	 * Create an intent that can be used to load in a new playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93291_PlaylistManager.class);
        intent.putExtra(Radio93291_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of zero disables the staleness check, so a playlist loaded through this
        // intent is never rejected as stale.
        intent.putExtra(Radio93291_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}


}
