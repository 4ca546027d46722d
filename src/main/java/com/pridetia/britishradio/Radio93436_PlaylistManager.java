/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onStartCommand acts on cancel requests at once on
 * the main thread, while onHandleIntent dispatches the other actions. setStatus keeps progress in
 * a field and in private SharedPreferences, so static helpers such as isExpanding can answer from
 * any Context. The static currentPlaylist links the steps: loads and expansions store their result
 * there, and expand and save read it.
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

/**
 * This Intent Service runs on a separate thread to handle the loading, saving or expanding
 * of playlists.
 *
 */
public class Radio93436_PlaylistManager extends IntentService {

	/**
	 * Private preferences file whose STATUS key holds the PlaylistStatus name, written by
	 * setStatus and read by readStatus.
	 */
	private static final String PREFS_NAME =
			"com.pridetia.britishradio.Radio93436.PlaylistManager";
	private static final String STATUS =
			"STATUS";

	private static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";

	public static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME =
			"com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID =
			"com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.pridetia.britishradio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID =
			"com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Static, so it outlives each service instance; load, expand and setCurrentPlaylist write it,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; nothing clears
	 * it, so it stays set for this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status =
			PlaylistStatus.UNKNOWN;

	/**
	 * Creates the service, naming its worker thread after the class.
	 *
	 */
	public Radio93436_PlaylistManager() {
		super("Radio93436_PlaylistManager");
	}

