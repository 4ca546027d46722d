/*
 * Runs as an IntentService that loads a cached playlist from a file, expands the current playlist
 * with tracks from string-array resources, and saves it, reporting each outcome as a local
 * broadcast. LOAD, EXPAND and SAVE intents are handled one at a time on the worker thread by
 * onHandleIntent, while CANCEL is caught earlier in onStartCommand, which sets a flag and cancels
 * the active loader or expander. Every status change is written both to a volatile field and to
 * shared preferences, so the static helpers can read it without a reference to the service. The
 * loaded or expanded playlist lives in a static field that EXPAND and SAVE read as their input, so
 * one must be loaded or set with setCurrentPlaylist before either can succeed. AudioService is
 * told of each fresh or expanded playlist before the matching broadcast goes out.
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

public class Radio93411_PlaylistManager extends IntentService
{
    /**
     * Shared by all callers and service instances: replaced after a successful load or expand and
     * by setCurrentPlaylist, and read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes it on the worker thread; broadcastError sends whatever value it holds when called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the latest load or save, kept so CANCEL and onDestroy can mark it cancelled; it is
	 * replaced on each load or save and never cleared.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never reset, so for the rest of this instance every later LOAD and
	 * EXPAND ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every result goes out through LocalBroadcastManager, so only receivers
	 * registered in this app process get it.
	 */
	private LocalBroadcastManager broadcaster;

	//--------------------------------------------------------------------------------

	public static final String ACTION_CANCEL         = "com.pridetia.britishradio.Radio93411.PlaylistManager.action.CANCEL";
	/**
	 * Matched in onHandleIntent; CANCEL is acted on in onStartCommand instead, because the work
	 * queue would reach it only after the running request finished.
	 */
	public static final String ACTION_LOAD           = "com.pridetia.britishradio.Radio93411.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE           = "com.pridetia.britishradio.Radio93411.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND         = "com.pridetia.britishradio.Radio93411.PlaylistManager.action.EXPAND";

	/**
	 * LOADED carries filename and playlist id, EXPANDED the id, SAVED the filename, NOT_LOADED the
	 * status and filename, and ERROR the status plus filename or id when known.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED     = "com.pridetia.britishradio.Radio93411.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.pridetia.britishradio.Radio93411.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED      = "com.pridetia.britishradio.Radio93411.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR               = "com.pridetia.britishradio.Radio93411.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a prefix without the Radio93411 segment that getPrefix returns, so senders
	 * should use these constants rather than build keys from getPrefix.
	 */
	public static final String EXTRA_FILENAME                  = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID              = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID             = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID        = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Read as a long; when absent it falls back to DEFAULT_MAX_AGE, and any value of zero or below
	 * turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS         = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID               = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS                    = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
	
	public static final String PREFS_NAME                      = "com.pridetia.britishradio.Radio93411.PlaylistManager";

	private static final String PREF_STATUS                    = "STATUS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, computed in int arithmetic, which fits below 2^31 before
	 * being widened to long.
	 */
	static final long DEFAULT_MAX_AGE    = 1000 * 60 * 60 * 24; // 24 hours
	
	//--------------------------------------------------------------------------------

	public static String getPrefix() 
	{
		// Matches the prefix of the action and broadcast names but not that of the extra keys.
		return "com.pridetia.britishradio.Radio93411.PlaylistManager.";
	}
	
	//--------------------------------------------------------------------------------

	public Radio93411_PlaylistManager()
	{
		// The name passed to super names the IntentService worker thread.
		super(Radio93411_PlaylistManager.class.getSimpleName());
	}

	//--------------------------------------------------------------------------------
	// Static methods
	//--------------------------------------------------------------------------------

	static Intent createLoadIntent(Context context, String filename)
	{
        // Builds an explicit LOAD intent aimed at this service; the caller still has to start it,
        // for example with startService.
        Intent intent = new Intent(Radio93411_PlaylistManager.ACTION_LOAD, null, context, Radio93411_PlaylistManager.class);  
      
        intent.putExtra(Radio93411_PlaylistManager.EXTRA_FILENAME, filename);  
        
        // A max age of 0 disables the age check
        intent.putExtra(Radio93411_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);  
        
        return intent;
	}
	
	//--------------------------------------------------------------------------------

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// Returns UNKNOWN when the key was never written; Enum.valueOf throws
		// IllegalArgumentException if the stored string is not a constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null && settings.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	//--------------------------------------------------------------------------------

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	//--------------------------------------------------------------------------------

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		// These helpers read the persisted status, so an activity can query them without binding
		// to the service.
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	//--------------------------------------------------------------------------------

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	//--------------------------------------------------------------------------------

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Replaces the playlist that the next EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	//--------------------------------------------------------------------------------
	// Instance methods
	//--------------------------------------------------------------------------------

    private void setStatus(PlaylistStatus status)
    {
    	// The field is set first so a broadcastError right after reports the new status; commit
    	// writes synchronously, so getStatus sees the value once this returns.
    	this.status = status;
    	
    	// Save the status in shared preferences so it can be accessed statically
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);	    	
    	if (settings != null)
    	{
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null)
    		{
    			editor.putString(PREF_STATUS, status.name());
    			editor.commit();
    		}
    	}
    }

	//--------------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Runs on the main thread as each intent arrives, so a CANCEL takes effect while a LOAD or
    	// EXPAND is still running on the worker thread.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    	{
    		cancelled = true;

    		// Both the loader and the expander are only flagged here; the worker checks
    		// isCancelled after load or expand returns and then reports the cancellation.
    		if (loader != null)
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		
    		if (expander != null)
    			expander.cancel();

    		// Stop the service
    		
    		stopSelf();
    	}

    	// The intent, CANCEL included, still goes to super, which passes it to the IntentService
    	// queue; onHandleIntent does nothing for CANCEL.
    	return super.onStartCommand(intent, flags, startId);
    }

	//--------------------------------------------------------------------------------

    @Override  
    public void onCreate()
    {  
        super.onCreate();  
       
        // Get the LocalBroadcastManager instance used to send the results
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	//--------------------------------------------------------------------------------
	
	@Override
	public void onDestroy()
	{
		// If we're saving don't cancel the loader, so that the save can finish
		
		if (status != PlaylistStatus.SAVING && loader != null)
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		// The expander is cancelled even while saving, unlike the loader above.
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();

		super.onDestroy();
	}
	
	//--------------------------------------------------------------------------------
	// Internal methods
	//--------------------------------------------------------------------------------

    /**
    *
    * Perform the requested action.
    *  
    * For ACTION_LOAD, load the playlist from the given file and broadcast the status back to the sender.
    * 
    * For ACTION_EXPAND, expand the current playlist with the tracks from the given resources,
    * store the result in the current playlist and broadcast the status back to the sender.
    * 
    * For ACTION_SAVE, save the current playlist to the given file.
    * 
    */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Playlist playlist = null;

		if (intent != null) 
		{
			// This service supports the actions LOAD, EXPAND, SAVE and CANCEL.
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) 
			{
				// Set before validation so static callers see LOADING for the whole request,
				// including when it fails at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// Intents from createLoadIntent carry 0 and skip the age check; intents without
	    		// the extra get the 24-hour default.
	    		final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
	    		
				// If we can't read the filename then we can't load the playlist
	    		
				if (filename == null || "".equals(filename))
				{
				    // A null filename stays null here, so broadcastError then leaves it out of the
				    // error broadcast.
				    setStatus(PlaylistStatus.ERROR_LOADING);
				    broadcastError(filename, null);
					return;
				}

				// Load the playlist from the cache
				
				playlist = loadPlaylist(filename, maxAgeMilliSecs);
				
				// loadPlaylist returns null for a cancelled loader without changing status, so
				// CANCELLED_LOADING is set here; the flag also covers a CANCEL that arrived during
				// loading.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
				    setStatus(PlaylistStatus.CANCELLED_LOADING);
				    broadcastError(filename, null);
					return;
				}
				
				// If there was an error loading we can't expand the playlist
				
				if (playlist != null)
				{
				    // Broadcast the result
				    if (playlist != null)
				    {	
					    Intent broadcastIntent = new Intent();  
					    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
					    // currentPlaylist is replaced before sending, so receivers calling
					    // getCurrentPlaylist already get the new playlist; status stays FRESH as
					    // loadPlaylist left it.
					    currentPlaylist = playlist;
					    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
					    broadcaster.sendBroadcast(broadcastIntent);  
				    }
				}
				else
				{
				    Intent broadcastIntent = new Intent();  
				    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
				    // Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
				    // ERROR_LOADING, so receivers can tell a missing cache from a failure.
				    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    broadcaster.sendBroadcast(broadcastIntent);  					
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);

				// If there's no current playlist  then we can't expand it!
				
				Playlist currentPlaylistLocal = currentPlaylist;
				// The static field is read once into a local, so a setCurrentPlaylist during
				// expansion does not change the playlist being expanded.
				if (currentPlaylistLocal == null)
				{
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError((String)null, (String)null);
					return;					
				}
								
				// Captured now so the error broadcasts after expansion can still name the
				// playlist.
				final String playlistId = currentPlaylistLocal.id;

				// Each id defaults to 0; Resources.getStringArray throws
				// Resources.NotFoundException for an id that does not exist, so all four extras
				// must be set.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saving needs the extra set to true and a non-empty filename; a null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Expand the playlist by fetching all tracks
				
				if (cancelled)
				{
					playlist = null;
				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    broadcastError((String)null, currentPlaylistLocal.id);					
				    return;
				}
				else if (currentPlaylistLocal != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Stored in the field before expand runs, so a CANCEL arriving meanwhile
						// can reach it.
						expander = new Playlist.PlaylistExpander(currentPlaylistLocal.id, currentPlaylistLocal.name);
						if (expander != null)
						{
							String[] files= resources.getStringArray(filesResId);
							String[] titles= resources.getStringArray(titlesResId);
							String[] descriptions= resources.getStringArray(descriptionsResId);
							String[] trackTypes= resources.getStringArray(trackTypesResId);

							// Copy the playlist header into the expander
							Playlist.PlaylistExpander expanderLocal = expander;
							expanderLocal.songCount = currentPlaylistLocal.songCount;
							expanderLocal.jingleCount = currentPlaylistLocal.jingleCount;
							expanderLocal.adCount = currentPlaylistLocal.adCount;
							expanderLocal.totalDuration = currentPlaylistLocal.totalDuration;
							
							playlist = expanderLocal.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after expand returns, so a cancelled expansion never replaces
				// currentPlaylist or notifies AudioService, even if build produced a playlist.
				if (expander != null && expander.isCancelled())
				{
				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    broadcastError((String)null, playlistId);					
					return;
				}
				
				// Broadcast the result
				if (playlist != null)
				{	
				    // AudioService gets the playlist before currentPlaylist is replaced and the
				    // broadcast is sent; if saving follows, savePlaylist overwrites this status
				    // with SAVING, then SAVED or ERROR_SAVING.
				    setStatus(PlaylistStatus.EXPANDED);
				    
				    // This is passed the expanded result.
				    AudioService.onPlaylistExpanded(playlist);
					    
				    if (playlist != null)
				    {	
					    Intent broadcastIntent = new Intent();  
					    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
					    currentPlaylist = playlist;
					    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
					    broadcaster.sendBroadcast(broadcastIntent);  
				    }
				    
				    // Save the expanded playlist to the user-defined playlist.
				    
				    if (saveAfterExpanding)
				    	savePlaylist(playlist, filename);
				}
				else
				{
				    // Reached when expansion produced no playlist, for example when getResources
				    // returned null.
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError((String)null, playlistId);					
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Setting SAVING before the save starts is what keeps onDestroy from cancelling
				// the loader.
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the static field holds at this point; a null playlist ends as
				// ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
								
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// Cancelling is handled in onStartCommand
			}
		}		
	}

	//--------------------------------------------------------------------------------
	
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		// A missing playlist or filename fails before any loader is created; the error broadcast
		// carries the filename only when it is non-null.
		if (playlistToSave == null || filename == null || "".equals(filename))
		{
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
			return;					
		}

		// Set again here because the EXPAND path calls this method too, and onDestroy spares the
		// loader only while the status is SAVING.
		setStatus(PlaylistStatus.SAVING);
				
		// The loader is stored in the field so CANCEL and onDestroy can reach it; an IOException
		// from save is the only failure reported as an error here.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null)
			return;

		try
		{
			loader.save(this, filename);
		    // SAVED is reached only when save returns without throwing.
		    setStatus(PlaylistStatus.SAVED);
			
		    // Send the broadcast

		    Intent broadcastIntent = new Intent();  
		    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
		    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    broadcaster.sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		}		
	}
	
	/**
	 * Private helper method for handling PlaylistService errors by broadcasting action BROADCAST_ERROR
	 * and including the current state of the status, filename and the playlist ID
	 */
	private void broadcastError(String filename, String playlistId)
	{
	    Intent broadcastIntent = new Intent();  
	    broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
	    // Status is read from the field at send time, so every caller sets the error status with
	    // setStatus just before calling this.
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) 
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null) 
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcaster.sendBroadcast(broadcastIntent);
	}
	
	//--------------------------------------------------------------------------------
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		// Returns a playlist only when the file loads and passes the age check; otherwise it
		// returns null, leaving a status that says why.
		Playlist playlist = null;
		
		// Stored in the field before loading so a CANCEL can flag it while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;

		try
		{
			// Fetch the playlist from storage
			
			final long currentTimeMillis = System.currentTimeMillis();
			
			// The time was captured before loading, so time spent inside load does not count
			// toward the playlist's age.
			loader.load(this, filename);
	        // A cancelled loader returns null without a status change, leaving onHandleIntent to
	        // report CANCELLED_LOADING.
	        if (loader.isCancelled() || loader.hasFailed()) 
			{
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// Example: now 100,000,000 and timestamp 10,000,000 give an age of 90,000,000, above
			// the 86,400,000 default, so the playlist is STALE; a timestamp after now gives a
			// negative age, also STALE.
			final long actualMaxAge = (currentTimeMillis - loader.timestamp);
			
			// If the timestamp is invalid or in the future then the playlist is considered invalid
			// If the timestamp is too old then the playlist is considered invalid
			
			if (maxAgeMilliSecs > 0 && (actualMaxAge < 0 ||  actualMaxAge > maxAgeMilliSecs)) 
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			// FRESH and the AudioService call come only after createPlaylist returns, before
			// onHandleIntent stores the playlist and broadcasts it.
			playlist = loader.createPlaylist(this);
			
            setStatus(PlaylistStatus.FRESH);
			
		    // Set the audio service to use this new playlist
            AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			// This is not a failure, it simply means that there's no local cached play list
            setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			// Any other IOException counts as a load error, unlike FileNotFoundException above,
			// and the method returns null.
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}		
		
		return playlist;
	}
}
