/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so the static isLoading, isExpanding and isSaving
 * helpers can read progress from another component without binding to the service. A loaded or
 * expanded playlist becomes the static currentPlaylist, which later EXPAND and SAVE requests work
 * on, so one must be loaded, or set through setCurrentPlaylist, before those requests can succeed.
 * A CANCEL request is seen on the main thread in onStartCommand and flags the running loader and
 * expander, so the worker thread stops and reports a cancelled status.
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

public class Radio93273_PlaylistManager extends IntentService {

	/**
	 * Every ACTION_ and BROADCAST_ constant below begins with this string, followed by action. or
	 * broadcast.
	 */
	public static String getActionPrefix() {
		return "com.pridetia.britishradio.Radio93273.PlaylistManager.";
	}

	/**
	 * Private preferences file that holds the last status under the STATE_STATUS key; setStatus
	 * writes it and readStatus reads it.
	 */
	private static final String STATE_FILENAME = "com.pridetia.britishradio.Radio93273.PlaylistManager";
	private static final String STATE_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.pridetia.britishradio.Radio93273.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.pridetia.britishradio.Radio93273.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.pridetia.britishradio.Radio93273.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.pridetia.britishradio.Radio93273.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.pridetia.britishradio.Radio93273.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.pridetia.britishradio.Radio93273.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pridetia.britishradio.Radio93273.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.pridetia.britishradio.Radio93273.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Kept in step with the stored status by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name, and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader and expander of the request now running. onStartCommand and onDestroy touch them on
	 * the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent. Once it is true, a later LOAD reports CANCELLED_LOADING and a later
	 * EXPAND reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance. It is the input for EXPAND and SAVE, and it is
	 * replaced after a successful LOAD or EXPAND.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Stored values are written by setStatus
	 * with name(), so valueOf gets a constant name back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATE_FILENAME, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(STATE_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * EXPANDING also counts as loading, so this stays true through both stages of bringing a
	 * playlist in.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, because an EXPAND request can end with a save when
	 * EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so the file is accepted however
	 * old it is. Without this extra, onHandleIntent would apply a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93273_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Radio93273_PlaylistManager() {
		super("Radio93273_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the
		// request already running instead of waiting behind it. The CANCEL intent still reaches
		// onHandleIntent, which does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != playlistFile) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != playlistExpander) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone, so destroying the service does not mark a save
		// in progress as cancelled. A pending or running expansion is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (null != playlistFile && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default used when the extra is absent: 1000 * 60 * 60 * 24 = 86,400,000 ms, one
				// day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// && binds tighter than ||, so this is true if the cancel flag is set or if either
				// helper exists and reports cancelled. It is checked before the result so that a
				// cancelled load never broadcasts success.
				if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (null != playlist) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is already replaced by the time the broadcast is sent,
						// so receivers can fetch it through getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				// Reached when loadPlaylist returned null. EXTRA_STATUS carries the reason it
				// left, such as STALE, NOT_FOUND or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist to expand is the static currentPlaylist, not anything in the
				// intent. Without one the request fails with ERROR_EXPANDING, and the error
				// carries no filename or id.
				Playlist playlist = currentPlaylist;
				String playlistId = null, filename = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(filename, playlistId);
					return;  
				}
				else {
					playlistId = playlist.id;
				}
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still reads the flag and
				// then fails inside savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				if (cancelled) {
					// no expansion happens, and nothing else is reported
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					if (null != playlist) {
						final Resources resources = getResources();
						if (null != resources) {
							String[] files, titles, descriptions, trackTypes;
							// The expander takes its id and name from the source playlist, gets
							// artwork, site, server and username copied onto it, and is expanded
							// with the four string arrays named by the intent's resource ids.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander == null){
								;
							}   
							else {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.artworkUrl = playlist.artworkUrl;
								playlistExpander.siteUrl = playlist.siteUrl;
								playlistExpander.server = playlist.server;
								playlistExpander.username = playlist.username;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}   
						}   
					}   
				}   
				// Checked after expand returns, because a CANCEL on the main thread can cancel the
				// expander while it runs.
				if (null != playlistExpander && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}   
				if (null == expandedPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}   
				else { 
					setStatus(PlaylistStatus.EXPANDED);
					// The service is told with the expanded playlist, before currentPlaylist is
					// replaced below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
				}   
				// currentPlaylist is replaced and the broadcast is sent before any save, so a
				// failed save leaves the expansion in place.
				if (null != expandedPlaylist) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}   
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename); 
				}   
				return; 
			}   
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment. savePlaylist reports
				// ERROR_SAVING if that is null or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;  
			}   
			else if (ACTION_CANCEL.equals(action)) {
				;
			}   
		}   
	}   
	/**
	 * Returns null on every failure and leaves the reason in the status: NOT_FOUND, ERROR_LOADING
	 * or STALE; a cancelled open leaves LOADING unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist;
		long now, age;
		playlistFile = new Playlist.PlaylistLoader();
		if (null == playlistFile) {
			playlist = null;
		}
		else {
			try {
				// now is taken before the file is read, so age measures how old the stored
				// timestamp was when reading began.
				now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled()) {
					playlist = null;
				}
				else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					playlist = null;
				}
				else {
					// Example with the one-day default: a file stamped 90,000,000 ms ago exceeds
					// 86,400,000 and gives STALE. A timestamp in the future gives a negative age,
					// which is also STALE. A limit of 0 or less accepts any age.
					age = now - playlistFile.timestamp;  
					if (maxAgeMillisecs <= 0L) {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent checks
						// for cancellation and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}   
					else {
						if (age < 0L || age > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							playlist = null;
						}   
						else {
							playlist = playlistFile.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}   
					}   
				}   
			}   
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}   
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}   
		}  
		return playlist;
	}   

	/**
	 * Sets SAVING, writes through a PlaylistLoader that wraps the playlist, and ends either in
	 * SAVED with a PLAYLIST_SAVED broadcast or in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}   
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (null == playlistFile) {
			return;
		}    
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(broadcastIntent);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	/**
	 * The status name goes into every error broadcast. Filename and playlist id are added only
	 * when they are non-null, so receivers must allow for either one to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The field is set first, so broadcasts built right after this call carry the new value.
	 * commit writes synchronously, so readStatus in another component sees the change once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(STATE_FILENAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(STATE_STATUS, playlistStatus.name());
				editor.commit();
			}
		}
	}
}
