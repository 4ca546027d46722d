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
 * Responsible for loading, expanding, and saving the current playlist.
 *
 */
public class Radio93431_PlaylistManager extends IntentService {
	
	/**
	 * Prefix of the actions this service handles; the extras use a different prefix, so the two
	 * must not be assumed equal when building keys.
	 */
	private static String ACTIONS_PREFIX = "com.pridetia.britishradio.Radio93431.PlaylistManager.";

	/**
	 * The prefix of the extra keys used by the intents this service receives and broadcasts.
	 */
	private static final String EXTRAS_PREFIX = "com.pridetia.britishradio.PlaylistManager.";

	/**
	 * The action of the intent used to start the service loading the current playlist.
	 */
	public static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
	
	/**
	 * The action of the intent used to start the service expanding the current playlist.
	 */
	public static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
	
	/**
	 * The action of the intent used to start the service saving the current playlist.
	 */
	public static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
	
	/**
	 * The action of the intent that cancels any running {@link #ACTION_LOAD},
	 * {@link #ACTION_EXPAND}, or {@link #ACTION_SAVE} action and stops the service.
	 */
	public static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";
	
	/**
	 * The extra key for the {@link #ACTION_LOAD} intent holding the maximum age in
	 * milliseconds of a saved file that is still acceptable.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * The extra key for the {@link #ACTION_LOAD}, {@link #ACTION_EXPAND}, and
	 * {@link #ACTION_SAVE} intents holding the name of the playlist file.
	 */
	public static final String EXTRA_FILENAME = EXTRAS_PREFIX + "extra.FILENAME";
	
	/**
	 * The extra key for the {@link #ACTION_EXPAND} intent holding the ID of the array
	 * resource with the files to expand.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "extra.FILES_RES_ID";
	
	/**
	 * The extra key for the {@link #ACTION_EXPAND} intent holding the ID of the array
	 * resource with the titles of the files to expand.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "extra.TITLES_RES_ID";
	
	/**
	 * The extra key for the {@link #ACTION_EXPAND} intent holding the ID of the array
	 * resource with the descriptions of the files to expand.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * The extra key for the {@link #ACTION_EXPAND} intent holding the ID of the array
	 * resource with the track types of the files to expand.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * The extra key for the {@link #ACTION_EXPAND} intent to indicate that expanding
	 * is to be followed by a save operation (see {@link #ACTION_SAVE}).
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The action prefix for the broadcast intents that will be broadcast to indicate the status of this service.
	 */
	public static final String BROADCASTS_PREFIX = "com.pridetia.britishradio.Radio93431.PlaylistManager.broadcast.";
	
	/**
	 * The action for the broadcast {@link Intent} sent when this service has successfully completed loading the current playlist.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCASTS_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * The action for the broadcast {@link Intent} sent when this service was not able to load the current playlist.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTS_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/**
	 * The action for the broadcast {@link Intent} sent when this service has successfully completed expanding the current playlist.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCASTS_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * The action for the broadcast {@link Intent} sent when this service has successfully completed saving the current playlist.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCASTS_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * The action for the broadcast {@link Intent} sent when an operation of this service failed or was cancelled.
	 */
	public static final String BROADCAST_ERROR = BROADCASTS_PREFIX + "ERROR";
	
	/**
	 * The extra key for the broadcast {@link Intent}s.
	 */
	public static final String BROADCAST_EXTRA_STATUS = EXTRAS_PREFIX + "extra.STATUS";
	
	/**
	 * The extra key for the broadcast {@link Intent}s.
	 */
	public static final String BROADCAST_EXTRA_FILENAME = EXTRAS_PREFIX + "extra.FILENAME";
	
	/**
	 * The extra key for the broadcast {@link Intent}s.
	 */
	public static final String BROADCAST_EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * The name of the preferences file this class uses.
	 */
	private static final String PREFERENCES_FILE_NAME = "com.pridetia.britishradio.Radio93431.PlaylistManager";
	
	/**
	 * The name of the preferences key for the current operation.
	 */
	private static final String PREFERENCES_KEY_STATUS = "STATUS";
	
	/**
	 * The default maximum age of a loaded file. The current value is one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // in milliseconds
	
	/**
	 * The playlist loaded or expanded by this service.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Broadcasts status information back to this application about loading operations.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * The object most recently used to load or save the current playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Handles the job of expanding the current playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set to true if the service should cancel loading, expanding, or saving.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The most recent status of this service.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Indicates the most recently stored status of this service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing has been stored yet, so callers never see null.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCES_KEY_STATUS)) {
				String statusName = preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// A stored name that no longer matches a PlaylistStatus constant makes valueOf
				// throw IllegalArgumentException, so renaming a constant breaks previously stored
				// preferences.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	/**
	 * Creates an intent that starts this service loading the specified file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component means only this service receives the intent, whatever the action
		// string.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93431_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero accepts a saved file of any age, unlike the one-day default used
		// when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * @return The prefix of the actions handled by this service.
	 */
	public static String getActionPrefix() {
		return ACTIONS_PREFIX;
	}
	 
