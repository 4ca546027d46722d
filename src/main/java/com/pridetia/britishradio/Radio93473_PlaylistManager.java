/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action, and reports each outcome to in-process receivers through
 * LocalBroadcastManager. Each step records a PlaylistStatus both in the volatile field and in
 * private shared preferences, so the static readStatus helpers can answer from any context without
 * a service instance. The loaded or expanded playlist is kept in a static field that later expand
 * and save requests read, so a load must succeed before expand or save has anything to work on.
 * Cancel intents are acted on in onStartCommand on the main thread, which flags the loader and
 * expander that the worker thread checks.
 */
package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio93473_PlaylistManager extends IntentService
{

	private final static String ACTION_PREFIX   		 = "com.pridetia.britishradio.Radio93473.PlaylistManager.";
	
	public  final static String ACTION_LOAD              = ACTION_PREFIX + "action.LOAD";
	public  final static String ACTION_EXPAND            = ACTION_PREFIX + "action.EXPAND";
	public  final static String ACTION_SAVE              = ACTION_PREFIX + "action.SAVE";
	public  final static String ACTION_CANCEL            = ACTION_PREFIX + "action.CANCEL";

	public  final static String EXTRA_FILENAME           = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
	public  final static String EXTRA_FILES_RES_ID       = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	public  final static String EXTRA_TITLES_RES_ID      = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	public  final static String EXTRA_DESCRIPTIONS_RES_ID= "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public  final static String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public  final static String EXTRA_MAX_AGE_MILLISECS  = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public  final static String EXTRA_STATUS             = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
	public  final static String EXTRA_PLAYLIST_ID        = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
	public  final static String EXTRA_SAVE_AFTER_EXPANDING="com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private final static String SHAREDPREFS_NAME         = "com.pridetia.britishradio.Radio93473.PlaylistManager";
	private final static String SHAREDPREF_KEY_STATUS    = "STATUS";
	
	public  final static String BROADCAST_ACTION_PREFIX   = ACTION_PREFIX + "broadcast.";

	public  final static String BROADCAST_PLAYLIST_LOADED   = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public  final static String BROADCAST_PLAYLIST_NOT_LOADED= BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public  final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public  final static String BROADCAST_PLAYLIST_SAVED    = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public  final static String BROADCAST_ERROR             = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * These hold the loader and expander of the request in progress. They are volatile because
	 * onStartCommand and onDestroy cancel them on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistLoader  loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set once a cancel intent arrives. Load checks it after loading, and expand checks it before
	 * expanding.
	 */
	private volatile boolean                cancelled;
	
	/**
	 * Holds the last status passed to setStatus. broadcastError and the not-loaded broadcast copy
	 * its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus         status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager           broadcaster;

	/**
	 * This field is static, so every instance and the static accessors share it, and the playlist
	 * outlives the service, which an IntentService stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Radio93473_PlaylistManager()
	{
		super("Radio93473_PlaylistManager");
	}

	
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent built without this
     * extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
    	final Intent intent = new Intent(ACTION_LOAD,null,context,Radio93473_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
	
	
    /**
     * Returns null when the loader is still running or was cancelled, or when the file failed to
     * load, was stale, missing or unreadable. Every case except running or cancelled records a
     * status. On success it also notifies AudioService before returning.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{
		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		
		if(loader == null)
		{
			return null;
		}
		try
		{
			// The time is taken before loading, so the age is measured from when the request
			// started, not from when the read ended.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);

			if(loader.isRunning() || loader.isCancelled())
			{
				//don't update the status
				return newPlaylist;
			}
			if(loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				return newPlaylist;
			}
			
			final long age = now - loader.timestamp;
			
			// Example: with a max age of one day (86,400,000 ms), a timestamp 90,000,000 ms before
			// now gives STALE. A timestamp in the future gives a negative age and is also treated
			// as stale.
			if(maxAgeMilliSecs > 0 && (age < 0L || age > maxAgeMilliSecs))
			{
				setStatus(PlaylistStatus.STALE); 
				return null;
			}
			
			newPlaylist = loader.createPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(newPlaylist);

		}
		catch(final FileNotFoundException e)
		{
			// This handler comes ahead of the general IOException handler because it is a
			// subclass; in the other order, it would never reach its own NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(final IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return newPlaylist;
	
	}

    
    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none was ever stored.
     * valueOf throws IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
    	PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
    	final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
    	
    	if(sharedPrefs != null && sharedPrefs.contains(SHAREDPREF_KEY_STATUS))
    	{
    		final String statusName = sharedPrefs.getString(SHAREDPREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
    		returnStatus = PlaylistStatus.valueOf(statusName);
    	}
    	
    	return returnStatus;
    }
	
    public static String getActionPrefix()
	{
    	return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist newCurrentPlaylist)
	{
		currentPlaylist = newCurrentPlaylist;
	}
	
    /**
     * Writes the playlist through a loader wrapping it, then broadcasts PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING
     * plus an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		
		if(loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			final Intent intent = new Intent();
			intent.setAction(Radio93473_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
			return;
		}
		catch(final IOException e)
		{
			e.printStackTrace();
		}
		
		// Reached only when save threw, because the success path returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    
    /**
     * commit() persists synchronously, so readStatus sees the new value before any broadcast that
     * follows this call.
     */
    private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		
		final SharedPreferences sharedPrefs = getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		
		if(sharedPrefs != null)
		{
			final SharedPreferences.Editor edit = sharedPrefs.edit();
			
			if(edit != null)
			{
				edit.putString(SHAREDPREF_KEY_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}
	
    /**
     * The filename and playlist id extras are added only when non-null, so receivers cannot rely
     * on their presence.
     */
    private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
    static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		 // Created before any intent is handled, because every result path sends through it.
		 broadcaster = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy()
	{
    	// While the status is SAVING, the loader is left alone so destroying the service does not
    	// cut a save short. Otherwise, a loader that is loading or saving is flagged cancelled.
    	if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
    	
    	// Running or pending expansions are cancelled so they stop along with the service.
    	if(builder != null && (builder.isRunning() || builder.isPending()))
		{
			builder.cancel();
		}
    	
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				// LOADING is recorded before the filename is checked, so isLoadingOrExpanding
				// reports true from the moment the request starts.
				setStatus(PlaylistStatus.LOADING);
			
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit, while createLoadIntent passes 0 for no
				// limit.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
				
				// A cancel flag from onStartCommand, a loader still running, or a cancelled
				// expander each end the request as CANCELLED_LOADING, replacing whatever status
				// loadPlaylist set.
				if(cancelled || (loader != null && loader.isRunning()) || (builder != null && builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING); 
					broadcastError(filename, null);
					return;
				}
				
				
				if(newPlaylist != null)
				{
					if(newPlaylist != null)
					{

						final Intent broadCastIntent = new Intent();
						broadCastIntent.setAction(Radio93473_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast is sent, so a
						// receiver calling getCurrentPlaylist gets the new one.
						setCurrentPlaylist(newPlaylist);
						broadCastIntent.putExtra(EXTRA_FILENAME, filename);
						broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(broadCastIntent);
					}
				}
				else
				{
					final Intent broadCastIntent = new Intent();
					broadCastIntent.setAction(Radio93473_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// status carries the reason loadPlaylist set, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing loaded.
					broadCastIntent.putExtra(EXTRA_STATUS, status.name());
					broadCastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadCastIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist left by a previous load or expand. Without one,
				// it fails at once with ERROR_EXPANDING.
				final Playlist playlistToExpand = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;
				
				if(playlistToExpand != null)
				{
					playlistId = playlistToExpand.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// All four resource-id extras must be supplied, because with the default 0,
				// getStringArray throws Resources.NotFoundException.
				final int        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int       titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int  descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String       filename  = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs the flag and a filename that is not empty. A null
				// filename passes this test and is then rejected in savePlaylist.
				final boolean    saveAfter    = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else
				{
					if(playlistToExpand != null)
					{
						final Resources resources = getResources();
						
						if(resources != null)
						{
							
							builder = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							
							if(builder != null)
							{
			                    final String[] names            = resources.getStringArray(filesResId);
			                    final String[] titles           = resources.getStringArray(titlesResId);
			                    final String[] descriptions     = resources.getStringArray(descriptionsResId);
			                    final String[] track_type       = resources.getStringArray(trackTypesResId);

			    				// Metadata is copied from the source playlist, so the expanded one
			    				// keeps its source path, update time, URL and flags.
			    				builder.sourcePath  = playlistToExpand.sourcePath;
			                    builder.lastUpdated = playlistToExpand.lastUpdated;
			                    builder.sourceUrl   = playlistToExpand.sourceUrl;
			                    builder.flags       = playlistToExpand.flags;
			                    
			                    expandedPlaylist = builder.expand(names, titles, descriptions, track_type).build();
							}
						}
					}
				}
				
				// This is checked after expansion because onStartCommand can cancel the expander
				// while expand runs.
				if(builder != null && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if(expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told before the broadcast and before the optional save.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if(expandedPlaylist != null)
					{
						final Intent broadCastIntent = new Intent();
						broadCastIntent.setAction(Radio93473_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadCastIntent);
					}
					
					if(saveAfter)
					{
						// The save runs right after on the same worker thread, so its statuses
						// (SAVING, then SAVED or ERROR_SAVING) overwrite EXPANDED.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			}
			else if(ACTION_SAVE.equals(action))
			{
				// If there is no current playlist or filename, savePlaylist immediately replaces
				// this SAVING with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}

	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startID)
	{
		if(intent != null)
		{
			// Cancel is acted on here rather than in onHandleIntent, because that queue runs one
			// intent at a time and would only see the cancel after the current work finished.
			if(ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(builder != null)
				{
					builder.cancel();
				}
				
				// stopSelf() ends the service, and onDestroy then cancels any loader or expander
				// still active.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, so it later reaches the empty
		// ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startID);
	}

}
