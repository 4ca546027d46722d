/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and also in private SharedPreferences, so other components can read progress through the
 * static getStatus helpers without binding to the service. A loaded or expanded playlist is kept
 * in the static currentPlaylist, which expand and save then use as their input; if it is null they
 * report an error. Cancel intents are handled in onStartCommand on the main thread, where they set
 * the shared cancelled flag and stop the live loader or expander that the worker thread checks.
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

public class Radio93437_PlaylistManager extends IntentService {
	
	// Actions
	private final static String ACTION_PREFIX = "com.pridetia.britishradio.Radio93437.PlaylistManager.";
	private final static String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts
	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public  final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public  final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public  final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Intent parameters
	public final static String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.extra.";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; // 0 or less for any age
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences file holding the last status under STATUS_PREF, so the value outlives this
	 * service instance and can be read from any ContextWrapper.
	 */
	private final static String PREFS_NAME = "com.pridetia.britishradio.Radio93437.PlaylistManager";
	private final static String STATUS_PREF = "STATUS";

	public Radio93437_PlaylistManager() {
		super("Radio93437_PlaylistManager");
	}
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so after a cancel every later intent handled by this same instance
	 * sees it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist survives the service being destroyed between intents and is shared
	 * with callers through setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	// Static methods for intents

	static Intent createLoadIntent(Context context, String fileName) {
		// Sets a max age of 0, so loadPlaylist accepts a stored playlist of any age.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio93437_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	// Static methods for caller
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when no status has been stored yet; valueOf throws
		// IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Radio93437_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio93437_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio93437_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * commit() writes synchronously, so a caller reading getStatus sees the new value before the
	 * broadcast that follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use for saving is left alone while the status is SAVING, so the save can
		// finish; loads and pending or running expansions are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();

		// Load playlist file header
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// supplies 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1 day
			// A null or empty name is reported as ERROR_LOADING; broadcastError includes the
			// filename extra only when it is non-null, so "" is still sent.
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			} else {
				Playlist playlist = loadPlaylist(fileName, maxAge);
				// Cancellation is checked before the result, so a playlist that loaded anyway is
				// discarded. This also catches a cancelled expander left over from an earlier
				// intent.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent intentToSend = new Intent();
						intentToSend.setAction(BROADCAST_PLAYLIST_LOADED);
						intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers calling getCurrentPlaylist get
						// this playlist. loadPlaylist has already set the status to FRESH.
						Radio93437_PlaylistManager.currentPlaylist = playlist;
						intentToSend.putExtra(EXTRA_FILENAME, fileName);
						intentToSend.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentToSend);
					}
					return;
				} else { 
					// Not cancelled and null, so the status is the one loadPlaylist left (STALE,
					// NOT_FOUND or ERROR_LOADING), and it is sent in EXTRA_STATUS.
					Intent intentToSend = new Intent();
					intentToSend.setAction(Radio93437_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
					intentToSend.putExtra(Radio93437_PlaylistManager.EXTRA_STATUS, status.name());
					intentToSend.putExtra(Radio93437_PlaylistManager.EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intentToSend);
				}
			}
		} 
		
		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Taken into a local variable so that a setCurrentPlaylist call during expansion does
			// not change the source.
			final Playlist playlist = currentPlaylist;
			String playlistId = null;
			Playlist expandedPlaylist;
			if (playlist != null) {
				playlistId = playlist.id;
				// All four array ids must be supplied; the default of 0 is not a valid resource
				// id, and getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, in which case savePlaylist later reports
				// ERROR_SAVING.
				final boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander is built only from the id and name, so the remaining
							// metadata is copied across by hand.
							expander.description = playlist.description;
							expander.imageName = playlist.imageName;
							expander.category = playlist.category;
							expander.language = playlist.language;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
				// Outcomes are checked in order: a cancel already reported, then an expander
				// cancelled during expand, then success, and error otherwise.
				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					// The cancel was already reported above.
				} else if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before currentPlaylist is
					// replaced and before the broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent intentToSend = new Intent();
						intentToSend.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
						Radio93437_PlaylistManager.currentPlaylist = expandedPlaylist;
						intentToSend.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(intentToSend);
					}
					// Saving moves the status to SAVING and then to SAVED or ERROR_SAVING, so
					// after an expand-and-save the final status is the save's, not EXPANDED.
					if (saveAfter)
						savePlaylist(expandedPlaylist, fileName);
				} else { 
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		
		else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the static current playlist; if it is null or there is no filename, the result
			// is ERROR_SAVING plus an error broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		
		else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do, since this is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread even while onHandleIntent is busy, so a cancel takes effect at once
	 * through the volatile loader and expander. The cancel intent still goes to super and is
	 * queued, where onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// ACTION_CANCEL is handled here so that it can interrupt ongoing handling of other actions
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Stop a running load or save
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			// Stop a running expansion
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The time is captured before loading, so age is measured from the start of the request. For
	 * example, with maxAge 86,400,000 and a timestamp two days old, age is 172,800,000, which
	 * exceeds maxAge, so the status becomes STALE and the method returns null. A future timestamp
	 * gives a negative age, which is STALE unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist result =  null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled load leaves the status at LOADING and returns null; onHandleIntent
				// then reports CANCELLED_LOADING.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
				        final long age = currentTime - loader.timestamp;
				        if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
				        	result = loader.createPlaylist(this);
				        	setStatus(PlaylistStatus.FRESH);
				        	AudioService.onPlaylistLoaded(result);
				        } else {
				        	setStatus(PlaylistStatus.STALE);
				        }
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass, and
				// this keeps NOT_FOUND apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return result;
	}
	
	/**
	 * The playlist is wrapped in a new loader stored in the loader field, so a cancel from
	 * onStartCommand can reach a running save. Any path other than success falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * The broadcast carries the current status field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
