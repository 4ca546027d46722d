/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by action strings built from getActionPrefix(). Each step records a
 * PlaylistStatus in a field and in private shared preferences, so other components can poll it
 * through the static getStatus helpers, and reports the outcome as a local broadcast. A successful
 * load or expand becomes the static currentPlaylist, which later EXPAND and SAVE requests work on,
 * so a playlist must be loaded or set before those requests. CANCEL requests are caught in
 * onStartCommand on the main thread and flag the loader or expander the worker is using.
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

public class Radio93246_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist; EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile so a CANCEL handled on the main thread sees the loader or expander the worker
	 * thread is using; savePlaylist also puts its saving loader here.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL request and checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;

	public Radio93246_PlaylistManager() {
		super("Radio93246_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return "com.pridetia.britishradio.Radio93246.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent result = new Intent(getActionPrefix() + "action.LOAD", null,
		    context, Radio93246_PlaylistManager.class);
		result.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", playlistFileName);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a stored file of
		// any age is accepted.
		result.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
		    0L);
		return result;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name is the action prefix without its trailing dot, the same name
		// setStatus writes to.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
		    getActionPrefix().substring(0, getActionPrefix().length() - 1),
		    Context.MODE_PRIVATE);
		// A missing key leaves the result UNKNOWN; setStatus stores the enum name, which valueOf
		// turns back into the constant.
		if (prefs != null && prefs.contains("STATUS")) {
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone so a write in progress is not marked cancelled;
		// otherwise a pending or running loader or expander is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null
		    && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
		    && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time, so a cancel handled there would only run after the job it is meant to
			// stop.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// The superclass still queues the intent for onHandleIntent, where CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra(
				    "com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 86,400,000 ms, which is 24 hours;
				// createLoadIntent passes 0 instead.
				long maxAgeMillis = intent.getLongExtra(
				    "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty name fails at once with ERROR_LOADING and no load is tried.
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
					// Cancellation wins over any result: even a playlist that did load is dropped
					// if a CANCEL arrived meanwhile.
					if (cancelled
					    || (playlistFile != null && playlistFile.isCancelled())
					    || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else if (playlist == null) {
						Intent newIntent = new Intent();
						newIntent.setAction(getActionPrefix()
						    + "broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS",
						    status.name());
						newIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
						    playlistFileName);
						broadcastManager.sendBroadcast(newIntent);
					} else {
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(getActionPrefix()
							    + "broadcast.PLAYLIST_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the input for later EXPAND and SAVE
							// requests.
							currentPlaylist = playlist;
							newIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
							    playlistFileName);
							newIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID",
							    playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on whatever the last load, expansion or setCurrentPlaylist left; with
				// none, the outer else reports ERROR_EXPANDING with no ids.
				Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				String newPlaylistId = null;
				boolean savePlaylist = false;
				if (playlist != null) {
					newPlaylistId = playlist.id;
					// The four resource ids name string arrays of files, titles, descriptions and
					// track types; each is 0 when its extra is absent.
					int currentPlaylistFilesResId = intent.getIntExtra(
					    "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
					int currentPlaylistTitlesResId = intent.getIntExtra(
					    "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int currentPlaylistDescriptionsResId = intent.getIntExtra(
					    "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int currentPlaylistTrackTypesResId = intent.getIntExtra(
					    "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filePath = intent.getStringExtra(
					    "com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
					// Saving is only considered for a non-empty path; a null path still reaches
					// savePlaylist, which answers with ERROR_SAVING.
					if (!"".equals(filePath)) {
						savePlaylist = intent.getBooleanExtra(
						    "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id,
							    playlist.name);
							if (playlistExpander != null) {
								String[] playlistFiles = resources
								    .getStringArray(currentPlaylistFilesResId);
								String[] playlistTitles = resources
								    .getStringArray(currentPlaylistTitlesResId);
								String[] playlistDescriptions = resources
								    .getStringArray(currentPlaylistDescriptionsResId);
								String[] playlistTrackTypes = resources
								    .getStringArray(currentPlaylistTrackTypesResId);
								// The expanded playlist keeps the source playlist's id, name,
								// creator, info, annotation and image, and takes its track data
								// from the resource arrays.
								playlistExpander.creator = playlist.creator;
								playlistExpander.info = playlist.info;
								playlistExpander.annotation = playlist.annotation;
								playlistExpander.image = playlist.image;
								newPlaylist = playlistExpander.expand(playlistFiles, playlistTitles,
								    playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}
					// An expander cancelled by CANCEL or onDestroy is reported as cancelled before
					// a null result is treated as an error.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// This is passed the expanded newPlaylist.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(getActionPrefix()
							    + "broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one for later requests.
							currentPlaylist = newPlaylist;
							newIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID",
							    newPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the stored status then
						// moves on to SAVING and then SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(newPlaylist, filePath);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filePath = intent.getStringExtra(
				    "com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
				// Saves currentPlaylist; with none set, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filePath);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found, or raises an I/O
	 * error. In each case except cancellation, the status records why.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return null;
		}
		try {
			// The time is taken before loading, so the age is measured from the start of the
			// request.
			long time = System.currentTimeMillis();
			playlistFile.load(this, playlistFileName);
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long playlistAge = time - playlistFile.timestamp;
			// With maxAgeMillis 86,400,000 and a file stamped 25 hours earlier, the age is
			// 90,000,000 ms and the result is STALE; a timestamp in the future gives a negative
			// age and is stale too; maxAgeMillis 0 skips the check.
			if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// Only a file that passed the age check becomes a playlist and is passed to
			// AudioService.
			result = playlistFile.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
			return result;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filePath) {
		if (playlist == null || filePath == null || "".equals(filePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// playlistFile now holds the saving loader, and with status SAVING onDestroy leaves it
		// running.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filePath);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);
		Intent newIntent = new Intent();
		newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent
		    .putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filePath);
		broadcastManager.sendBroadcast(newIntent);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field serves this service, and commit writes the preferences synchronously, so a
		// getStatus call elsewhere sees the new value as soon as this returns.
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
		    getActionPrefix().substring(0, getActionPrefix().length() - 1),
		    Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filePath, String playlistId) {
		Intent newIntent = new Intent();
		newIntent
		    .setAction(getActionPrefix() + "broadcast.ERROR");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS comes from the current field, so callers set the status before broadcasting;
		// FILENAME and PLAYLIST_ID are added only when non-null.
		newIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
		if (filePath != null) {
			newIntent
			    .putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filePath);
		}
		if (playlistId != null) {
			newIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(newIntent);
	}

	/**
	 * Lets other code replace the playlist that EXPAND and SAVE use without going through a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
