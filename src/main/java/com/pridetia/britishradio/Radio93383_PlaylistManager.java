/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action, and reports each outcome to in-process receivers
 * through LocalBroadcastManager. Each step writes a PlaylistStatus both to the status field and to
 * private shared preferences, so other components can query progress through the static
 * readStatus, isLoading, isExpanding and isSaving helpers without a service instance. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which expand and save then read, so
 * both need an earlier load, expand or setCurrentPlaylist call. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the volatile loader, expander and cancelled
 * fields that the worker checks after each step.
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

public class Radio93383_PlaylistManager extends IntentService {

	/**
	 * Shared by the action and broadcast names; getActionPrefix exposes it so receivers can match
	 * any of them.
	 */
	private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93383.PlaylistManager.";
	private static final String BROADCAST_EXTRA_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Name of the private SharedPreferences file where setStatus stores the status under
	 * PERSIST_STATUS.
	 */
	private static final String PLAYLISTS = "com.pridetia.britishradio.Radio93383.PlaylistManager";

	private static final String PERSIST_STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_EXTRA_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_EXTRA_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_EXTRA_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_EXTRA_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_EXTRA_PREFIX + "ERROR";

	/**
	 * Extras use a different prefix from the actions, so senders must use these constants rather
	 * than building names from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.extra.";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * A value of 0 turns the staleness check off; when the extra is absent, the load handler uses
	 * 86400000 ms, which is 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Read only when the expand intent's filename is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager localBroadcastManager;

	// volatile because read from main thread when cancelled
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by onStartCommand for ACTION_CANCEL; the load and expand handlers check it after
	 * their work.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with the static
	 * accessors used by other components.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
	 * name, so set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Builds an explicit load intent with max age 0, so any saved file is accepted however old it
	 * is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio93383_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
	}

	/**
	 * Returns the playlist only when the load finished, was not cancelled and is fresh enough, and
	 * tells AudioService about it. Otherwise it returns null after setting STALE, ERROR_LOADING or
	 * NOT_FOUND, or leaves the status unchanged when the loader was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the load.
				final long millisecsBefore = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// only read the contents when the load was neither cancelled nor failed
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long millisecsSinceLastModified = millisecsBefore - playlistLoader.timestamp;
					// With a max age of 86400000 and a file last modified 172800000 ms before the
					// load, the age exceeds the limit and the status becomes STALE. A negative
					// age, from a timestamp later than the clock, is also treated as stale.
					if (maxAgeMillisecs > 0 && (millisecsSinceLastModified < 0 || millisecsSinceLastModified > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any context and returns UNKNOWN when no status
	 * has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences playlistsPref = context.getSharedPreferences(PLAYLISTS, Context.MODE_PRIVATE);
		if (playlistsPref != null && playlistsPref.contains(PERSIST_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(playlistsPref.getString(PERSIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other components seed the playlist that later expand and save requests work on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. An IOException from save also falls through to the same path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(playlistSavedIntent);
				// Needed so a successful save does not fall through to the error status and
				// broadcast below.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit, which writes synchronously, so the status is stored by the time this returns
	 * and readStatus sees it.
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
		status = playlistStatus;
		final SharedPreferences playlistsPref = getSharedPreferences(PLAYLISTS, Context.MODE_PRIVATE);
		if (playlistsPref != null) {
			final SharedPreferences.Editor playlistsPrefEditor = playlistsPref.edit();
			if (playlistsPrefEditor != null) {
				playlistsPrefEditor.putString(PERSIST_STATUS, playlistStatus.name());
				playlistsPrefEditor.commit();
			}
		}
	}

	/**
	 * Receivers learn which failure happened from the status name, so callers set the status
	 * first. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus ==  PlaylistStatus.EXPANDING ;
	}

	/**
	 * EXPANDING also counts as saving.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus ==  PlaylistStatus.EXPANDING ;
	}

	public Radio93383_PlaylistManager() {
		super("Radio93383_PlaylistManager");
	}

	/**
	 * Get local broadcast manager instance.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any onHandleIntent call, so the broadcast manager is ready for every
		// handler.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel a running load or save unless the status is SAVING,
	 * and cancel a running expansion.
	 */
	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so a save already in progress is
		// not interrupted by the service being destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// Set before reading the extras, so isLoading reports true for the whole request,
			// including the invalid-filename path.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// A cancel that arrives during or after the load wins: currentPlaylist is not replaced
			// and CANCELLED_LOADING is reported instead of the load result.
			if (cancelled
				 || (playlistLoader != null && playlistLoader.isCancelled())
				 || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					final Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the broadcast, so receivers that call getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(playlistLoadedIntent);
				}
			} else {
				final Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so receivers
				// can tell why there is no playlist.
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change the
			// playlist being expanded.
			final Playlist originalPlaylist = currentPlaylist;

			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = originalPlaylist.id;

			// Ids of string-array resources whose four arrays are passed, in this order, to
			// expand.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			Playlist playlist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			} else {
				final Resources resources = getResources();
				if (resources != null) {
					// The expanded playlist keeps the original id and name. The four lines below
					// copy index, position, shuffle and repeat, so playback continues from the
					// same place.
					playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
					if (playlistExpander != null) {
						final String[] filenames = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Local copy of the volatile field, so the whole chain works on one
						// expander even if the field is reassigned.
						final Playlist.PlaylistExpander expander = playlistExpander;
						expander.currentIndex = originalPlaylist.currentIndex;
						expander.position = originalPlaylist.position;
						expander.shuffle = originalPlaylist.shuffle;
						expander.repeat = originalPlaylist.repeat;
						playlist = expander
							.expand(filenames, titles, descriptions, trackTypes)
							.build();
					}
				}
			}

			// Checked after expansion, so an expansion cancelled during the work is reported as
			// CANCELLED_EXPANDING, not as EXPANDED.
			if ((playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Passed the expanded playlist.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					final Intent playlistExpansionIntent = new Intent();
					playlistExpansionIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpansionIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the broadcast, so receivers read the expanded playlist
					// through getCurrentPlaylist.
					currentPlaylist = playlist;
					playlistExpansionIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(playlistExpansionIntent);
				}
				// savePlaylist then moves the stored status on from EXPANDED to SAVING, and then
				// to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Marks SAVING even when savePlaylist then finds no playlist or no filename and
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	/**
	 * Handles ACTION_CANCEL: marks the service cancelled, cancels running work and stops the service.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
		// busy with an earlier intent, so the flags reach work already in progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The superclass queues every intent, including cancel, for onHandleIntent, where the
		// cancel branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
