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

/**
 * IntentService that loads, expands and saves a single playlist on its worker thread. It reports
 * each outcome through a local broadcast and records the current PlaylistStatus in
 * SharedPreferences, so other components can read it without binding.
 */
public class Radio93450_PlaylistManager extends IntentService  {

	/**
	 * Action strings (intents)
	 */
	private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93450.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Name of the SharedPreferences file holding the status
	 */
	private static final String PREFS_NAME = "com.pridetia.britishradio.Radio93450.PlaylistManager";

	/**
	 * Extras (intents)
	 */
	private static final String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast actions
	 */
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	/**
	 * Current status of the playlist object 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Broadcaster for reporting back to the main activity
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Playlist being loaded or saved
	 */
	private volatile Playlist.PlaylistLoader storage;
	
	/**
	 * Playlist being expanded
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Playlist object after loading and/or expanding, cached so that other
	 * components can get at it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Flag to let us know the user wants to cancel all
	 */
	private volatile boolean cancelled;
	
	/**
	 * Default constructor
	 */
	public Radio93450_PlaylistManager() {
		// The name labels the worker thread that runs onHandleIntent.
		super("Radio93450_PlaylistManager");
	}

	/**
	 * Called when the service is first created
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast below goes through
		// this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is being destroyed
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so a half-written file is not abandoned. Only
		// loading or preparing is cancelled on teardown.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isLoading() || storage.isPending())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is stopped only while it is still preparing or expanding. A finished
		// expander is left untouched.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called by the OS when the service is started.
	 * We pick up commands from the intent to cancel loading/expanding.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
						
        if (intent != null) {
    		// Cancel is caught here on the calling thread rather than in onHandleIntent. Queued
    		// work runs one intent at a time, so a cancel queued behind a long load or expand
    		// would only arrive after it had finished.
    		if (ACTION_CANCEL.equals(intent.getAction())) {
    			// This flag is never reset. Any later load or expand handled by this same service
    			// instance is also treated as cancelled.
    			cancelled = true;
        		if (storage != null) {
        			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
    			// Ends the service once the current work returns. onDestroy then cancels anything
    			// still running.
    			stopSelf();
    		}
        }
            
		// The cancel intent is still passed on, so it also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Helper to set the playlist loaded status and save it to SharedPreferences
	 * @param theStatus
	 */
	private void setStatus(PlaylistStatus theStatus) {
		// The in-memory copy is what broadcastError and the not-loaded broadcast report. The prefs
		// copy is for other components.
		status = theStatus;
		// save to prefs so that other components can check
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", theStatus.name());
				// commit() writes synchronously, so a status read straight afterwards by another
				// component already sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Read the loading/expanding status from the SharedPreferences value
	 * It's static so other components can access it

	 * @param contextWrapper
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has ever been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws if the stored string is not an exact PlaylistStatus name, for
				// example after an enum constant is renamed.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;	
	}

	/*package*/ static Intent loadIntent(Context context, String filename) {
		// Builds a load intent with age checking turned off.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93450_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) (0));
		return intent;
	}

	/**
	 * Load a playlist file from internal storage
	 *
	 * @return Playlist or null if it couldn't be loaded, was stale or was cancelled
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist theLoadedPlaylist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The clock is read before loading, so the time taken by the load does not add to
				// the computed age.
				long now = System.currentTimeMillis();
				// Load the playlist from the file into a PlaylistLoader object
				storage.load(this, filename);
				// If the loading wasn't cancelled...
				if (!(storage.isCancelled() || storage.hasFailed())) {
					// If maxAgeInMillisecs>0 then it's used to check if the playlist is fresh
					long ageInMillis = now - storage.timestamp;
					// A max age of 0 or below skips the freshness check. Example: with a limit of
					// 86,400,000 ms and a timestamp 90,000,000 ms old, the playlist is reported as
					// STALE.
					if (maxAgeMillis > 0) {
						// If the stored playlist is older than maxAgeInMillisecs
						// or somehow it's in the future then don't restore it!
						if (ageInMillis < 0 || ageInMillis > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					// Prepare the loaded playlist as a Playlist object
					theLoadedPlaylist = storage.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// hand it to the AudioService straight away
					AudioService.onPlaylistLoaded(theLoadedPlaylist);
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is told apart from other I/O errors, so callers can treat it as
				// "nothing saved yet".
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return theLoadedPlaylist;
	}

	/**
	 * Get the cached playlist
	 * @return the loaded and/or expanded playlist, or null if there is none
	 */
	/*package*/ static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Static helper method to determine if the status is EXPANDING
	 * @return true if EXPANDING, false otherwise
	 */
	/*package*/ static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Static helper method to determine if the status is LOADING or EXPANDING
	 * @return true if LOADING or EXPANDING, false otherwise
	 */
	/*package*/ static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Static helper method to determine if the status is SAVING or EXPANDING
	 * @return true if SAVING  or EXPANDING, false otherwise
	 */
	/*package*/ static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Get the action string prefix for broadcasts/intents etc.
	 * This is a static method for use by other components
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Allows other components to set the cached loadedPlaylist object
	 */
	/*package*/ static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * This is actually where the work is done.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent. loadIntent always
				// sets 0, so intents built there skip the age check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // default maxAge is 1 day
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading, because the cancel may arrive from
					// onStartCommand while loadPlaylist runs.
					if (!cancelled && (storage == null || !storage.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The cache is only replaced on a successful, uncancelled load.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason for the failure, such as STALE, NOT_FOUND or
							// ERROR_LOADING, as set by loadPlaylist.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on whatever was cached by an earlier load or by
				// setLoadedPlaylist.
				final Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;

				Playlist expandedPlaylist = null;

				// 0 is not a valid resource id. An intent without these extras makes
				// getStringArray throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a non-empty name. A null filename still passes
				// this test and is rejected later in savePlaylist.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Set all relevant fields in the expander to make audioitems
							expander.source = playlist.source;
							expander.category = playlist.category;
							expander.artwork = playlist.artwork;
							expander.language = playlist.language;
							expandedPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// If cancelled we don't want to do the save or anything else
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Later saves and getLoadedPlaylist callers see the expanded playlist
							// from this point on.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (save) {
							// Runs on the same worker thread, so the status goes EXPANDED and then
							// SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is cached, which may be null. savePlaylist reports that
				// case as ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}		
	}
	
	/**
	 * Saves the given playlist to the given file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing storage here means a cancel or onDestroy now sees a saving loader rather
			// than the earlier loading one.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		return;
	}

	/**
	 * Every error goes out under one action. Receivers tell the cases apart by EXTRA_STATUS, which
	 * is read from the current status, so setStatus must be called first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