	/**
	 * Stores the status of this service in memory and in the preferences file.
	 */
	private void setStatus(PlaylistStatus status) {
		// The in-memory copy feeds broadcasts from this instance; the preferences copy lets other
		// components ask for the status through getStatus() without a live service.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_KEY_STATUS, status.name());
				// commit() writes synchronously, so a status read right after this call already
				// sees the new value; this runs on the worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts the current status as an error.
	 * @param filename the name of the file previously being loaded
	 * @param playlistId the ID of the current playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was last set, so callers must call setStatus() with the error
		// status before this.
		broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * 
	 * @return The current playlist held in memory for access by e.g., the {@link AudioService}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * 
	 * @param context
	 * @return True if this service is currently expanding the current playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * 
	 * @param context
	 * @return True if this service is currently loading or expanding the current playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * 
	 * @param context
	 * @return True if this service is currently saving or expanding the current playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Sets the current playlist held in memory.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Radio93431_PlaylistManager() {
		super("Radio93431_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread while onHandleIntent() may be busy on the worker thread, which is
	 * why cancellation flips volatile fields instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request is handled here, before it is queued for onHandleIntent().
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	            if (loader != null) {
	                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null) {
	            	expander.cancel();
	            }
	            // The cancel intent is still passed to super below and queued, but
	            // onHandleIntent() does nothing for it.
	            stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any running loading or expanding, but not saving.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Loads, expands, or saves the current playlist depending on the intent's action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist newPlaylist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day are rejected as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// An empty or missing name fails at once, before any loader is created.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Try to load the specified file
				newPlaylist = loadPlaylist(filename, maxAgeMillis);
				
				// Any of the three cancellation signals turns the result into a CANCELLED_LOADING
				// error, even if a playlist was read.
				if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
					if (newPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast so receivers can fetch it
						// with getCurrentPlaylist().
						setCurrentPlaylist(newPlaylist);
		        		broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		        		broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, newPlaylist.id);
			            broadcaster.sendBroadcast(broadcast);
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, such as STALE or
						// NOT_FOUND as set by loadPlaylist().
						broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
						broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// If the current playlist hasn't been loaded yet, there's nothing to expand.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = currentPlaylist.id;
				
				// Get the IDs for the resources containing the files, titles, and descriptions to expand,
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean saveRequired;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving even if EXTRA_SAVE_AFTER_EXPANDING is set; a
				// null filename keeps the flag and savePlaylist() then reports ERROR_SAVING.
				if ("".equals(filename)) {
					filename = null;
					saveRequired = false;
				} else {
					saveRequired = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				Resources res = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					res = getResources();
					if (res != null) {
						// Assigned to the field so onStartCommand() and onDestroy() can cancel it
						// while it runs.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
				            // Copies the playlist metadata so the expanded playlist keeps the
				            // current description, category, source and icon.
				            expander.description = currentPlaylist.description;
				            expander.category = currentPlaylist.category;
				            expander.source = currentPlaylist.source;
				            expander.icon = currentPlaylist.icon;
				            newPlaylist = expander
				            		.expand(files, titles, descriptions, trackTypes)
		                            .build();
						}
					}
				}
				
				// Cancellation wins over a non-null result, so a cancelled expansion never
				// replaces the current playlist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(newPlaylist);
		        		broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, newPlaylist.id);
			            broadcaster.sendBroadcast(broadcast);
					}
					if (saveRequired) {
				    	savePlaylist(newPlaylist, filename);
				    }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// A null current playlist or a missing filename is reported by savePlaylist() as
		    	// ERROR_SAVING.
		    	savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Loads a saved playlist into memory.
	 * @param filename The name of the saved playlist file to load.
	 * @param maxAgeMillis The maximum age in milliseconds of an acceptable saved file;
	 *                     zero or less accepts a file of any age.
	 * @return The loaded playlist, or null if it could not be loaded or was too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
	            final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					// Measured from a time taken before opening, so slow opening does not age the
					// file.
					final long playlistAge = now - loader.timestamp;
					// A timestamp in the future gives a negative age and counts as stale, unless
					// any age is accepted.
					if ((maxAgeMillis <= 0L) || ((playlistAge >= 0L) && (playlistAge <= maxAgeMillis))) {
						newPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must stay ahead of the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		return newPlaylist;
	}
	
	/**
	 * Saves the playlist and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty filename,
	 * or an IOException all end in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
			    	final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
			        broadcaster.sendBroadcast(broadcast);
			        
					// Returning here skips the shared error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
