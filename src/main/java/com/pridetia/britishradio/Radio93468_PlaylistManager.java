/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading and saving go through a Playlist.PlaylistLoader, and expanding builds a new
 * playlist from string-array resources with a Playlist.PlaylistExpander. The latest loaded or
 * expanded playlist is kept in the static currentPlaylist, which expand and save take as their
 * input, so a load or setCurrentPlaylist must come first. Each step stores its PlaylistStatus in
 * shared preferences, so the static status queries work from any component, and a cancel intent
 * flags the running loader or expander as soon as it arrives.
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

public class Radio93468_PlaylistManager extends IntentService {
	/**
	 * Shared by the action and broadcast names; getActionPrefix hands it out.
	 */
	private static final String ACTIONPREFIX = "com.pridetia.britishradio.Radio93468.PlaylistManager.";
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRAPREFIX = "com.pridetia.britishradio.PlaylistManager.";

	private static final String BROADCAST_LOADED = ACTIONPREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = ACTIONPREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = ACTIONPREFIX+"broadcast.PLAYLIST_EXPANDED"; 
	private static final String BROADCAST_SAVED = ACTIONPREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTIONPREFIX+"broadcast.ERROR";

	private static final String ACTION_LOAD = ACTIONPREFIX+"action.LOAD";
	private static final String ACTION_SAVE = ACTIONPREFIX+"action.SAVE";
	private static final String ACTION_EXPAND = ACTIONPREFIX+"action.EXPAND";
	private static final String ACTION_CANCEL = ACTIONPREFIX+"action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRAPREFIX+"extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRAPREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRAPREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAPREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAPREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRAPREFIX+"extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAPREFIX+"extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAPREFIX+"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRAPREFIX+"extra.PLAYLIST_ID";

	
	/**
	 * Name of the preferences file, which holds the single PREF_STATUS key.
	 */
	private static final String PREF_PREFIX = "com.pridetia.britishradio.Radio93468.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * setStatus keeps it in step with the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand while onHandleIntent may still be running; it is checked after a load
	 * returns and before an expansion starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives each service instance: a successful load or expand replaces it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Kept in fields, and replaced for each load, save or expand, so that a cancel or onDestroy
	 * can reach the worker that is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	public Radio93468_PlaylistManager() {
		super("Radio93468_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTIONPREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the stored status rather than the field, so it works without a running instance, and
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio93468_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age
		// is accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) { 
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() { 
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null) this.expander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
 
	@Override
	public void onDestroy() { 
		// Cancel task if still running 
		// (Don't check cancelled, or if status is CANCEL*, because we call stopSelf()
		// in onStartCommand after setting those conditions.)
		
		// Loader is not cancelled during save
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) 
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning())) 
			expander.cancel(); 

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24*60*60*1000 = 86,400,000 ms applies only when the extra is
				// absent.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)24*60*60*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// A cancel signal from the flag or from either worker turns the result into
					// CANCELLED_LOADING, even when a playlist came back.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						} else {	// didn't load
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name tells receivers why nothing loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Expansion starts from whatever currentPlaylist holds; with none, the request
				// ends as ERROR_EXPANDING and the error broadcast carries no ids.
				Playlist unexpandedPlaylist = currentPlaylist;
				String playlistId = null;
				String[] filenames, titles, descriptions, trackTypes;
				String filename;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				boolean saveAfterExpanding;

				if (unexpandedPlaylist != null) {
					saveAfterExpanding = false;
					playlistId = unexpandedPlaylist.id;
					Resources resources = null;
					// The caller must supply all four resource ids; each one is 0 when its extra
					// is missing.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs SAVE_AFTER_EXPANDING and a filename other than empty; a null
					// filename also passes this test, and savePlaylist then ends with
					// ERROR_SAVING.
					saveAfterExpanding = (! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, unexpandedPlaylist.id);
					} else if (unexpandedPlaylist != null && unexpandedPlaylist != null && (resources = getResources()) != null) {
						this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (expander != null) {
							filenames = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							
							// The new playlist takes the base playlist's id, name, baseUrl, path,
							// title and description, and the four arrays supply its tracks.
							expander.baseUrl = unexpandedPlaylist.baseUrl;
							expander.path = unexpandedPlaylist.path;
							expander.title = unexpandedPlaylist.title;
							expander.description = unexpandedPlaylist.description;
							playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel was already reported above.
					} else if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before receivers get BROADCAST_EXPANDED, and any
						// save runs last, so EXPANDED is stored before SAVING and SAVED.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or an empty filename ends
				// as ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	 
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A load that is cancelled, or whose loader reports failure, yields null without
				// reading the file; a failure is reported as ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {

					// With maxAgeMs 86,400,000 and a timestamp 90,000,000 ms before now, ageMs is
					// over the limit and the result is STALE; a timestamp later than now gives a
					// negative age, which is also STALE.
					long ageMs = now - loader.timestamp;
					if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else { 
						Playlist playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} 
				}
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return null;
	}
	

	 	
	/**
	 * commit() writes synchronously, so a getStatus call from another component right afterwards
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	 
	/**
	 * The status comes from the field, so setStatus must run first for the broadcast to carry the
	 * right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Needs a playlist and a filename other than null or empty; if either is missing, or the
		// write throws IOException, the result is ERROR_SAVING and an error broadcast carries the
		// filename.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
			return;
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
