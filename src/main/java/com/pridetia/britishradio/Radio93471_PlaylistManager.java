/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught in onStartCommand on the main thread and flagged through volatile
 * fields that the worker checks. Every step records a PlaylistStatus both in the field and in
 * private SharedPreferences, so other components can poll it through the static isExpanding-style
 * helpers. A loaded or expanded playlist becomes the shared static currentPlaylist, which later
 * EXPAND and SAVE requests read. Results are announced with local broadcasts carrying the
 * filename, playlist id or status.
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

/**
 * Allows loading, expanding and saving of audio playlists. These processes all take
 * place on a background thread.
 */
public class Radio93471_PlaylistManager extends IntentService 
{
	/**
	 * Shared across the service and its callers; it is set on each successful load or expand and
	 * by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker writes it; static
	 * readers see only the copy persisted in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so that onStartCommand and onDestroy can mark the loader or saver created by
	 * the worker as cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileIo;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set by a CANCEL intent; checked after a load and before an expand.
	 */
	private volatile boolean cancelled;	
	
	static final String 
		ACTION_CANCEL = "com.pridetia.britishradio.Radio93471.PlaylistManager.action.CANCEL",
		ACTION_SAVE = "com.pridetia.britishradio.Radio93471.PlaylistManager.action.SAVE",
		ACTION_EXPAND = "com.pridetia.britishradio.Radio93471.PlaylistManager.action.EXPAND",
		ACTION_LOAD = "com.pridetia.britishradio.Radio93471.PlaylistManager.action.LOAD",
		EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS",
		EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 
		STATUS = "STATUS",
		BROADCAST_PLAYLIST_LOADED = "com.pridetia.britishradio.Radio93471.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = "com.pridetia.britishradio.Radio93471.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = "com.pridetia.britishradio.Radio93471.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = "com.pridetia.britishradio.Radio93471.PlaylistManager.broadcast.ERROR";	
	
	public Radio93471_PlaylistManager() {
		super("Radio93471_PlaylistManager");
	}	
	
	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, unlike the one-day default applied when the extra is absent.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent =
			new Intent(ACTION_LOAD,
					   null,
					   ctx,
					   Radio93471_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;		
	}
	
	/**
	 * Returns null for stale, missing, failed or cancelled reads; only the FRESH path builds a
	 * playlist and hands it to AudioService. A cancelled read leaves the status at LOADING, and
	 * the caller replaces it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		fileIo = new Playlist.PlaylistLoader();
		if (fileIo != null) {
			try {					
				
				// The time is captured before the read, so a slow load does not count toward the
				// file's age.
				long currentTime = System.currentTimeMillis();
				fileIo.load(this,filename);

				if (!fileIo.isCancelled() && !fileIo.hasFailed()) {
					// a positive max age rejects files older than that age
					long ageMillis = currentTime - fileIo.timestamp;
					// Example: with a max age of 86400000 and a file written 172800000 ms ago, the
					// age exceeds the limit, so the result is STALE with a null return. A negative
					// age, from a timestamp in the future, is also treated as stale.
					if (maxAgeMillis > 0L &&
							(ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = fileIo.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only reached for a fresh, uncancelled, unfailed read.
						AudioService.onPlaylistLoaded(playlist);
					}
					
				}		
				else if (fileIo.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus and falls back to UNKNOWN when none was stored;
	 * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.pridetia.britishradio.Radio93471.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return "com.pridetia.britishradio.Radio93471.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;	
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING plus an error
	 * broadcast, and an IOException from save ends the same way; only success broadcasts
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileIo = new Playlist.PlaylistLoader(playlist);
			if (fileIo == null) {
				return;
			}
			try {
				fileIo.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);	
				return;
			} catch (IOException e) {
				e.printStackTrace();			
			}			
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);							
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.pridetia.britishradio.Radio93471.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is attached so receivers can tell which failure or cancel produced
	 * the error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);	
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is left running, while a pending or running load or expand is cancelled
	 * before the service goes away.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// a save in progress is not cancelled
			if (fileIo != null && (fileIo.isPending() || fileIo.isRunning())) {
				fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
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
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 86400000 ms, which is one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename,maxAgeMillis);
					// Cancellation is checked before the playlist result, so a cancel wins even
					// when a playlist was read.
					if (cancelled || (fileIo != null && fileIo.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);						
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastLoadedOrExpandedPlaylist(BROADCAST_PLAYLIST_LOADED, playlist, filename);
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);	
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
					
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);					
					broadcastError(filename, null);					
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);				
				Playlist currentPlaylist = Radio93471_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					
					// The four ids default to 0, which is not a valid resource id; getStringArray
					// throws Resources.NotFoundException for it, so EXPAND requests must supply
					// all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not "", so it still enables saving here, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						broadcastError(null,currentPlaylist.id);						
					}
					else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {					
							expander =
								new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {							
								String[] files = resources.getStringArray(filesResId),
								         titles = resources.getStringArray(titlesResId),
								         descriptions = resources.getStringArray(descriptionsResId),
								         trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = this.expander;
								expander.creator = currentPlaylist.creator;
								expander.info = currentPlaylist.info;	
								expander.annotation = currentPlaylist.annotation;
								expander.image = currentPlaylist.image;
								// Metadata is copied from the current playlist before expanding,
								// so the built playlist keeps the same creator, info, annotation
								// and image.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}					
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel was already reported above.
					}
					else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						broadcastError(null, playlistId);						
					}
					else if (playlist != null) {
						// The status becomes EXPANDED before the broadcast and the optional save;
						// savePlaylist then moves it to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastLoadedOrExpandedPlaylist(BROADCAST_PLAYLIST_EXPANDED, playlist, null);
						if (saveAfterExpanding)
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
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);				
				savePlaylist(Radio93471_PlaylistManager.currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));						
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Also replaces the shared currentPlaylist, so a following EXPAND or SAVE works on the
	 * playlist just announced.
	 */
	private void broadcastLoadedOrExpandedPlaylist(String broadcastConst, Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(broadcastConst);
			intent.addCategory(Intent.CATEGORY_DEFAULT);	
			currentPlaylist = playlist;
			if (filename != null)
				intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued, so a CANCEL can
	 * reach a load or expand the worker is still running. The intent is still passed on and
	 * queued, where onHandleIntent ignores it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileIo != null) {
				fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
    }					
}
