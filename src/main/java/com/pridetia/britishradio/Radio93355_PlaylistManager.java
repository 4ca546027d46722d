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
 * Helper service for handling playlists: loading, expanding and saving them
 * off the main thread, and reporting the outcome through local broadcasts.
 * <p>
 * Expansion builds a fuller playlist from string-array resources named in
 * the EXPAND intent.
 */
public class Radio93355_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX
		= "com.pridetia.britishradio.Radio93355.PlaylistManager.";

	// Name of the shared preferences holding the status
	private static final String PREFS_NAME
		= "com.pridetia.britishradio.Radio93355.PlaylistManager";

	// Extras use a prefix of their own
	private static final String EXTRA_PREFIX
		= "com.pridetia.britishradio.PlaylistManager.";

	// Intent actions this service can take
	private static final String
			ACTION_LOAD  = ACTION_PREFIX + "action.LOAD",
			ACTION_SAVE  = ACTION_PREFIX + "action.SAVE",
			ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
			ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String
			BROADCAST_PLAYLIST_LOADED       = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED       = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED       = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
			BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Intent extras
	private static final String
			EXTRA_FILENAME      = EXTRA_PREFIX + "extra.FILENAME",
			EXTRA_MAX_AGE_MS    = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
			EXTRA_STATUS        = EXTRA_PREFIX + "extra.STATUS",
			EXTRA_PLAYLIST_ID   = EXTRA_PREFIX + "extra.PLAYLIST_ID",
			EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	// SharedPreferences keys
	private static final String STATUS        = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
    /** The current playlist, shared with the rest of the app. */
    private static Playlist currentPlaylist;

	// Volatile so that a cancel arriving on another thread is seen promptly
	private volatile Playlist.PlaylistLoader  loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	/**
	 * Intent to load the playlist specified, ignoring its age.
	 * @param filename the playlist file to load.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93355_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero overrides the one-day default that onHandleIntent applies when this extra is
		// absent, so a load from this intent never comes back STALE.
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L); // Missing or zero means ignore expiry
		return intent;
	}

	/**
	 * Helper method to read the current status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
        // constant, so renaming a constant can break reads of an older stored value.
        if (sp != null && sp.contains(STATUS))
                ps = PlaylistStatus.valueOf(
                              sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return ps;
	}

	public static String getActionPrefix()
	{ return ACTION_PREFIX; }

	/**
	 * Set the current playlist, which later operations of this service
	 * work on.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{ Radio93355_PlaylistManager.currentPlaylist = playlist; }

	static Playlist getCurrentPlaylist()
	{ return currentPlaylist; }

	static boolean isExpanding(final ContextWrapper context)
	{ return getStatus(context) == PlaylistStatus.EXPANDING; }

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * Helper method to save the current status.
	 * 
	 * @param ps
	 */
	private void setStatus(final PlaylistStatus ps)
	{
		// Store the new status in a volatile field.
		this.status = ps;

		// Persist the new status in the shared preferences.
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null)
        {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null)
                {
                        ed.putString(STATUS, ps.name());
                        // commit() writes synchronously, so a status read from another component
                        // right after this call sees the new value.
                        ed.commit();
		}
         }
	}
	
	
	public Radio93355_PlaylistManager()
	{ super(Radio93355_PlaylistManager.class.getSimpleName()); }

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish on destroy; only a queued or running load is marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
      	&& (this.loader.isPending() || this.loader.isRunning()))
      	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.expander != null
				&& (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		super.onDestroy(); 
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
      if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{ // A playlist file "load" of an existing file named in the provided intent.
				this.setStatus(PlaylistStatus.LOADING);

				final String filename;
               	filename = intent.getStringExtra(EXTRA_FILENAME);

				// A missing extra means one day (86400000 ms); a value of zero or less disables
				// the age check in loadPlaylist.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
				
				if (filename == null || "".equals(filename))
				{ // No file specified to load
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					
					return;
				}

				final Playlist loadedPlaylist
					= loadPlaylist(filename, maxAgeMilliSecs);
				
				// Cancellation is checked after the load returns, so a cancel that arrives
				// mid-load still discards the result here.
				if (this.cancelled
						|| (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				// The status was already set by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING, or
				// still LOADING if the loader was never created), and
				// receivers read it from EXTRA_STATUS.
				if (loadedPlaylist == null)
				{ // No playlist loaded: broadcast this condition and stop

						final Intent bMsg = new Intent();
						bMsg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bMsg.addCategory(Intent.CATEGORY_DEFAULT);
						bMsg.putExtra(EXTRA_STATUS, this.status.name());
						bMsg.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(bMsg);

					return;
				}
				
				currentPlaylist = loadedPlaylist;
				
				if (loadedPlaylist != null)
				{
					final Intent bMsg = new Intent();
					bMsg.setAction(BROADCAST_PLAYLIST_LOADED);
					bMsg.addCategory(Intent.CATEGORY_DEFAULT);
					bMsg.putExtra(EXTRA_FILENAME, filename);
					bMsg.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					this.broadcastManager.sendBroadcast(bMsg);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{ // A playlist "expand" operation on a playlist already in memory
				this.setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;

				if (playlist == null)
				{ // We don't have a playlist to expand!
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				
				final String pId = playlist.id;

				final Playlist expandedPlaylist;

				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename passes this check; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfter
					= (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// The cancelled flag is never reset in this instance, so once set every later
				// expand in the same service lifetime ends here.
				if (this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					expandedPlaylist = null;

					return;
				}
				else
				{
					if (playlist != null)
					{
					  final Resources r = this.getResources();
					  if (r != null)
					  {
						this.expander
							= new Playlist.PlaylistExpander(playlist.id,
												   playlist.name);
						if (this.expander != null)
						{ // We've got a new expander, populate it with the playlist data we have
							// A missing or zero resource id makes getStringArray throw
							// Resources.NotFoundException, which is not caught in this method.
							final String[] filesElems
								= r.getStringArray(filesResId);
							final String[] titlesElems
								= r.getStringArray(titlesResId);
							final String[] descriptionsElems
								= r.getStringArray(descriptionsResId);
							final String[] trackTypesElems
								= r.getStringArray(trackTypesResId);

							this.expander.genre       = playlist.genre;
							this.expander.subtitle    = playlist.subtitle;
							this.expander.filename    = playlist.filename;
							this.expander.description = playlist.description;
					
							expandedPlaylist
								= this.expander.expand(filesElems, titlesElems,
													descriptionsElems, trackTypesElems)
											.build();
					
						}
						else // Unable to create an expander!
							expandedPlaylist = null; 
					  }
					  else // No resources
						  expandedPlaylist = null;
					}
					else // We don't have a playlist to expand!
						expandedPlaylist = null;
				}
					
				// Checked before the result so that an expansion cancelled midway is reported as
				// cancelled even if it built a playlist.
				if (this.expander != null
				  		&& this.expander.isCancelled())
				{ // Expander has been cancelled: broadcast
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, pId);

					return;
				}
				else if (expandedPlaylist != null)
				{ // Hand the expanded playlist to the audio service, then publish it
					// The status is set before the audio service is told, and the expanded
					// playlist object is passed.
					this.setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);
						
					// The expanded playlist replaces the shared static one before the broadcast,
					// so receivers calling getCurrentPlaylist see it.
					currentPlaylist = expandedPlaylist;
					
					// Broadcast completion
					if (expandedPlaylist != null)
					{
						final Intent bMsg = new Intent();
						bMsg.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bMsg.addCategory(Intent.CATEGORY_DEFAULT);
						bMsg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(bMsg);
					}
					
					if (saveAfter)
					{ // Save the now-expanded playlist, if requested
						this.savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{ // Playlist is unable to be expanded
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, pId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{ // Save the current playlist to the filename provided
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;

				final String filename
						= intent.getStringExtra(EXTRA_FILENAME);

				this.savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Saves the playlist to a file, and broadcasts an event if successful.
	 * @param playlist Playlist to save
	 * @param filename File to save playlist within.
	 */
	private final void savePlaylist(final Playlist playlist,
											 final String filename)
	{		
            if (playlist != null && filename != null && !"".equals(filename))
            {
               	// Status is set again because this method is also reached from EXPAND, where it
               	// was still EXPANDED.
               	this.setStatus(PlaylistStatus.SAVING);
               	
               	this.loader = new Playlist.PlaylistLoader(playlist);

               	if (this.loader == null)
               		return;
		            	
               	try
               	{
               		this.loader.save(this, filename);
               	
    					this.setStatus(PlaylistStatus.SAVED);
               	
               		final Intent bMsg = new Intent();
               		bMsg.setAction(Radio93355_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
               		bMsg.addCategory(Intent.CATEGORY_DEFAULT);
               		bMsg.putExtra(EXTRA_FILENAME, filename);
               		this.broadcastManager.sendBroadcast(bMsg);
               		
               		return;
           		}
           		catch (final IOException e)
           		{
           			e.printStackTrace();
           		}
          	}
            
            // Reached for a null playlist, an empty or null filename, and IOException alike; all
            // are reported as ERROR_SAVING.
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
	}
	
	/**
	 * Broadcasts an error message carrying the current status
	 * (which can be translated into a string for display by any receivers).
	 * @param filename the file used for load or saving, or null if N/A
	 * @param playlistId the playlist ID operated upon, or null if N/D or N/A
	 */
	private void broadcastError(final String filename,
			final String playlistId)
	{
		final Intent bMsg = new Intent();
		bMsg.setAction(BROADCAST_ERROR);
		bMsg.addCategory(Intent.CATEGORY_DEFAULT);
		// status is set before every call, so receivers get the specific failure or cancel reason.
		bMsg.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			bMsg.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bMsg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(bMsg);
	}

	/**
	 * Load a local playlist from the file named filename.
	 * @param filename the name of the local playlist file to load
	 * @param maxAgeMilliSecs the max age in milliseconds if the loaded playlist (<= 0 if no limit)
	 * @return the loaded playlist, or null if none was loaded
	 */
	private Playlist loadPlaylist(final String filename,
	                                   final long             maxAgeMilliSecs)
	{
		Playlist playlist = null;
	
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{			
				// The age is measured from the start of the load, not its end, so a slow read does
				// not add to the age.
				final long startTimeMillisecs = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				if (this.loader.isCancelled()
						|| this.loader.hasFailed())
				{
					if (!this.loader.isCancelled())
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				final long currentPlaylistAgeMilliSecs
					= startTimeMillisecs - this.loader.timestamp;
					
				// Example: with a limit of 86400000 ms, a file saved 90000000 ms before the load
				// started is stale; a save time later than the start time also counts as stale.
				if (maxAgeMilliSecs > 0 && (
						currentPlaylistAgeMilliSecs < 0 // < 0 means modification date set in future! 
					   	|| currentPlaylistAgeMilliSecs > maxAgeMilliSecs ))
				{ // Saved playlist has expired
					this.setStatus(PlaylistStatus.STALE);
					
					return playlist; // Return a null playlist to indicate expiry!
				}
				
				playlist = this.loader.createPlaylist(this);
		
				this.setStatus(PlaylistStatus.FRESH);
							
				// The audio service is told only about a fresh playlist, never a stale or failed
				// one.
				AudioService.onPlaylistLoaded(playlist);   				
			}
			catch (final FileNotFoundException e)
			{
				// Will return null playlist
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
		    catch (final IOException e)
			{
		        e.printStackTrace();
			    this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent,
									  final int flags,
									  final int startId)
	{
		if (intent != null)
		{ // Signal any running expander/load/save operation
			final String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread, while
			// onHandleIntent would only see the intent after the current work finishes.
			if (ACTION_CANCEL.equals(action))
			{ // Cancel any currently running load or expand
				
				// Set the cancellation flag
				this.cancelled = true; 
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel(); // Cancel any running expansion
				
				
				// This stops any queued intents, after any current intent completes  
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
