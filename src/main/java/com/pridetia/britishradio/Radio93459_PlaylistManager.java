package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Radio93459_PlaylistManager extends IntentService {
	
	/**
	 * Shared-preferences file name is this prefix minus its trailing dot; updateStatus and
	 * readStatus both derive it the same way, so the two must stay in step.
	 */
	static final String PREFS_KEY_PREFIX = "com.pridetia.britishradio.Radio93459.PlaylistManager.";
	static final String CACHE_STATUS = "STATUS";
	
	static final String ACTION_LOAD = "com.pridetia.britishradio.Radio93459.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.pridetia.britishradio.Radio93459.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.pridetia.britishradio.Radio93459.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.pridetia.britishradio.Radio93459.PlaylistManager.action.CANCEL";
	
	static final String ACTION_PLAYLIST_LOADED = "com.pridetia.britishradio.Radio93459.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.pridetia.britishradio.Radio93459.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.pridetia.britishradio.Radio93459.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.pridetia.britishradio.Radio93459.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// --------------
	// STATIC METHODS (to create Intents for use with startService)
	
	// Create an intent to load a playlist.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93459_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so a playlist from this
		// intent is accepted however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Prefix of the keys used by this service.
	public static String getPrefsKeyPrefix() {
		return PREFS_KEY_PREFIX;
	}
	
	// Static interface for instance methods to change playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// --------------
	// INSTANCE METHODS
	
	public Radio93459_PlaylistManager() {
		super("Radio93459_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Destroy any objects which need destroying.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (loader.isRunning() || loader.isPending())) {
			// A save in progress is left to finish so the file is not abandoned half written; only
			// loading or waiting loaders are cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null)
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				final long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeSecs);
					// Cancellation is checked before the result, so a playlist returned after a
					// cancel is dropped and only an error is broadcast.
					if ((cancelled) || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						// If it was cancelled, need to broadcast error status
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						// NOW: Broadcast Intent to success to any listening Activities or Services: Playlist was successfully loaded. (got Playlist filename)
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static current playlist is replaced before the broadcast is
							// sent, so listeners reading getCurrentPlaylist see the new one.
							setCurrentPlaylist(newPlaylist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

					} else { 
						// NOW: Broadcast Intent to failure to any listening Activities or Services. (got Playlist filename)
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set inside loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING) so listeners can tell why loading failed.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} 
				} else { // Got bad filename
					updateStatus(PlaylistStatus.ERROR_LOADING);
					// NOW: Broadcast Intent to failure to any listening Activities or Services. (got Playlist filename)						
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Get the previously loaded Playlist.
				final Playlist loadedPlaylist = getCurrentPlaylist();
				if (loadedPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Create a new Playlist based on the loaded Resources (expandedPlaylist)
					final String playlistId = loadedPlaylist.id;
					final Playlist expandedPlaylist;
					// Missing resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for id 0, ending this intent without a
					// broadcast.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then rejects it and
					// broadcasts an error.
					final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						expandedPlaylist = null;
					} else if (loadedPlaylist != null) {
						// Retrieve the Resources so that the Playlist can be expanded.
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								final String[] filesRes = res.getStringArray(filesResId);
								final String[] titlesRes = res.getStringArray(titlesResId);
								final String[] descriptionsRes = res.getStringArray(descriptionsResId);
								final String[] trackTypesRes = res.getStringArray(trackTypesResId);
								expander.description = loadedPlaylist.description;
								expander.country = loadedPlaylist.country;
								expander.genre = loadedPlaylist.genre;
								expander.homepage = loadedPlaylist.homepage;
								
								expandedPlaylist = expander
										.expand(filesRes, titlesRes, descriptionsRes, trackTypesRes)
										.build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}

					// A cancel that arrives during expand is seen here even though the result was
					// already built, and it wins over success.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel was already reported above.
					} else if ((expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// If it was cancelled, need to broadcast error status
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// Expansion succeeded. Pass the expanded playlist to AudioService.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// NOW: Broadcast Intent to success to any listening Activities or Services: Radio Playlist fully expanded.
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// If required, also save the playlist
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so listeners may hear of
							// expansion before the save finishes or fails.
							savePlaylist(expandedPlaylist, filename);
						}
					} else { 
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						// Expansion failed: broadcast error status
						broadcastError(null, playlistId);
					} 
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist toSave = getCurrentPlaylist();
				// Saves whatever getCurrentPlaylist holds; if nothing was loaded, savePlaylist
				// broadcasts an error.
				savePlaylist(toSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
			
		}
	}

	
	// Attempt playlist load
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long currentTime = System.currentTimeMillis();
							
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					loadedPlaylist = null;
					if (loader.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long loadedTime = loader.timestamp;
					// With a positive max age, a timestamp in the future also counts as stale.
					// Example: max age 86400000 and a file written 90000000 ms ago gives STALE.
					if ((maxAge > 0) && (((currentTime - loadedTime) < 0)
							|| ((currentTime - loadedTime) > maxAge))) {
						loadedPlaylist = null;
						updateStatus(PlaylistStatus.STALE);
					} else {
						// FRESH is written only after a successful load that passes the age check.
						loadedPlaylist = loader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// Also pass the loaded playlist to AudioService.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch (java.io.FileNotFoundException e) {
				// Playlist file not found
				loadedPlaylist = null;
				// A missing file is reported as NOT_FOUND, distinct from other IO failures
				// reported as ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (java.io.IOException e) {
				e.printStackTrace();
				loadedPlaylist = null;
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// saved starts null, so the first check always passes; saved marks whether loader.save
		// returned without throwing.
		Playlist saved = null;
		if ((saved == null) 
		&& (playlistToSave != null) 
		&& (filename != null)
		&& !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy acts on this saving
			// loader.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					// Save the playlist to the file
					loader.save(this, filename);
					saved = playlistToSave;
					updateStatus(PlaylistStatus.SAVED);
					// NOW!: Broadcast Intent to success to any listening Activities or Services.
					
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					saved = null;
					e.printStackTrace();
				}
			}
		}
		// Reached for null playlist, null or empty filename and IOException alike; each gives
		// ERROR_SAVING plus an ERROR broadcast.
		if (saved == null) {
			// NOW: Broadcast Intent to failure to any listening Activities or Services.
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// Update the globally accessible playlist status.
	private void updateStatus(PlaylistStatus newStatus) {
		// The in-memory status is set first because broadcastError reads this field, not the
		// stored copy.
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_KEY_PREFIX.substring(0, PREFS_KEY_PREFIX.length()-1), MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(CACHE_STATUS, newStatus.name());
				// commit writes synchronously, so other components reading the status right after
				// see the new value.
				sharedPrefsEditor.commit();
			}
		}
	}
	
	// Broadcast the 'ERROR' action to any listeners, e.g. to say the playlist can't be loaded
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// status is never null here since it starts as UNKNOWN and updateStatus is the only
		// writer.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	// Return the last saved playlist.
	static Playlist getCurrentPlaylist() {
		return Radio93459_PlaylistManager.currentPlaylist;
	}
	
	// Retrieve the playlist status from SharedPrefs
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_KEY_PREFIX.substring(0, PREFS_KEY_PREFIX.length()-1), MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(CACHE_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name is not a current
				// PlaylistStatus constant, for instance after a constant is renamed.
				playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString(CACHE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	// Return true if the playlist is being saved or expanded.
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		// Reads the stored status, so the answer reflects the last value committed by any instance
		// of this service.
		return (playlistStatus != null) && (
					(playlistStatus == PlaylistStatus.SAVING) ||
					(playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	// Return true if the playlist is being expanded.
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus != null) && (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	// Return true if the playlist is being loaded or expanded.
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus != null) && (
					(playlistStatus == PlaylistStatus.LOADING) ||
					(playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the calling thread, because onHandleIntent runs queued intents
		// one at a time and would only see it after the current work ends.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			// Tell the current loader and expander to stop processing.
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Cancel current processing
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives the service instance and is shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

}
