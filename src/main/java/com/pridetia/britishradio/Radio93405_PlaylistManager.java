/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * by action. Load reads a file through Playlist.PlaylistLoader. Expand builds a larger playlist
 * from four string-array resources on top of the current one, and save writes the current
 * playlist. Load and expand store their result in the static currentPlaylist, so expand and save
 * need an earlier success. Each step records a PlaylistStatus both in a field and in shared
 * preferences, which the static helpers read from other components; cancel is caught in
 * onStartCommand so it can reach work already running.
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

public class Radio93405_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.pridetia.britishradio.Radio93405";
	private static final String BASE = PACKAGE_NAME + ".PlaylistManager.";
	// Extras use a prefix without the "Radio93405" part.
	private static final String EXTRA_BASE = "com.pridetia.britishradio.PlaylistManager.";
	
	public static final String ACTION_LOAD = BASE + "action." + "LOAD";
	public static final String ACTION_SAVE = BASE + "action." + "SAVE";
	public static final String ACTION_EXPAND = BASE + "action." + "EXPAND";
	public static final String ACTION_CANCEL = BASE + "action." + "CANCEL";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BASE + "broadcast." + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED =
			BASE + "broadcast." + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			BASE + "broadcast." + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BASE + "broadcast." + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR =
			BASE + "broadcast." + "ERROR";
	
	public static final String EXTRA_STATUS = EXTRA_BASE + "extra." + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "extra." + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra." + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra." + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra." + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra." + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra." + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra." + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra." + "SAVE_AFTER_EXPANDING";
	
	/**
	 * loader, expander, status and cancelled are volatile because onStartCommand and onDestroy run
	 * on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	/**
	 * Static, so the last loaded or expanded playlist is shared by every instance of this service
	 * and by callers in the process, and it outlives the service.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	private volatile boolean cancelled;
	
	public Radio93405_PlaylistManager() {
		super("Radio93405_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check in loadPlaylist off, since that check applies only
	 * when the limit is above zero.
	 */
	static Intent createLoadIntent(Context parent, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, parent, Radio93405_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Hands out the action and broadcast prefix; extra keys use EXTRA_BASE and so do not start
	 * with it.
	 */
	public static String getPrefix() {
		return BASE;
	}
	
	private static final String STATUS = "STATUS";
	private static final String PREFS = PACKAGE_NAME + ".PlaylistManager";

	/**
	 * Returns the status last stored by setStatus, or UNKNOWN if none was stored; a stored name
	 * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = 
		    		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Returns a playlist only when loading finished and the data is fresh enough. Every other
	 * outcome returns null and leaves the cause in status. Cancellation is the exception: it
	 * leaves status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long before = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled()) {
					// Loading was cancelled.
				}
				else if (loader.hasFailed()) {
					// Loading failed.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					long loaded = loader.timestamp;
					// Age of the loader's timestamp when loading began. For example, before
					// 100,000,000 and timestamp 10,000,000 give 90,000,000 ms, which exceeds an
					// 86,400,000 ms limit, so the result is STALE. A negative age also counts as
					// stale.
					long elapsed = before - loaded;
					if (maxAgeMillis > 0 &&
						(elapsed < 0 || elapsed > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the new playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException exception) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		boolean saved = false;
		// The loop runs once and serves as a block that break can leave early; saved decides
		// afterwards whether an error is reported.
		while (true) {
			// A null playlist, a null filename or an empty filename falls through to ERROR_SAVING
			// and an error broadcast.
			if (playlist == null || filename == null || "".equals(filename)) {
				break;
			}
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced by one wrapping the playlist to save, so a cancel or
			// onDestroy meanwhile acts on this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				saved = true;
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			break;
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps status in memory for broadcasts and stores it with commit, which returns only after
	 * the write. The static helpers in other components therefore read the new value at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = 
	    		getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers learn the cause from the status name; filename and playlist id are added only when
	 * not null.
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
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the same stored status as readStatus and is true only for LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = 
	    		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = 
	    		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any unfinished loading or expanding work.
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 86,400,000 ms, that is 24 hours;
				// createLoadIntent passes 0 to skip the check.
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Success requires that no cancel arrived, neither through the flag nor on the
					// loader or expander.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent bcast = new Intent();
								bcast.setAction(BROADCAST_PLAYLIST_LOADED);
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so receivers
								// calling getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								bcast.putExtra(EXTRA_FILENAME, filename);
								bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(bcast);
							}
						}
						else {
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// status here holds the reason left by loadPlaylist, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							bcast.putExtra(EXTRA_STATUS, status.name());
							bcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(bcast);
						}
					}
					else {
						// Cancelled: report it as an error.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expanded = null;
				Playlist basePlaylist = currentPlaylist;
				// Expanding builds on the current playlist, so a load or expand must have
				// succeeded earlier in this process.
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
				String playlistId = basePlaylist.id;
				
				// Each id defaults to 0, and getStringArray throws Resources.NotFoundException for
				// an id naming no array, so all four extras must be supplied.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				final boolean saveAfterExpanding =
						(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, basePlaylist.id);
					return;
				}
				else if (basePlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
					
						expander = new Playlist.PlaylistExpander(
								basePlaylist.id, basePlaylist.name);
						if (expander != null) {
							final String [] files = res.getStringArray(filesId);
							final String [] titles = res.getStringArray(titlesId);
							final String [] descriptions = res.getStringArray(descriptionsId);
							final String [] trackTypes = res.getStringArray(trackTypesId);
							// The expanded playlist keeps the base playlist's id, name, source,
							// link, category and artwork.
							expander.source = basePlaylist.source;
							expander.link = basePlaylist.link;
							expander.category = basePlaylist.category;
							expander.artwork = basePlaylist.artwork;
							expanded = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				
				if (expander != null && expander.isCancelled()) {
					// Cancelled: report it as an error.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);
				}
				else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = expanded;
						bcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(bcast);
					}
					// Saving runs within this same intent, so status moves on from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, before the intent is
			// queued, so this branch can stop work that onHandleIntent is running now.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy; the intent is still handed to super
				// below.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


}
