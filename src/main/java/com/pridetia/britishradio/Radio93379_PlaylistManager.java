/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Progress is kept as a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers can read
 * it from any component. A successful load or expand puts its result in the static loadedPlaylist,
 * which EXPAND and SAVE then read, so a LOAD or a setLoadedPlaylist call must come before them.
 * CANCEL is caught in onStartCommand on the main thread and sets flags that the worker checks
 * after loading and after expanding.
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

public class Radio93379_PlaylistManager extends IntentService
{
	static final String ActionPrefix = "com.pridetia.britishradio.Radio93379.PlaylistManager.";
	static final String Intent_LOAD = ActionPrefix + "action.LOAD";
   	static final String Intent_EXPAND = ActionPrefix + "action.EXPAND";
   	static final String Intent_SAVE = ActionPrefix + "action.SAVE";
   	static final String Intent_CANCEL = ActionPrefix + "action.CANCEL";
   	static final String Intent_Broadcast_LOADED = ActionPrefix + "broadcast.PLAYLIST_LOADED";
   	static final String Intent_Broadcast_NOT_LOADED = ActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
   	static final String Intent_Broadcast_EXPANDED = ActionPrefix + "broadcast.PLAYLIST_EXPANDED";
   	static final String Intent_Broadcast_SAVED = ActionPrefix + "broadcast.PLAYLIST_SAVED";
   	static final String Intent_Broadcast_ERROR = ActionPrefix + "broadcast.ERROR";
   	
   	static final String Intent_Extra_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
   	static final String Intent_Extra_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
   	static final String Intent_Extra_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
   	static final String Intent_Extra_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   	static final String Intent_Extra_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   	static final String Intent_Extra_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   	static final String Intent_Extra_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
   	static final String Intent_Extra_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
   	/**
   	 * Age limit for LOAD; zero or less turns the staleness check off, and when the extra is absent
   	 * onHandleIntent uses one day.
   	 */
   	static final String Intent_Extra_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
   	
   	static final String Prefs = "com.pridetia.britishradio.Radio93379.PlaylistManager";
   	static final String STATUS_PREF = "STATUS";

   	/**
   	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
   	 * change them on the main thread.
   	 */
   	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 	
   	private volatile boolean cancelled;
   	private volatile Playlist.PlaylistLoader loader;
   	private volatile Playlist.PlaylistExpander expander;
   	private LocalBroadcastManager broadcastManager;
   	
   	/**
   	 * Static so the playlist outlives this service instance, which stops once its queue is empty;
   	 * other components read it through getLoadedPlaylist.
   	 */
   	static private Playlist loadedPlaylist;

	public Radio93379_PlaylistManager() {
		super("Radio93379_PlaylistManager");
	}
	
