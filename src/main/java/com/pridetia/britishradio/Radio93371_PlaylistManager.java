/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Each stage is recorded as a PlaylistStatus both
 * in an instance field and in private shared preferences, so the static helpers can query progress
 * from any component. The loaded or expanded playlist is kept in a static field that the expand
 * and save actions read, so expanding or saving needs an earlier load or a call to
 * setCurrentPlaylist. A CANCEL intent is handled in onStartCommand, on the main thread, by setting
 * flags and loader or expander state that the worker thread checks.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio93371_PlaylistManager extends IntentService {

	// //////////////////////////////////////////////////////////////////////////////
	//
	// Construction and setup
	//
	// //////////////////////////////////////////////////////////////////////////////

	public Radio93371_PlaylistManager() {
		// The name passed to the IntentService constructor names its worker thread.
		super(_SimpleClassName);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, and onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	// //////////////////////////////////////////////////////////////////////////////
	//
	// Static helper methods
	//
	// //////////////////////////////////////////////////////////////////////////////

	static Intent buildLoadIntent(Context context, String filename) {
		// An explicit component intent with no data URI, so it can only start this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93371_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, which accepts any age when
		// maxAgeMillis <= 0. The one-day default applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}


	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}


	/**
	 * Static, so it is shared by every instance of the service and outlives one. The worker thread
	 * writes it in onHandleIntent and handleExpandedPlaylist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Reads the status stored in shared preferences, not the instance field, so it works while the
	 * service is stopped and returns the last status written by any instance. A stored string that
	 * is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME,
				MODE_PRIVATE);

		if (prefs != null && prefs.contains(SHARED_PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(
					SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}


	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}


	/**
	 * EXPANDING also counts as loading here, and isSavingOrExpanding also treats EXPANDING as
	 * busy.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	// //////////////////////////////////////////////////////////////////////////////
	//
	// State management
	//
	// //////////////////////////////////////////////////////////////////////////////

	
	private void setStatus(PlaylistStatus status) {
		// The field feeds the STATUS extra of the error and not-loaded broadcasts, and the
		// preference feeds getStatus. commit() writes synchronously, so getStatus sees the new
		// value once this returns.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
				MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////
	//
	// Broadcast management
	//
	// //////////////////////////////////////////////////////////////////////////////

	private void broadcastError(final String filename, final String playlistId) {
		// The STATUS extra is taken from the field, so callers set the status before calling this.
		// A null filename or id is left out of the intent.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}


	// //////////////////////////////////////////////////////////////////////////////
	//
	// Loading playlists
	//
	// //////////////////////////////////////////////////////////////////////////////

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns a playlist only when the load finishes without being cancelled or failing and
		// the file is young enough; otherwise it returns null. If the loader is cancelled without
		// failing, the status stays LOADING, and the caller detects the cancellation through
		// loader.isCancelled().
		Playlist playlist = null;

		// Kept in a field so that onStartCommand and onDestroy can cancel it from another thread.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// Check how old the file is
					long ageMillis = timestamp - loader.timestamp;
					// Age is the time before the load minus loader.timestamp. With the one-day
					// default of 86,400,000 ms, a file stamped 90,000,000 ms earlier is STALE. A
					// negative age, meaning a timestamp in the future, is also STALE unless
					// maxAgeMillis <= 0.
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to yield NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// //////////////////////////////////////////////////////////////////////////////
	//
	// Saving playlists
	//
	// //////////////////////////////////////////////////////////////////////////////

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
		// without touching storage.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// While status is SAVING, onDestroy leaves the loader running.
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) return;
			
			try {
				loader.save(this, filename);
				// SAVED is set before the broadcast, so receivers that call getStatus see it.
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				
				intent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}


	// //////////////////////////////////////////////////////////////////////////////
	//
	// Expanding playlists
	//
	// //////////////////////////////////////////////////////////////////////////////
	
	private void handleExpandedPlaylist(Playlist currentPlaylist, Playlist expandedPlaylist, String filename, boolean saveAfterExpanding) {

		// On success, AudioService is notified, the static current playlist is replaced, and then
		// the broadcast goes out so receivers can fetch the playlist. saveAfterExpanding is
		// already false for an empty filename, but a null filename still reaches savePlaylist,
		// which reports ERROR_SAVING.
		if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);

			if (expandedPlaylist != null) {
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				Radio93371_PlaylistManager.currentPlaylist = expandedPlaylist;
				
				intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				
				broadcastManager.sendBroadcast(intent);
			}
			
			if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			// This currentPlaylist is the parameter, the unexpanded playlist, not the static field
			// it shadows.
			broadcastError(null, currentPlaylist.id);
		}
	}


	// //////////////////////////////////////////////////////////////////////////////
	//
	// Service lifecycle
	//
	// //////////////////////////////////////////////////////////////////////////////

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before it is queued, so
		// CANCEL takes effect while an earlier intent is still being handled on the worker thread.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Nothing in this class sets the flag back to false, so every later load or expand
				// in this service instance reports cancellation.
				cancelled = true;
				
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (this.expander != null) this.expander.cancel();
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on, so it is queued and reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * A loader is not cancelled while status is SAVING, so a save in progress can finish.
	 */
	@Override
	public void onDestroy() {
		// Cancel any in flight operations
		if ((status != PlaylistStatus.SAVING) && 
			(loader != null) && 
			((loader.isLoading()) || (loader.isSaving())))
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		
		if ((this.expander != null) && 
			((	this.expander.isPending()) || 
			(	this.expander.isRunning()))) 
			this.expander.cancel();
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// Each branch sets its starting status first, so getStatus shows the work in progress.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is missing; buildLoadIntent always supplies
				// 0.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				// Load the specified file
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is detected from any of three sources: the flag, the loader
					// state or the expander state.
					if (!cancelled &&
						((loader == null) || (!loader.isCancelled())) &&
						((this.expander == null) || (!this.expander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								Intent responseIntent = new Intent();
								responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The static playlist is set before the broadcast, so receivers
								// can read it through getCurrentPlaylist.
								Radio93371_PlaylistManager.currentPlaylist = playlist;
								
								responseIntent.putExtra(EXTRA_FILENAME, filename);
								responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(responseIntent);
							}
				        } else {
				        	// Unable to load current playlist
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Tells receivers why the load failed: STALE, NOT_FOUND or
							// ERROR_LOADING.
							responseIntent.putExtra(EXTRA_STATUS, status.name());
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(responseIntent);
				        }
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from whatever an earlier load or setCurrentPlaylist left. If
				// that is null, the result is ERROR_EXPANDING and an error broadcast with neither
				// filename nor id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// Each id must name a string-array resource. A missing extra leaves 0, which
					// Resources.getStringArray rejects with an uncaught
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only if the extra is true and the filename is not the empty
					// string.
					final boolean saveAfterExpanding = !"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
							false);

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in a field so that onStartCommand and onDestroy can cancel
							// it.
							this.expander = new PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] tracktypes = resources.getStringArray(tracktypesResId);
								this.expander.description = playlist.description;
								this.expander.language = playlist.language;
								this.expander.category = playlist.category;
								this.expander.country = playlist.country;
								
								expandedPlaylist = this.expander.expand(files, 
										   titles, 
										   descriptions, 
										   tracktypes).build();
							}
						}
					}
					
					// A cancellation during expand is reported as CANCELLED_EXPANDING, even if
					// expand returned a playlist.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else handleExpandedPlaylist(playlist, expandedPlaylist, filename, saveAfterExpanding);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do, handled in 'onStartCommand'
			}

		}
	}

	
	// //////////////////////////////////////////////////////////////////////////////
	//
	// Fields
	//
	// //////////////////////////////////////////////////////////////////////////////

	private static final String _SimpleClassName = "Radio93371_PlaylistManager";

	private static final String PACKAGE_PREFIX = "com.pridetia.britishradio.Radio93371.PlaylistManager.";
	private static final String SHARED_PREFS_NAME = "com.pridetia.britishradio.Radio93371.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.pridetia.britishradio.Radio93371.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.pridetia.britishradio.Radio93371.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.pridetia.britishradio.Radio93371.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.pridetia.britishradio.Radio93371.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.pridetia.britishradio.Radio93371.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pridetia.britishradio.Radio93371.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.pridetia.britishradio.Radio93371.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.pridetia.britishradio.Radio93371.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads these on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private static Playlist currentPlaylist = null;
}
