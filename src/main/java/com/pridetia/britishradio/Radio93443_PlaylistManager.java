/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent picks the work by action.
 * Loading goes through loadPlaylist and a PlaylistLoader, expanding builds a new Playlist from
 * string-array resources with a PlaylistExpander, and saving writes the static current playlist
 * through savePlaylist. Every status change goes through setStatus, which keeps the field and a
 * shared preference in step so the static helpers can read progress from any context. Cancel
 * requests are acted on in onStartCommand on the main thread, which marks the running loader or
 * expander cancelled.
 */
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

public class Radio93443_PlaylistManager extends IntentService {
	public static final String ACTION_BASE_PM = "com.pridetia.britishradio.Radio93443.PlaylistManager.";
	public static final String EXTRA_BASE_PM = "com.pridetia.britishradio.PlaylistManager.extra.";

	public static final String STATUS = EXTRA_BASE_PM + "STATUS";
	public static final String FILENAME = EXTRA_BASE_PM + "FILENAME";
	public static final String PLAYLIST_ID = EXTRA_BASE_PM + "PLAYLIST_ID";
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent changes it on the worker thread; broadcastError sends its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so it outlives a single service instance; set after a successful load or expand, and
	 * read by ACTION_EXPAND as the source and by ACTION_SAVE as the playlist to write.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The load or save in progress, kept here so onStartCommand and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a cancel arrives, later loads on this instance are reported
	 * as CANCELLED_LOADING, and later expansions with a current playlist as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	public static final String ACTION_LOAD = ACTION_BASE_PM + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE_PM + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE_PM + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE_PM + "action.CANCEL";
	public static final String MAX_AGE_MILLISECS = EXTRA_BASE_PM + "MAX_AGE_MILLISECS";
	public static final String FILES_RES_ID = EXTRA_BASE_PM + "FILES_RES_ID";
	public static final String TITLES_RES_ID = EXTRA_BASE_PM + "TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = EXTRA_BASE_PM + "DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = EXTRA_BASE_PM + "TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING = EXTRA_BASE_PM + "SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_BASE_PM = "com.pridetia.britishradio.Radio93443.PlaylistManager.broadcast.";
	public static final String ERROR = BROADCAST_BASE_PM + "ERROR";
	public static final String PLAYLIST_LOADED = BROADCAST_BASE_PM + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_BASE_PM + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = BROADCAST_BASE_PM + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = BROADCAST_BASE_PM + "PLAYLIST_SAVED";
	private static final String PREFERENCES_NAME = "com.pridetia.britishradio.Radio93443.PlaylistManager";
	private static final String STATUS_PREFERENCE = "STATUS";
	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Builds an explicit ACTION_LOAD intent for this service; loadPlaylist treats the zero max age
	 * as no age limit.
	 */
	static Intent createLoadIntent(final Context context, 
			final String filename) {
		final Intent loadIntent = new Intent(
				Radio93443_PlaylistManager.ACTION_LOAD, null, context,
				Radio93443_PlaylistManager.class);
		loadIntent.putExtra(Radio93443_PlaylistManager.FILENAME, filename);
		/*
		 * Ask for any age.
		 */
		loadIntent.putExtra(Radio93443_PlaylistManager.MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
	}

	public Radio93443_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Radio93443_PlaylistManager");
	}

