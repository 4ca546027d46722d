/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. onHandleIntent dispatches by action to loadPlaylist, to
 * the expansion code or to savePlaylist. Each step records a PlaylistStatus through setStatus,
 * which keeps it in memory and also persists it to shared preferences, so the static readStatus
 * helpers can answer from any component. The most recently loaded or expanded playlist is kept in
 * a static field shared with other classes. Cancellation arrives through onStartCommand on the
 * main thread and sets flags that the worker checks after loading or expanding.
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

public class Radio93402_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;

	/**
	 * loader and expander are volatile because onStartCommand and onDestroy cancel them from the
	 * main thread while the worker thread may be using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives a single service instance; it is replaced only after a
	 * successful load or expansion, or through setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
	 * its name, so the status must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	public Radio93402_PlaylistManager() { super("Radio93402_PlaylistManager"); }

	/**
	 * Action and broadcast names share the prefix from getPrefix, while the extra keys below use
	 * their own fixed prefix.
	 */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	public static final String EXTRA_FILENAME  = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms; it is used only when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE = (1000 * 60 * 60 * 24); // one day

	/**
	 * Builds a load request with a max age of 0, which makes loadPlaylist skip the age check and
	 * accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93402_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}

	/**
	 * Returns a playlist only when the file loads, is not cancelled or failed, and passes the age
	 * check; the handled failures return null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is read before load, so the measured age does not include the time the read
				// itself takes.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// loading was cancelled or failed
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
				else {
					long diff = now - loader.timestamp;
					// Example: with maxAgeMS 86,400,000 and a file stamped 25 hours earlier, diff
					// is 90,000,000, so the result is STALE; a negative diff (timestamp in the
					// future) is also stale, and maxAgeMS 0 skips both tests.
					if (maxAgeMS > 0 && (diff < 0 || diff > maxAgeMS)) {
						// The loaded playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// No age specified or playlist is acceptable age
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the fresh playlist here, before onHandleIntent
						// stores it in loadedPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status last persisted by setStatus, possibly by another service instance; returns
	 * UNKNOWN when no STATUS key has been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.pridetia.britishradio.Radio93402.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			String statusName = PlaylistStatus.UNKNOWN.name();
			if (prefs.contains("STATUS")) {
				statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}

		return result;
	}
	
	public static String getPrefix() { return "com.pridetia.britishradio.Radio93402.PlaylistManager" + "."; }
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

	/**
	 * Writes playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
	 * filename, or an IOException falls through to ERROR_SAVING and an error broadcast that
	 * carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
		} 
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * commit blocks the worker thread until the value is written, so the persisted status matches
	 * the in-memory one before the next step runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.pridetia.britishradio.Radio93402.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String status = this.status.name();
				editor.putString("STATUS", status);
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast always carries the current status name; the filename and playlist id are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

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

	@Override

	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override

	public void onDestroy() {
		// The loader is marked cancelled only while it is loading or saving and the status is not
		// SAVING, so a save in progress is not cut off when the service stops.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override

	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time on its worker thread, so load, expand
		// and save requests that are queued together run in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra falls back to DEFAULT_MAX_AGE (one day);
				// createLoadIntent passes 0 to turn the check off.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// Cancellation is detected through the service flag, the loader state, or an
					// expander left over from an earlier expansion in this service instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))  {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist oldPlaylist = loadedPlaylist;
				if (oldPlaylist != null) {
					String oldId = oldPlaylist.id;
					// Resource ids of the four string arrays passed to expand; a missing extra
					// defaults to 0.
					int filesId =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId =  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs EXTRA_SAVE_AFTER_EXPANDING set and a filename that is not
					// empty; a null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// If a cancel arrived before expansion starts, the request ends here and
					// loadedPlaylist is left unchanged.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,oldPlaylist.id);
						return;
					}
					else if (oldPlaylist == null) {
						playlist = null;
					}
					else {
						Resources resources = this.getResources();
						if (resources != null) {
							// The new expander keeps the old playlist's id and name, and its
							// title, subtitle, description and artwork are copied from the old
							// playlist before expand and build run.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.title = oldPlaylist.title;
								expander.subtitle = oldPlaylist.subtitle;
								expander.description = oldPlaylist.description;
								expander.artwork = oldPlaylist.artwork;
								playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander overrides any result; otherwise a null playlist ends as
					// ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,oldId);
						}
						else {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the newly built playlist.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving runs after the EXPANDED broadcast and moves the status on to
							// SAVING, then to SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(playlist,filename);
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,oldId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; this request saves whatever
				// loadedPlaylist holds at the time it runs.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override

	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once instead of waiting behind the current work; the cancel intent is still queued, and
		// onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
