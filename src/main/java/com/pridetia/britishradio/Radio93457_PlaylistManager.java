/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, and reports
 * progress in two ways: a status saved to private SharedPreferences and local broadcasts.
 * onHandleIntent picks a branch by action. LOAD fills the static loadedPlaylist, EXPAND replaces
 * it with a playlist built from four string-array resources and can then save it, and SAVE writes
 * it to a file. Other components check progress through readStatus and the is* helpers without
 * needing a service instance. CANCEL is caught in onStartCommand on the main thread, so the
 * volatile fields are shared between that thread and the worker thread.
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

public class Radio93457_PlaylistManager extends IntentService {

	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand, and checked after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance: LOAD sets it, EXPAND replaces it, and SAVE and
	 * getLoadedPlaylist read it.
	 */
	private static Playlist loadedPlaylist;
	
	public Radio93457_PlaylistManager() {
		super("Radio93457_PlaylistManager");
	}


	/**
	 * Sets the maximum age to 0, which turns off the staleness check in loadPlaylist; a LOAD
	 * intent without this extra gets the one-day default of 86400000 ms instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93457.PlaylistManager.action.LOAD", null, context, Radio93457_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or failed to load, or when the loader was
	 * cancelled. Each case except cancellation sets a status, and onHandleIntent detects
	 * cancellation separately. Example: with a maximum age of 86400000 and a file two days old,
	 * the age is 172800000, so the status becomes STALE and the result is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist result = null;
		this.loader = new PlaylistLoader();
	
		if (this.loader != null) {
			
			try {
				long startTimeMillisecs = System.currentTimeMillis();
				this.loader.load(this, filename);

				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					// The start time is taken before the load, so the age is measured from when
					// the request began; a negative age means the timestamp is later than that
					// moment.
					long fileAgeMillisecs = startTimeMillisecs - this.loader.timestamp;
					// A positive maximum age rejects files that are too old or dated in the future
					if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (this.loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Only setStatus writes this key, always as an enum name(), so valueOf round-trips. Without
	 * the key the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.pridetia.britishradio.Radio93457.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Only the action and broadcast strings share this prefix; the extra keys use
	 * "com.pridetia.britishradio.PlaylistManager.extra." without Radio93457.
	 */
	public static String getActionPrefix() {
		return("com.pridetia.britishradio.Radio93457.PlaylistManager.");
	}


	static void setLoadedPlaylist(Playlist playlist) {
		Radio93457_PlaylistManager.loadedPlaylist = playlist;
	}
	

	/**
	 * A null playlist or a null or empty filename skips the save and falls through to
	 * ERROR_SAVING. On success the method returns early with PLAYLIST_SAVED, so the error
	 * broadcast is sent only after an IOException or rejected input.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);		
			this.loader = new PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.pridetia.britishradio.Radio93457.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is updated first, and commit writes synchronously, so a readStatus call made right
	 * after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.pridetia.britishradio.Radio93457.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers set the failure status before calling this. The
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.pridetia.britishradio.Radio93457.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			errorIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			errorIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getLoadedPlaylist() {
		return Radio93457_PlaylistManager.loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any ContextWrapper.
	 */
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
		// onCreate runs before any onHandleIntent call, so every broadcast send below has a
		// manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while a save is running. Otherwise a pending or running loader or
		// expander is marked cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || loader.isRunning())) {
			this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pridetia.britishradio.Radio93457.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
				Playlist newPlaylist = null;
				// Defaults to one day when the extra is absent; createLoadIntent always supplies
				// 0.
				long maxAgeMillisecs = intent.getLongExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the result. A CANCEL, a cancelled loader, or
					// a cancelled expander left from an earlier EXPAND on this instance reports
					// CANCELLED_LOADING.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.pridetia.britishradio.Radio93457.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is stored before the broadcast, so receivers
							// that call getLoadedPlaylist see the new one.
							Radio93457_PlaylistManager.loadedPlaylist = newPlaylist;
							loadedIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.pridetia.britishradio.Radio93457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.pridetia.britishradio.Radio93457.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = Radio93457_PlaylistManager.loadedPlaylist;
				String loadedPlaylistId = null;

				Playlist newPlaylist = null;
				
				if (loadedPlaylist != null) {
					loadedPlaylistId = loadedPlaylist.id;
					// Each resource id defaults to 0, which is not a valid resource id, so
					// getStringArray throws unless all four extras are supplied.
					int filesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
					// Because "".equals(null) is false, a missing filename can still enable
					// saving; savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, loadedPlaylist.id);
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							// The expander copies the loaded playlist's id, name, title,
							// description, author and image, so the expanded playlist keeps them.
							this.expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
						
								this.expander.title = loadedPlaylist.title;
								this.expander.description = loadedPlaylist.description;
								this.expander.author = loadedPlaylist.author;
								this.expander.image = loadedPlaylist.image;
								
								newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// CANCELLED_EXPANDING at this point means the early cancel branch ran, so a
					// second error broadcast is skipped.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel was already reported above.
					} else if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, loadedPlaylistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before the static playlist is replaced and
							// before PLAYLIST_EXPANDED is broadcast.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.pridetia.britishradio.Radio93457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio93457_PlaylistManager.loadedPlaylist = newPlaylist;
								expandedIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								this.broadcastManager.sendBroadcast(expandedIntent);
							}
							
							// Saving happens after the expanded broadcast. A failed save changes
							// the status from EXPANDED to ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, loadedPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if ("com.pridetia.britishradio.Radio93457.PlaylistManager.action.SAVE".equals(action)) {
				// A SAVE sent before any LOAD finds a null static playlist and ends with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio93457_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME"));
			} else if ("com.pridetia.britishradio.Radio93457.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.pridetia.britishradio.Radio93457.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
