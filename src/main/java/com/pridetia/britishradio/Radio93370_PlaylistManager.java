/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every step writes a PlaylistStatus to the
 * status field and to shared preferences under "STATUS". That lets the static readStatus,
 * isLoading, isSaving and isExpanding helpers check progress from any context. The last loaded or
 * expanded playlist sits in a static field: EXPAND reads it as its stub and SAVE writes it out, so
 * both rely on an earlier LOAD or setPlaylist call. CANCEL takes effect in onStartCommand on the
 * main thread, where it flags the service, the active loader and the active expander as cancelled.
 */
package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pridetia.britishradio.Playlist.PlaylistExpander;
import com.pridetia.britishradio.Playlist.PlaylistLoader;
import com.pridetia.britishradio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio93370_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance for as long as the process lives. It is set by
	 * a successful load or expand, and by setPlaylist.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Once true it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Both are volatile because onStartCommand and onDestroy reach them from the main thread to
	 * cancel work running on the worker thread.
	 */
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistLoader playlistStore;
	/**
	 * Mirrors the persisted value. broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * whatever status was set last.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager; 

	public Radio93370_PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
		super("Radio93370_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the age check in loadPlaylist. An intent without this extra falls back
	 * to 86400000 ms (24 hours) in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93370.PlaylistManager.action.LOAD", null, context, Radio93370_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
		// No age limit
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null with the reason left in status. Example: with maxAgeMillis
	 * 86400000 and a stored timestamp 100000000 ms old, age exceeds the limit, so the result is
	 * STALE and null is returned. A timestamp in the future gives a negative age, which is also
	 * STALE. If the load is cancelled without failing, status stays LOADING and onHandleIntent
	 * reports the cancellation.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		// Stored in the field before loading, so CANCEL or onDestroy can mark it cancelled while
		// the load is running.
		playlistStore = new PlaylistLoader();

		if (playlistStore != null) {
			try {
				// The time is taken before the load, so the load's own duration does not count
				// toward the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);

				if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {					
					long age = (now - playlistStore.timestamp);

					// N.B. maxAgeMillis <= 0L disables the age check
					if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else{
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent stores lastPlaylist and sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} 
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored string names no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.pridetia.britishradio.Radio93370.PlaylistManager", Context.MODE_PRIVATE);

		if(sharedPreferences != null && sharedPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getActionPrefix() {
		return "com.pridetia.britishradio.Radio93370.PlaylistManager.";
	}

	static void setPlaylist(final Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast. A null playlist, a null
	 * or empty filename, or an IOException all fall through to ERROR_SAVING and an ERROR
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !("".equals(filename))) {		
			setStatus(PlaylistStatus.SAVING);
			// While status is SAVING, onDestroy leaves this store alone.
			playlistStore = new PlaylistLoader(playlist);

			if (playlistStore == null)
				return;

			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.pridetia.britishradio.Radio93370.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);					
				// Returning here skips the error path below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first, then committed synchronously, so a readStatus call straight
	 * after sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences sharedPreferences = getSharedPreferences("com.pridetia.britishradio.Radio93370.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null){
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
	}

	/**
	 * Sends ERROR with the current status name. The filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pridetia.britishradio.Radio93370.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());

		if(filename != null)
			broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);

		if(playlistId != null)
			broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels the loader unless a save is in progress, and cancels the expander if it is still
	 * running or pending.
	 */
	@Override
	public void onDestroy() {
		// If status != PlaylistStatus.SAVING then check we have a playlist store
		if(status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isRunning() || playlistStore.isPending()) {
				playlistStore.state = LoaderState.CANCELLED; 
			}
		}

		// Cancel the playlist expander if it is still at work
		if(playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Intent broadcastIntent = null;

			if ("com.pridetia.britishradio.Radio93370.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours when the extra is missing.
				final long maxAgeMillis = intent.getLongExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !("".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loading: a cancel from the service flag, the loader or the
					// expander turns the result into CANCELLED_LOADING, even if a playlist was
					// built.
					if (!cancelled && ((playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))) {

						if (playlist != null) {
							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction("com.pridetia.britishradio.Radio93370.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored so that a later EXPAND or SAVE works on this playlist.
								lastPlaylist = playlist;
								broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);							}
						}
						else {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pridetia.britishradio.Radio93370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Loading has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.pridetia.britishradio.Radio93370.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a stub from an earlier LOAD or setPlaylist. Without one, the
				// result is ERROR_EXPANDING with no filename or id.
				final Playlist playlistStub = lastPlaylist;

				if(playlistStub != null) {
					final String playlistId = playlistStub.id;		
					// Each resource id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four.
					final int filesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
					// A save needs a non-empty filename and the flag. A null filename still passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist playlist = null;

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistStub.id);
						return;
					}
					else if(playlistStub != null) {
						Resources resources = getResources();

						if(resources != null) {
							// Assigned to the field before expanding, so CANCEL or onDestroy can
							// reach it.
							playlistExpander = new PlaylistExpander(playlistStub.id, playlistStub.title);
						
							if(playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.description = playlistStub.description;
								playlistExpander.author = playlistStub.author;
								playlistExpander.summary = playlistStub.summary;
								playlistExpander.link = playlistStub.link;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expansion wins over a built playlist and yields
					// CANCELLED_EXPANDING.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast and before any save.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pridetia.britishradio.Radio93370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs on the same worker thread after the EXPANDED broadcast,
						// moving status to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(playlist, filename);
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
			else if ("com.pridetia.britishradio.Radio93370.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static lastPlaylist. If none is set, the result is ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.pridetia.britishradio.Radio93370.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.pridetia.britishradio.Radio93370.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				// Cancel the loader if there is one active
				if(playlistStore != null)
					playlistStore.state = LoaderState.CANCELLED;

				// Cancels the expander if there is one active
				if(playlistExpander != null)
					playlistExpander.cancel();

				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again if they are still active.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
