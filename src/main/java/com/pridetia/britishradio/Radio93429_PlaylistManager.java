/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus in the volatile field
 * and in private SharedPreferences, so other components can poll it through readStatus and its
 * helpers. Each step reports its outcome through local broadcasts whose extras carry the filename,
 * playlist id or status name. The playlist last loaded or expanded lives in the static
 * currentPlaylist, which EXPAND and SAVE read, so one of those must have produced a playlist
 * before either can work. A CANCEL intent is handled in onStartCommand on the main thread, where
 * it flags and stops any running loader or expander.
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

public class Radio93429_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and readable through getCurrentPlaylist; it is set only by a
	 * successful LOAD, by an EXPAND or by setCurrentPlaylist, and it stays set after the service
	 * is destroyed.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes these while onDestroy and onStartCommand read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast below
	 * can rely on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio93429_PlaylistManager() {
		super("Radio93429_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD request for this service; a max age of 0 turns off the staleness
	 * check in loadPlaylist, which applies only when the limit is positive.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio93429_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist, or null when the loader is still running, failed, found a stale
	 * file or threw; every null case except a still-running loader leaves its own status for the
	 * caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time the load itself takes does not count against the
				// file's age.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (playlistLoader.isRunning() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Example: with maxAgeMillis 86400000 and a file stamped two days earlier, age is
				// 172800000, which exceeds the limit, so the status is STALE; a timestamp later
				// than now gives a negative age and is also stale.
				long age = now - playlistLoader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist here, before onHandleIntent runs its
				// cancellation check.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status last committed by setStatus from any component's context, or UNKNOWN when
	 * nothing has been stored yet; setStatus stores the enum name, which valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.pridetia.britishradio.Radio93429.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	public static String getActionPrefix() {
		return "com.pridetia.britishradio.Radio93429.PlaylistManager.";
	}

	/**
	 * Lets other classes replace the shared playlist directly; the annotation only silences the
	 * warning that the parameter shadows the static field.
	 */
	@SuppressWarnings("hiding")
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio93429_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves through a PlaylistLoader that wraps the playlist, and reports the outcome either as
	 * PLAYLIST_SAVED with the filename or as an error broadcast carrying ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist happens when SAVE arrives before any playlist was loaded or expanded.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and commits synchronously to SharedPreferences, so readStatus in another
	 * component sees the change once this returns; the field matters because broadcastError and
	 * the PLAYLIST_NOT_LOADED broadcast read it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.pridetia.britishradio.Radio93429.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the status set just before the call, which is how receivers tell a
	 * cancel apart from a load, expand or save failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING a saving loader is left to finish, so destroying the service
		// mid-save does not abandon the write; an active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			// load the playlist
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
			// createLoadIntent always sets this extra to 0, so the default applies only to LOAD
			// intents that omit it.
			final long maxAgeMillis = intent.getLongExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000*60*60*24)); // max age = 1 day
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// A loader that returned while still running is treated like an explicit CANCEL: the
			// result is discarded and currentPlaylist is left unchanged.
			if (cancelled ||
				(playlistLoader != null && playlistLoader.isRunning()) ||
				(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The STATUS extra tells receivers why, using the STALE, NOT_FOUND or ERROR_LOADING
			// value that loadPlaylist set.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast is sent, so a receiver
					// calling getCurrentPlaylist already sees it.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

			// expand the playlist
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on whatever LOAD or an earlier EXPAND left in currentPlaylist; the
			// id is captured so that error broadcasts can still name it.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			Playlist expanded = null;

			// Each of the four must name a string array resource; each defaults to 0 when its
			// extra is absent.
			final int tracksResId        = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId        = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId  = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId    = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			final String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME"); // the name to use if expanded playlist is to be saved
			// A null filename passes this test, so a save request without a name reaches
			// savePlaylist and ends as ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			// A CANCEL that arrived before this point stops the work before any resources are
			// read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources r = getResources();
				if (r != null) {
					// The expander starts from the current playlist's id and name plus the four
					// fields copied below, and it expands them against the four string arrays.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (playlistExpander != null) {
						String[] originalTracks = r.getStringArray(tracksResId);
						String[] originalTitles = r.getStringArray(titlesResId);
						String[] originalDescriptions = r.getStringArray(descriptionsResId);
						String[] originalTrackTypes = r.getStringArray(trackTypesResId);
						playlistExpander.folder      = playlist.folder;
						playlistExpander.description = playlist.description;
						playlistExpander.title       = playlist.title;
						playlistExpander.type        = playlist.type;
						expanded = playlistExpander.expand(originalTracks, originalTitles, originalDescriptions, originalTrackTypes).build();
					}
				}
			}

			// Cancellation is checked before the result, so a playlist built after cancel() was
			// requested is dropped rather than published.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The expanded playlist is handed to AudioService and also
				// becomes currentPlaylist.
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving runs last, after the EXPANDED broadcast, and moves the status on to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// save the playlist
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever LOAD or EXPAND last stored; when nothing is stored, savePlaylist
			// reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}

}