	/**
	 * A max age of 0 skips the staleness check in loadPlaylist, unlike the one-day default used
	 * when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
				new Intent(ACTION_LOAD,
						null, context,
						Radio93436_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null after a failure, cancel, missing file or stale copy, recording which through
	 * setStatus; a cancel leaves LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader =
				new Playlist.PlaylistLoader();
		Playlist playlist =
				null;

		if (loader != null) {
			try {
				long now =
						System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled or failed load returns null; a failure is reported as ERROR_LOADING
				// and a cancel by the caller's cancel check.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() ||
						loader.hasFailed())
					return playlist;

				// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the
				// result is STALE; a negative age, from a timestamp ahead of the clock, is STALE
				// too.
				long timePassed =
						(now - loader.timestamp);

				if ((maxAgeMillis > 0) &&
						((timePassed < 0) ||
								(timePassed > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist =
						loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnf) {
				// FileNotFoundException extends IOException, so this catch must come before the
				// general one for NOT_FOUND to be reported.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException error) {
				error.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status =
				PlaylistStatus.UNKNOWN;
		SharedPreferences data =
				context.getSharedPreferences(
						PREFS_NAME, MODE_PRIVATE);

		if ((data != null) &&
				data.contains(STATUS)) {
			status =
					PlaylistStatus.valueOf(
							data.getString(STATUS,
									PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.pridetia.britishradio.Radio93436.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist =
				playlist;
	}

	/**
	 * A null playlist, a null or empty filename or an IOException ends in ERROR_SAVING and an
	 * error broadcast carrying the filename, if any.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) &&
				(filename != null) &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader lets a cancel from onStartCommand reach this save, though onDestroy
			// spares it while the status is SAVING.
			loader =
					new Playlist.PlaylistLoader(playlist);

			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent result =
						new Intent();
				result.setAction(BROADCAST_PLAYLIST_SAVED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(result);

				return;
			}
			catch (IOException error) {
				error.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus calls made after this returns see the new value;
	 * the field copy serves broadcastError and onDestroy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status =
				status;
		SharedPreferences data =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (data != null) {
			SharedPreferences.Editor editor =
					data.edit();

			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the failure status first; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent error =
				new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}

		if (id != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		broadcaster.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether the Intent Service is expanding a playlist
	 *
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the Intent Service is loading or expanding a playlist
	 *
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status =
				readStatus(context);

		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the Intent Service is saving or expanding a playlist
	 *
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status =
				readStatus(context);

		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since every result broadcast goes through it.
		broadcaster =
				LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Do not cancel if saving.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) &&
				(loader.isLoading() ||
						loader.isSaving()))
			loader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// A running expander is cancelled whatever the status; only the loader is spared while
		// SAVING.
		if ((expander != null) &&
				(expander.isRunning() ||
						(expander.isRunning())))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String action =
				intent.getAction();
		String filename;
		Resources resources;

		if (ACTION_LOAD.equals(action)) {
			// Stored before any work so isLoadingOrExpanding reports true during the load.
			setStatus(PlaylistStatus.LOADING);
			filename =
					intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day.
			long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							86400000L);

			if ((filename == null) ||
					"".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Unless the intent sets EXTRA_MAX_AGE_MILLISECS, the limit is the one-day default,
			// 86,400,000 ms (24 × 60 × 60 × 1000); createLoadIntent sets 0.
			Playlist playlist =
					loadPlaylist(filename, maxAgeMillis);

			// Checked before the null test, so a cancelled load is reported as CANCELLED_LOADING
			// through BROADCAST_ERROR, not as PLAYLIST_NOT_LOADED.
			if (cancelled ||
					((loader != null) &&
							loader.isCancelled()) ||
					((expander != null) &&
							expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);

				return;
			}

			// The status sent is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist, letting
			// receivers tell a stale copy from a missing file.
			if (playlist == null) {
				Intent result =
						new Intent();
				result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(EXTRA_STATUS, status.name());
				result.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(result);
			}
			else {
				Intent result =
						new Intent();
				result.setAction(BROADCAST_PLAYLIST_LOADED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast, so a receiver of PLAYLIST_LOADED finds it through
				// getCurrentPlaylist.
				currentPlaylist =
						playlist;
				result.putExtra(EXTRA_FILENAME, filename);
				result.putExtra(EXTRA_PLAYLIST_ID,
						playlist.id);
				broadcaster.sendBroadcast(result);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Without a currentPlaylist the expansion ends in ERROR_EXPANDING with neither
			// filename nor id.
			Playlist playlist =
					currentPlaylist;
			Playlist expandedPlaylist =
					null;

			if (playlist != null) {
				String playlistId =
						playlist.id;
				// Missing extras leave these ids at 0, and Resources.getStringArray throws
				// Resources.NotFoundException for an id that names no resource.
				int fileNamesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, since "".equals(null) is false, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding =
						!"".equals(filename) &&
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
										false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);

					return;
				}
				else if (playlist != null) {
					resources =
							getResources();

					if (resources != null) {
						// Each request gets a fresh expander carrying the source's id, name,
						// title, author, description and artwork, which builds the new playlist
						// from the four resource arrays.
						expander =
								new Playlist.PlaylistExpander(playlist.id,
										playlist.name);

						if (expander != null) {
							String[] files =
									resources.getStringArray(fileNamesResId);
							String[] titles =
									resources.getStringArray(titlesResId);
							String[] descriptions =
									resources.getStringArray(descriptionsResId);
							String[] tracks =
									resources.getStringArray(trackTypesResId);
							expander.title =
									playlist.title;
							expander.author =
									playlist.author;
							expander.description =
									playlist.description;
							expander.artwork =
									playlist.artwork;
							expandedPlaylist =
									expander.expand(files, titles,
											descriptions, tracks).build();
						}
					}
				}

				// Tested before success, so an expansion cancelled midway reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if ((expander != null) &&
						expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

					return;
				}
				else if (expandedPlaylist != null) {
					// EXPANDED is stored and AudioService told before currentPlaylist is replaced
					// and the broadcast sent; any save comes last, leaving SAVED or ERROR_SAVING
					// stored.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent result =
								new Intent();
						result.setAction(BROADCAST_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist =
								expandedPlaylist;
						result.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcaster.sendBroadcast(result);
					}

					// Save the playlist in case expanding and saving actions were given.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again itself; a null currentPlaylist or a missing filename
			// ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here; onStartCommand handles the cancellation of work.
		}
	}

	/**
	 * Runs on the main thread as each start request arrives, before the intent is queued, so a
	 * cancel takes effect while earlier work still runs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled =
					true;

			if (loader != null) {
				loader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Stop this service
			stopSelf();
		}

		// The superclass still queues the CANCEL intent, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
