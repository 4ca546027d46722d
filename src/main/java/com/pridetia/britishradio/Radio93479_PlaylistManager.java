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
 * A service that handles loading, expanding and saving a play list in the background.
 * If the play list needs to be expanded, it creates an instance of
 * Playlist.PlaylistExpander to do the work.
 */
public class Radio93479_PlaylistManager extends IntentService {
	/**
	 * Mirrors the value written to shared preferences by setStatus; the static queries read the
	 * stored copy instead, so they work without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	/**
	 * Static so that activities and this service share one in-memory play list; it is replaced
	 * only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	/** The action that loads a play list from a local file. Arguments are:
	 *    EXTRA_FILENAME - the local file to use as the play list source
	 *    EXTRA_MAX_AGE_MILLISECS - the maximum age of a local play list before it goes stale (optional)
	 */
	private static final String ACTION_LOAD = "com.pridetia.britishradio.Radio93479.PlaylistManager.action.LOAD";

	/** The action that expands the in-memory play list using string array resources.
	 *  Arguments are:
	 *    EXTRA_FILES_RES_ID - the resource id of a string array of files
	 *    EXTRA_TITLES_RES_ID - the resource id of a string array of titles
	 *    EXTRA_DESCRIPTIONS_RES_ID - the resource id of a string array of descriptions
	 *    EXTRA_TRACK_TYPES_RES_ID - the resource id of a string array of track types
	 *    EXTRA_FILENAME - the local file to save the expanded play list
	 *    EXTRA_SAVE_AFTER_EXPANDING - whether to save the expanded play list to a local file
	 */
	private static final String ACTION_EXPAND = "com.pridetia.britishradio.Radio93479.PlaylistManager.action.EXPAND";

	/** The action that saves a play list to a local file. Arguments are:
	 *    EXTRA_FILENAME - the local file to use as the play list destination
	 */
	private static final String ACTION_SAVE = "com.pridetia.britishradio.Radio93479.PlaylistManager.action.SAVE";

	/** The action that cancels a play list load or expansion. */
	private static final String ACTION_CANCEL = "com.pridetia.britishradio.Radio93479.PlaylistManager.action.CANCEL";

	/**
	 *  An extra that contains the filename of the local file to use as the play list source
	 *  or destination.
	 */
	private static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";

	/**
	 *  An extra that indicates the maximum age of a local play list before it is deemed stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 *  An extra that indicates whether to save the expanded play list to a local file.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 *  An extra that contains a resource id of a string array that defines the files
	 *  used to expand the play list.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";

	/**
	 *  An extra that contains a resource id of a string array that defines the titles
	 *  used to expand the play list.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 *  An extra that contains a resource id of a string array that defines the descriptions
	 *  used to expand the play list.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 *  An extra that contains a resource id of a string array that defines the names
	 *  of the track types used to expand the play list.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 *  An extra that contains a status value used in broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

	/**
	 *  An extra that contains the id of an in-memory play list.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 *  Broadcast that signals the play list has been loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.pridetia.britishradio.Radio93479.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 *  Broadcast that signals the play list was not loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 *  Broadcast that signals the play list was expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pridetia.britishradio.Radio93479.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 *  Broadcast that signals the play list was saved to a local file.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.pridetia.britishradio.Radio93479.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 *  Broadcast that signals an error has occurred.
	 */
	private static final String BROADCAST_ERROR = "com.pridetia.britishradio.Radio93479.PlaylistManager.broadcast.ERROR";

	/**
	 * @return the current play list or null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current play list.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @return whether the service is currently expanding a play list.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it reflects the last status written even after the
		// service has been destroyed.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return whether the service is currently loading or expanding a play list.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * @return whether the service is currently saving or expanding a play list.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Creates a IntentService instance.
	 */
	public Radio93479_PlaylistManager() {
		super("Radio93479_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader created for saving is left running so that a write in progress is not abandoned
		// when the service stops.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) 
					&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// An expander is cancelled in every status.
		if ((playlistExpander != null) 
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here, on the main thread, because onHandleIntent runs queued
			// intents one at a time; a cancel placed in that queue would only be seen after the
			// current load or expansion had finished.
			if (ACTION_CANCEL.equals(action)) {
				// Checked by onHandleIntent after loading and before expanding, so a cancel that
				// arrives before the loader or expander exists still takes effect.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, including cancel, is still passed on and queued; onHandleIntent ignores
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist result = null;
				// With no extra, a local play list goes stale after 24 hours (86400000 ms); zero
				// or a negative value turns the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// Null and empty filenames are both rejected before any loader is created.
				if ((filename != null) && (!"".equals(filename))) {
					result = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A cancel is checked after the load returns, so a cancelled load never replaces
				// currentPlaylist even if reading succeeded.
				if (cancelled 
						|| ((playlistLoader != null) 
								&& playlistLoader.isCancelled()) 
								|| ((playlistExpander != null) 
										&& playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and that status
				// goes out with the broadcast so receivers can tell why it failed.
				if (result == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				if (result != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast is sent, so receivers that call getCurrentPlaylist
					// see the new play list.
					currentPlaylist = result;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// A local copy, so the static field can change during the expansion without
				// affecting this request.
				Playlist current = currentPlaylist;
				String playlistId= null;
				if (current != null) {
					playlistId= current.id;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					boolean save;
					String filename = null;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Only a cancel received before this point is seen here; a later one reaches
					// the expander through onStartCommand.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
							if (playlistExpander != null) {
								// A missing extra gives resource id 0, which getStringArray cannot
								// resolve, so all four extras are needed.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.creator = current.creator;
								expander.info = current.info;
								expander.annotation = current.annotation;
								expander.image = current.image;
								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the null result, so a cancelled expansion is
					// reported as CANCELLED_EXPANDING, not ERROR_EXPANDING.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (result == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(result);
					if (result != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast and before saving, so
						// receivers see the expanded list even if the save then fails.
						currentPlaylist = result;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (save) {
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist current = currentPlaylist;
				String filename = null;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist reports a null play list or a missing filename as ERROR_SAVING.
				savePlaylist(current, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/** @return the stored PlaylistStatus, or UNKNOWN if none was stored. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.pridetia.britishradio.Radio93479.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	// Load a play list from a local file.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new com.pridetia.britishradio.Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so the time spent reading the file does not
				// count toward the age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long ageMillis = currentTime - playlistLoader.timestamp;
				// A negative age means the file's timestamp is in the future, and it is treated as
				// stale too. For example, with maxAgeMillis 86400000 a file written 25 hours ago
				// (90000000 ms) is stale.
				if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	// Save the play list to a local file.
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving replaces the loader field, so a later cancel or onDestroy acts on this
			// writer.
			playlistLoader = new com.pridetia.britishradio.Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached by every path that did not return after a successful write: invalid arguments or
		// an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Update the current playlist status.
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences("com.pridetia.britishradio.Radio93479.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call made right after this sees the
				// new value.
				editor.commit();
			}
		}
	}

	// Broadcast a error message.
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status current at the time of the call, so callers must call setStatus before
		// this.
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
	 * @return the action prefix for these playlist actions.
	 */
	public static String getActionPrefix() {
		return "com.pridetia.britishradio.Radio93479.PlaylistManager.";
	}

	/**
	 * Creates an intent that loads the play list from the given file.
	 *
	 * @param context the caller context.
	 * @param filename the name of the file holding the play list.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93479_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the stale check, so a play list made with this intent loads whatever its
		// age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
