package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.pridetia.britishradio.Playlist.PlaylistExpander;
import com.pridetia.britishradio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Responsible for loading a playlist, expanding a loaded playlist with tracks from resources and for saving a
 * playlist to a file.
 * The current status is kept in SharedPreferences and every result is broadcast locally through the
 * broadcastManager.
 */
public class Radio93441_PlaylistManager extends IntentService {

	/**
	 * ACTION_LOAD is built from getActionPrefix(), so a static method call initialises this
	 * constant; the EXPAND, SAVE and CANCEL actions use the same prefix but are built inline where
	 * they are compared.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String SHARED_PREF_LOCATION = "com.pridetia.britishradio.Radio93441.PlaylistManager";

	// the last loaded or expanded playlist, shared with clients
	private static Playlist loadedPlaylist;

	// current load/expand/save status, also persisted in SharedPreferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// reads and writes the playlist file
	private volatile PlaylistLoader loader;
	// adds tracks to the loaded playlist
	private volatile PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	// set when a cancel intent arrives
	private volatile boolean cancelled;

	public Radio93441_PlaylistManager() {
		super("Radio93441_PlaylistManager");
	}

	/**
	 * a factory method to create a playlist loading intent
	 *
	 * @param context the context
	 * @param filename file to load the playlist from
	 * @return the intent
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		// A max age of 0 disables the staleness check in loadPlaylist, so playlists loaded through
		// this intent are never reported as STALE, whatever their timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93441_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * loads playlist from a file
	 *
	 * @param filename the filename
	 * @param maxAgeInMillisecs maximum age, in milliseconds, before it's considered stale, otherwise 0
	 * @return the loaded playlist, if successful, null otherwise
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		// Returns null when the loader reports cancelled or failed after open; a failure sets
		// ERROR_LOADING, and a cancel is reported by the caller.
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// A negative age means the file's timestamp lies in the future; it is treated as
				// stale together with files older than the limit, but only when a positive limit
				// is given.
				long playlistAge = timestamp - loader.timestamp;
				// Example: with the default limit of one day (86,400,000 ms), a playlist written
				// 90,000,000 ms ago is STALE and null is returned.
				if (maxAgeInMillisecs > 0l && (playlistAge < 0l || playlistAge > maxAgeInMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service is told of the new playlist before onHandleIntent checks for
				// cancellation, so it can receive a playlist that is then reported as cancelled.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * returns the current status for playlist load/expand
	 *
	 * @param contextWrapper
	 *            - context used to access shared preferences
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Falls back to UNKNOWN when nothing has been stored yet; valueOf throws if the stored
		// text is not the name of a PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF_LOCATION, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// prefix of the actions and broadcasts handled by this service
	public static String getActionPrefix() {
		return "com.pridetia.britishradio.Radio93441.PlaylistManager.";
	}

	/**
	 * a setter for loadedPlaylist
	 *
	 * @param playlist
	 *            the playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * writes the playlist to a file
	 *
	 * @param filename
	 *            the filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Null or empty arguments skip the write and fall through to ERROR_SAVING plus an error
		// broadcast that carries the filename as given.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				// The status is committed as SAVED before the PLAYLIST_SAVED broadcast, so a
				// receiver reading the status sees SAVED.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Reached both on invalid arguments and after an IOException from write, since only the
		// success path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * update current status
	 *
	 * @param newStatus
	 *            new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so the static status checks, which read SharedPreferences
		// from any context, see the new value once this returns.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_LOCATION, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * sends a "something went wrong" broadcast
	 * @param filename the filename
	 * @param playlistId the playlist id
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that was set just before this call, so receivers can tell which step
		// failed or was cancelled.
		broadcast.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * @return the last loaded or expanded playlist, null if there is none
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * used to check playlist status
	 * @param contextWrapper context used to access SharedPreferences
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * used to check playlist status
	 * @param contextWrapper - context used to access SharedPreferences
	 * @return true if LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * used to check playlist status
	 * @param contextWrapper
	 *            - context used to access SharedPreferences
	 * @return true if SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a running load or expansion when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A load is not cancelled while the status is SAVING, because loader then holds the
		// playlist being written.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra(
						"com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked after the load returns, so a cancel overrides even a
					// successful load and no PLAYLIST_LOADED broadcast is sent.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only when the load succeeded and was
							// not cancelled.
							loadedPlaylist = playlist;
							broadcast.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcast.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works only on the playlist kept from an earlier load or expand;
				// without one, it fails with ERROR_EXPANDING and an error broadcast carrying no
				// id.
				Playlist playlistToExpand = loadedPlaylist;

				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// Resource ids default to 0 when missing; getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					int filesresId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
					// A missing filename still passes this check, since it is null rather than
					// empty; savePlaylist then rejects it and reports ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra(
							"com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] trackFilenames = resources.getStringArray(filesresId);
								String[] trackTitles = resources.getStringArray(titlesResId);
								String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.creator = playlistToExpand.creator;
								expander.info = playlistToExpand.info;
								expander.annotation = playlistToExpand.annotation;
								expander.image = playlistToExpand.image;
								newPlaylist = expander.expand(trackFilenames, trackTitles, trackDescriptions, trackTypes)
										.build();
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel was already reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = newPlaylist;

							broadcast.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs on this same worker thread right after expansion and moves
						// the status from EXPANDED on to SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// This runs on the main thread, ahead of the queued intents, so a running load or
				// expansion is flagged at once; the cancelled flag also stays set for later
				// intents handled by this instance.
				cancelled = true;

				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels any loader or expander
				// still running or waiting.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
