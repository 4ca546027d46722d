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
 * A {@link Service} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * {@link IntentService} will receive the Intents, launch a worker thread, and stop the service as appropriate.
 * <p>
 * All requests are handled on a single worker thread -- they may take as long as necessary (and will not block the
 * application's main loop), but only one request will be processed at a time.
 *
 */
public class Radio93413_PlaylistManager extends IntentService
{
	/**
	 * Intent action prefix for service messages 
	 */
	private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93413.PlaylistManager.";
	
	/**
	 * Intent actions to listening {@link BroadcastReceiver}s
	 */
	private static final String ACTION_SERVICE_REQUEST_PREFIX             = ACTION_PREFIX + "action.";
	private static final String ACTION_SERVICE_BROADCAST_PREFIX           = ACTION_PREFIX + "broadcast.";
	public  static final String ACTION_PLAYLIST_LOAD                      = ACTION_SERVICE_REQUEST_PREFIX + "LOAD";
	public  static final String ACTION_PLAYLIST_SAVE                      = ACTION_SERVICE_REQUEST_PREFIX + "SAVE";
	public  static final String ACTION_PLAYLIST_EXPAND                    = ACTION_SERVICE_REQUEST_PREFIX + "EXPAND";
	public  static final String BROADCAST_ACTION_PLAYLIST_LOADED          = ACTION_SERVICE_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public  static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED      = ACTION_SERVICE_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public  static final String BROADCAST_ACTION_PLAYLIST_SAVED           = ACTION_SERVICE_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public  static final String BROADCAST_ACTION_PLAYLIST_EXPANDED        = ACTION_SERVICE_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public  static final String BROADCAST_ACTION_LOAD_EXPAND_ERROR        = ACTION_SERVICE_BROADCAST_PREFIX + "ERROR";
	public  static final String ACTION_CANCEL                             = ACTION_SERVICE_REQUEST_PREFIX + "CANCEL";
	
	/**
	 * Intent extras for service requests and result broadcasts
	 */
	private static final String EXTRA_PREFIX                  = "com.pridetia.britishradio.PlaylistManager.extra.";
	public  static final String EXTRA_FILENAME                = EXTRA_PREFIX + "FILENAME";
	public  static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "FILES_RES_ID";
	public  static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "TITLES_RES_ID";
	public  static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public  static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public  static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "PLAYLIST_ID";
	public  static final String EXTRA_STATUS                  = EXTRA_PREFIX + "STATUS";
	public  static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public  static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * SharedPreferences file for public inter-thread communication, and for broadcast receivers outside this class
	 */
	private static final String SHARED_PREFS_PUBLIC_NAME = "com.pridetia.britishradio.Radio93413.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	
	/**
	 * The current status of this service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The current active {@link Playlist} loader
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * The current active {@link Playlist} expander
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set if the loading/saving/expanding of a playlist has been cancelled by the caller
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Local Broadcast Manager used to send report status back to the application with Intent broadcasts
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The most recently loaded or expanded playlist
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Constructor
	 */
	public Radio93413_PlaylistManager()
	{
		super("Radio93413_PlaylistManager");
	}
	
	/**
	 * Creates a request to load the given playlist file without checking its age
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Radio93413_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero makes loadPlaylist skip the freshness check, so any readable file is
		// accepted however old.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Called upon creation of the Service
	 */
	@Override public void onCreate()
	{
		super.onCreate();
		
		// Initialise the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cleans up when the Service is destroyed
	 */
	@Override public void onDestroy()
	{
		// Cancel any async tasks currently in progress
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		// Call the superclass
		super.onDestroy();
	}
	
	/**
	 * Responds to requests sent to the service.  Depending on the nature of the request,
	 * the service will load the playlist, save it back to file, or expand it with
	 * tracks taken from resource arrays.
	 * 
	 * @param intent the request intent
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		
		final String intentAction = intent.getAction();
		if (ACTION_PLAYLIST_LOAD.equals(intentAction))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename    = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the freshness window is one day: 1000 * 60 * 60 * 24 = 86,400,000
			// ms, kept long by the trailing L.
			long maxAgeMillis  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);  // Default 1 day
			
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// The cancel flag is checked before the result, so a playlist that finished loading
			// after a cancel is dropped rather than published.
			if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static current playlist is replaced only on success, so a failed load
					// keeps the previous one for later expand and save requests.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell the reasons apart.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_PLAYLIST_EXPAND.equals(intentAction))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			Playlist expandedPlaylist = null;
			String playlistId = null;
			String filename = null;
			boolean saveAfterExpanding = false;
			
			if (playlist != null)
			{
				playlistId             = playlist.id;
				// A missing resource id defaults to 0, which Resources.getStringArray rejects by
				// throwing Resources.NotFoundException.
				int filesResId         = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
				int titlesResId        = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
				int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
				filename               = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				saveAfterExpanding     = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelRequested)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.format = playlist.format;
							expander.mode = playlist.mode;
							expander.options = playlist.options;
							expander.flags = playlist.flags;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// The expander field is not cleared between requests, so a cancel left on an earlier
			// expander still reports this request as cancelled.
			if ((playlist != null) && (expander != null) && (expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				// Notify the AudioService that the playlist has been expanded
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding)
				{
					// The save runs on this worker thread after the expanded broadcast, so
					// receivers see EXPANDED before SAVING and SAVED.
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_PLAYLIST_SAVE.equals(intentAction))
		{
			// A save with no current playlist or an empty filename ends in ERROR_SAVING and an
			// error broadcast.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist  = getCurrentPlaylist();
			String filename    = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(intentAction))
		{
			// Cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Called by the system each time service is started
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// On receiving a cancel request, set the flag, cancel the loader or expander if there is one 
		// and immediately stop the service.
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// This runs on the main thread while onHandleIntent may be busy on the worker,
				// which is why these fields are volatile. The flag is never reset, so every later
				// request on this instance counts as cancelled.
				cancelRequested = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy; the worker's current request is left to
				// notice the cancel flags itself.
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads a {@link Playlist} from file
	 * @param filename the filename of the file housing the playlist to load
	 * @param maxAgeMillis the maximum number of milliseconds that may have elapsed since the Playlist was last modified
	 *                     before it is considered stale; zero or negative disables the check
	 * @return The {@link Playlist} loaded from file, or null if it was not loaded or if it was not fresh<br>
	 *         (i.e. if the difference between the current time and the playlist's last modified stamp is 
	 *         negative or greater than maxAgeMillis)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist loadedPlaylist = null;
		PlaylistStatus finalStatus = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Read the current system time
				long now = System.currentTimeMillis();
				
				// Load the playlist into memory
				loader.load(this, filename);
				
				// A cancelled load leaves finalStatus null, so the status stays LOADING
				// and the caller falls through to the cancel broadcast.
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Cancelled: leave the status unchanged
					if (loader.hasFailed())
					{
						finalStatus = PlaylistStatus.ERROR_LOADING;
					}
				}
				else
				{
					// Make sure the playlist is still fresh (i.e. it has not expired)
					long diff = now - loader.timestamp;
					// A negative diff means the file's stamp is ahead of the clock; it counts as
					// stale unless the check is disabled.
					if ((maxAgeMillis <= 0) || ((diff >= 0) && (diff <= maxAgeMillis)))
					{
						loadedPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Notify the AudioService of the loaded playlist
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else
					{
						finalStatus    = PlaylistStatus.STALE;
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				finalStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				finalStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (finalStatus != null)
			{
				setStatus(finalStatus);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Saves a playlist to file
	 * @param playlist the playlist to save
	 * @param filename saves the playlist to the specified filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// The status starts as failure and changes only after save returns, so any IOException
		// falls through to the error broadcast.
		PlaylistStatus finalStatus = PlaylistStatus.ERROR_SAVING;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field is reused for saving, which lets onDestroy know not to cancel it
			// during SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					finalStatus = PlaylistStatus.SAVED;
					setStatus(finalStatus);
					
					// Broadcast a message indicating that the playlist has been saved successfully
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		// If we weren't successful, broadcast an error message
		if (finalStatus == PlaylistStatus.ERROR_SAVING)
		{
			setStatus(finalStatus);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the current status
	 * @param status the new current status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The status is written to shared preferences with commit(), a blocking write, so
		// readStatus in another component sees it as soon as this returns.
		this.status = status;
		
		// Get the shared preferences object
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_PUBLIC_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Get the preferences editor
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Write the status setting to the preferences
				editor.putString(SHARED_PREF_STATUS, status.name());
				
				// Commit changes
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error report with the given filename or the given playlistId
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_LOAD_EXPAND_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the one set just before this call, so every caller must call
		// setStatus first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * @return the prefix of the service's intent actions
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * @return the status of the last task performed
	 */
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		// Retrieve the hook to the shared preferences file 
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_PUBLIC_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			playlistStatus = PlaylistStatus.valueOf((prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name())));
		}
		
		// Return the retrieved status
		return playlistStatus;
	}
	
	/**
	 * @return true if the service is currently expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return true if the service is currently loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.LOADING) ||
				(playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * @return true if the service is currently saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.SAVING) ||
				(playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * @return the current {@link Playlist}
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Updates the current playlist
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Radio93413_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