	/**
	 * Returns a Playlist only when the load neither failed nor was cancelled and the file is fresh
	 * enough; otherwise returns null with the status saying why. A cancelled load leaves the
	 * status unchanged, normally LOADING.
	 */
	private Playlist loadPlaylist(final String filePathName,
			final long maxAgeInMilliseconds) {
		Playlist loadedPlaylist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before reading, so the time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filePathName);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return loadedPlaylist;
				}
				// Example: maxAge 86400000 and a file saved two hours ago give fileAge 7200000,
				// which passes as FRESH; a timestamp in the future gives a negative age and is
				// STALE; maxAge 0 accepts any age.
				final long fileAge = now - playlistFile.timestamp;
				if (maxAgeInMilliseconds <= 0L
						|| ((fileAge >= 0) && (fileAge <= maxAgeInMilliseconds))) {
					loadedPlaylist = playlistFile.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent stores it as
					// current and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else {
					setStatus(PlaylistStatus.STALE);			
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);			
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);			
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so callers without the service instance can see progress; gives
	 * UNKNOWN when nothing is stored. A stored name that matches no PlaylistStatus constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences storage = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (storage != null) {
			if (storage.contains(STATUS_PREFERENCE)) {
				status = PlaylistStatus.valueOf(storage.getString(
						STATUS_PREFERENCE, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return Radio93443_PlaylistManager.ACTION_BASE_PM;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty path ends with ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is wrapped in a loader and written, and PLAYLIST_SAVED with the
	 * filename follows on success. The SAVING status also makes onDestroy leave the write alone.
	 */
	private void savePlaylist(final Playlist playlistToSave, String filePathName) {
		if ((playlistToSave == null) || (filePathName == null)
				|| "".equals(filePathName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePathName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filePathName);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED);
				broadcastIntent
						.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Radio93443_PlaylistManager.FILENAME,
						filePathName);
				broadcaster.sendBroadcast(broadcastIntent);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filePathName, null);
			}
		}
	}

	/**
	 * Sets the field first, then commits to preferences synchronously, so getStatus called
	 * elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences storage = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (storage != null) {
			final SharedPreferences.Editor prefsEditor = storage.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_PREFERENCE, 
						newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The current status name tells receivers which failure happened; the filename and playlist id
	 * are added only when given.
	 */
	private void broadcastError(final String filePathName,
			final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio93443_PlaylistManager.ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio93443_PlaylistManager.STATUS, status.name());
		if (filePathName != null) {
			broadcastIntent
					.putExtra(Radio93443_PlaylistManager.FILENAME, filePathName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Radio93443_PlaylistManager.PLAYLIST_ID,
					playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a service
	 * instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return Radio93443_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in onHandleIntent and savePlaylist
		// depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted; otherwise a pending or running load is marked
		// cancelled. A live expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check, so isLoadingOrExpanding reports the request at
				// once.
				setStatus(PlaylistStatus.LOADING);
				final String filePathName = intent.getStringExtra(FILENAME);
				// A missing extra falls back to one day; createLoadIntent always passes 0.
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS,
						Radio93443_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				if ((filePathName == null) || "".equals(filePathName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePathName, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filePathName, maxAge);
				// A cancel seen through the flag, the loader or the expander discards the result,
				// even a loaded playlist, and reports CANCELLED_LOADING instead.
				if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled())
						&& ((expander == null) || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							Radio93443_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent
									.putExtra(Radio93443_PlaylistManager.FILENAME,
											filePathName);
							broadcastIntent
									.putExtra(
											Radio93443_PlaylistManager.PLAYLIST_ID,
											playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// By this point status is STALE, NOT_FOUND or ERROR_LOADING as set by
						// loadPlaylist, and receivers get it in the STATUS extra.
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Radio93443_PlaylistManager.STATUS,
								status.name());
						broadcastIntent.putExtra(Radio93443_PlaylistManager.FILENAME,
								filePathName);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filePathName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist source = Radio93443_PlaylistManager.getCurrentPlaylist();
				if (source != null) {
					final String playlistId = source.id;
					// All four array ids must be supplied; 0 is never a valid resource id, so
					// getStringArray throws for a missing extra.
					final int expanderFilesResId = intent.getIntExtra(
							FILES_RES_ID, 0);
					final int expanderTitlesResId = intent.getIntExtra(
							TITLES_RES_ID, 0);
					final int expanderDescriptionsResId = intent.getIntExtra(
							DESCRIPTIONS_RES_ID, 0);
					final int expanderTrackTypesResId = intent.getIntExtra(
							TRACK_TYPES_RES_ID, 0);
					final String filePathName = intent.getStringExtra(FILENAME);
					// A null filename passes this test, so with the flag set, savePlaylist is
					// still called and reports ERROR_SAVING.
					final boolean persist = !"".equals(filePathName)
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING,
									false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else if (source != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null) {
								final String[] expanderFiles = resources
										.getStringArray(expanderFilesResId);
								final String[] expanderTitles = resources
										.getStringArray(expanderTitlesResId);
								final String[] expanderDescriptions = resources
										.getStringArray(expanderDescriptionsResId);
								final String[] expanderTrackTypes = resources
										.getStringArray(expanderTrackTypesResId);
								// The id and name go to the constructor; these copies carry the
								// rest of the source's metadata into the expanded playlist.
								expander.creator = source.creator;
								expander.info = source.info;
								expander.annotation = source.annotation;
								expander.image = source.image;
								final Playlist.PlaylistExpander expansion = expander.expand(
										expanderFiles, expanderTitles,
										expanderDescriptions,
										expanderTrackTypes);
								expanded = expansion.build();
							}
						}
					}
					// Checked in order: a cancel seen before starting, a cancel during expansion,
					// a null build, then success.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel was already reported above.
					} else if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified first, then the playlist becomes current and is
						// broadcast, and only then saved, so PLAYLIST_SAVED follows
						// PLAYLIST_EXPANDED.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							Radio93443_PlaylistManager
									.setCurrentPlaylist(expanded);
							broadcastIntent
									.putExtra(
											Radio93443_PlaylistManager.PLAYLIST_ID,
											expanded.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (persist) {
							savePlaylist(expanded, filePathName);
						}
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If there is no current playlist, savePlaylist replaces this with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filePathName = intent.getStringExtra(FILENAME);
				savePlaylist(getCurrentPlaylist(), filePathName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