	/**
	 * Updates the field and persists the enum name with commit, which writes synchronously, so
	 * readStatus elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(Prefs, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(STATUS_PREF, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Falls back to UNKNOWN when the preferences or the key are absent; a stored string that is
	 * not a constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Prefs, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
   @Override
   public void onCreate() {
   	
	   super.onCreate();
	   broadcastManager = LocalBroadcastManager.getInstance(this);
   }
	
   /*
    * Note, this gets executed in the main thread
    */
  @Override
   public void onDestroy()
  {
      // While status is SAVING the loader is left running; otherwise an active load or save is
      // marked CANCELLED so the worker stops.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
  		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      
      if (expander != null && (expander.isPending() || expander.isRunning()))
    	  expander.cancel();
      
      super.onDestroy();
   }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// CANCEL must be caught here because onHandleIntent takes intents one by one, so one
		// queued behind a long load would arrive too late. The intent still goes to super, and
		// onHandleIntent then ignores it.
		if (intent != null && Intent_CANCEL.equals(intent.getAction())) {
			
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
			
		return super.onStartCommand(intent, flags, startId);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(Intent_LOAD, null, context, Radio93379_PlaylistManager.class);
		
		intent.putExtra(Radio93379_PlaylistManager.Intent_Extra_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so a saved playlist of any age is
		// accepted.
		intent.putExtra(Radio93379_PlaylistManager.Intent_Extra_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist = null;
		
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Intent_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Radio93379_PlaylistManager.Intent_Extra_FILENAME);
				// Without the extra the limit is 24 * 3600 * 1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(Radio93379_PlaylistManager.Intent_Extra_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				if (filename != null && !"".equals(filename)) {
					
					playlist = loadPlaylist(filename, maxAge);
					// If the loading, or an expanding, of the playlist was cancelled,
					// report the cancellation and quit.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Checked before the null test, since a cancelled load also returns null
						// and must be reported as CANCELLED_LOADING rather than NOT_LOADED.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
						
					if (playlist == null) {
						// If we couldn't load the playlist, notify the listeners:
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Intent_Broadcast_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, as
						// set by loadPlaylist.
						broadcastIntent.putExtra(Intent_Extra_STATUS, status.name());
						broadcastIntent.putExtra(Intent_Extra_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				}
				else {
					// A null or empty filename fails at once with ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			
				if (playlist != null)
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Intent_Broadcast_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so a receiver calling getLoadedPlaylist gets this
					// playlist; status is already FRESH from loadPlaylist.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(Intent_Extra_FILENAME, filename);
					broadcastIntent.putExtra(Intent_Extra_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				return;
			}
						
			if (Intent_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setLoadedPlaylist cannot swap the source
				// during expansion.
				final Playlist sourcePlaylist = loadedPlaylist;
				String filename = null; // filename to save the expanded playlist, if set in the intent
				final String playlistId;
				boolean saveAfterExpanding = false;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// Each extra holds a string array resource id, 0 when absent; the four arrays
					// are read below and handed to expand together.
					final int filesResId = intent.getIntExtra(Intent_Extra_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Intent_Extra_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Intent_Extra_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Intent_Extra_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(Intent_Extra_FILENAME);
					// A null filename passes this test, so saving can still be requested;
					// savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(Intent_Extra_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							
							if (expander != null) {
								String files[], titles[], descriptions[], types[];
								
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								types = res.getStringArray(trackTypesResId);
	
								// The expander takes the source's base URL, title, description and
								// type, so the built playlist keeps them.
								expander.baseUrl = sourcePlaylist.baseUrl;
								expander.title = sourcePlaylist.title;
								expander.description = sourcePlaylist.description;
								expander.type = sourcePlaylist.type;
								playlist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					
					// Cancel from onStartCommand or onDestroy can end expand early; whatever build
					// produced is discarded and reported as CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
								
				if (playlist != null) {
					// AudioService is told first, then loadedPlaylist is replaced by the expanded
					// playlist before the broadcast, and saving, if asked, runs last so status
					// ends at SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Intent_Broadcast_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(Intent_Extra_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else {
					// Reached when no playlist was built, for example when getResources returned
					// null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			
			if (Intent_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds now, expanded or not; with none,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlistToSave = loadedPlaylist;
				final String filename = intent.getStringExtra(Intent_Extra_FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			else if (Intent_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Shared by SAVE and save-after-expand: checks its inputs, writes through a new
	 * PlaylistLoader, then broadcasts SAVED or an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
				
		if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
        }
		
		// Set here too because the expand path arrives with status EXPANDED; onDestroy checks
		// SAVING to leave this save running.
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so onStartCommand and onDestroy can reach the active save.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null)
			return;
		
		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Intent_Broadcast_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Intent_Extra_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
		}
				
	}
	
	/**
	 * Returns a playlist only when loading succeeds and the data is within maxAgeMillis; other
	 * paths return null with status set for the caller's broadcast, except cancellation, which
	 * leaves LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null)
			return null;
		
		Playlist result = null;
		try {
			// Taken before load so the age is measured against the time of the request.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			long elapsed = now - loader.timestamp;
			// Example: a max age of 86,400,000 and a timestamp 25 hours old give elapsed
			// 90,000,000, so the playlist is STALE; a timestamp in the future makes elapsed
			// negative and is STALE too.
			if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			result = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
			return result;
		}
		catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
	}
	
	/**
	 * Sends the current status, so callers set it first; filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Intent_Broadcast_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(Intent_Extra_STATUS, status.name());
    	if (filename != null)
    		broadcastIntent.putExtra(Intent_Extra_FILENAME, filename);
    	if (playlistId != null)
    		broadcastIntent.putExtra(Intent_Extra_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getLoadedPlaylist() {
		
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they need no reference to a
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		
		loadedPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		
		return ActionPrefix;
	}
}
