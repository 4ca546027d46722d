/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, with
 * the intent's action choosing the branch in onHandleIntent. Each step writes a PlaylistStatus to
 * a field and to private shared preferences, so the static query methods can read progress without
 * a service instance. Results go out as local broadcasts that carry the status name, the filename
 * and the playlist id as extras. The loaded or expanded playlist is kept in a static field that
 * the expand and save actions read, so a load or setCurrentPlaylist must come first. Cancel
 * intents are acted on in onStartCommand, while an earlier job may still be running.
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

// Service that loads/saves/expands Playlists
// Can be started by sending it an intent (e.g. to load a playlist, expand the current playlist, save the playlist etc)
// Sends back a local broadcast to notify when it's succeeded/failed
public class Radio93258_PlaylistManager extends IntentService
{
	// Get the current status stored in a shared preference
	static PlaylistStatus getStatus( ContextWrapper contextWrapper )
	{
		// Stays UNKNOWN when no status has been written yet; valueOf throws
		// IllegalArgumentException for a stored string that names no constant, and setStatus only
		// stores name() values.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			PREFERENCES_NAME,
			Context.MODE_PRIVATE);
		if( sharedPreferences != null && sharedPreferences.contains( "STATUS" ) )
			status =
				PlaylistStatus.valueOf(
					sharedPreferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		return status;
	}
	
	// Is it loading or expanding a playlist?
	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
	{
		// Each call reads shared preferences rather than the instance field, because these static
		// helpers may run where no service instance is reachable.
		PlaylistStatus status = getStatus( contextWrapper );
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	// Is it saving or expanding a playlist?
	static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = getStatus( contextWrapper );
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	// Is it expanding a playlist?
	static boolean isExpanding( ContextWrapper contextWrapper )
	{
		return getStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}
	
	// Prefix of this service's action and broadcast names
	public static String getPrefix()
	{
		// Matches the action and broadcast names only; the extra names use a prefix without the
		// Radio93258 segment.
		return "com.pridetia.britishradio.Radio93258.PlaylistManager.";
	}
	
	// Get/set the currently loaded playlist
	private static Playlist currentPlaylist;
	/**
	 * Static and shared by all callers: the load and expand branches write it, and the expand and
	 * save branches read it.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}
	
	// Typical constructor
	public Radio93258_PlaylistManager()
	{
		super( "Radio93258_PlaylistManager" );
	}
	
	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * the worker thread replaces them; only the latest loader or expander can be cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never reset, so later load and expand jobs in this instance also
	 * report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last setStatus value; broadcastError and the not-loaded broadcast read it, and
	 * onDestroy uses it to let a save finish.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Name of the shared preferences holding the status
	private static final String PREFERENCES_NAME =
		"com.pridetia.britishradio.Radio93258.PlaylistManager";
	
	// Actions
	private static final String ACTION_LOAD =
		"com.pridetia.britishradio.Radio93258.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.pridetia.britishradio.Radio93258.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.pridetia.britishradio.Radio93258.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.pridetia.britishradio.Radio93258.PlaylistManager.action.CANCEL";

	// Extra data types
	private static final String ARG_FILENAME =
		"com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less disables the age check; when the extra is absent, onHandleIntent uses
	 * one day.
	 */
	private static final String ARG_MAX_AGE_MILLISECS =
		"com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ARG_FILES_RES_ID =
		"com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String ARG_TITLES_RES_ID =
		"com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String ARG_DESCRIPTIONS_RES_ID =
		"com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String ARG_TRACK_TYPES_RES_ID =
		"com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is an empty string.
	 */
	private static final String ARG_SAVE_AFTER_EXPANDING =
		"com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ARG_PLAYLIST_ID =
		"com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ARG_STATUS =
		"com.pridetia.britishradio.PlaylistManager.extra.STATUS";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.pridetia.britishradio.Radio93258.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.pridetia.britishradio.Radio93258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.pridetia.britishradio.Radio93258.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.pridetia.britishradio.Radio93258.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		"com.pridetia.britishradio.Radio93258.PlaylistManager.broadcast.ERROR";

	// Create intent to load playlist from a file
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Radio93258_PlaylistManager.class );
		intent.putExtra( ARG_FILENAME, filename );
		// 0 switches off the age limit, so a load started this way accepts a saved playlist of any
		// age.
		intent.putExtra( ARG_MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	// Load a playlist from file, ignoring it if it's older than a certain number of milliseconds
	// (no limit if that number isn't positive)
	private Playlist loadPlaylist( String filename, long maxAgeMilliSecs )
	{
		// Returns null for stale, missing, failed or cancelled loads, and leaves the reason in
		// status for the caller's not-loaded broadcast.
		Playlist playlist = null;
		// Kept in the field so that onStartCommand and onDestroy can cancel this load.
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Taken before reading, so the time spent reading does not count toward the
				// playlist's age.
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load that did not fail leaves status at LOADING; onHandleIntent
				// detects the cancel itself.
				if( ! loader.isCancelled() && ! loader.hasFailed() )
				{
					// Example: with the one-day limit 86400000 and a timestamp 90000000 ms before
					// loadTime, the age is over the limit, so the status is STALE; a timestamp
					// later than loadTime gives a negative age, which is also STALE unless there
					// is no limit.
					long ageMilliSecs = loadTime - loader.timestamp;
					if( maxAgeMilliSecs <= 0 ||
						( ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs ) )
					{
						playlist = loader.createPlaylist(this);
						setStatus( PlaylistStatus.FRESH );

						// AudioService gets the playlist before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus( PlaylistStatus.STALE );
				}
				else if( loader.hasFailed() )
					setStatus( PlaylistStatus.ERROR_LOADING );
			}
			catch( FileNotFoundException fileNotFoundException )
			{
				// Caught before IOException, which it extends, so a missing file gives NOT_FOUND
				// and not ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e)
			{
				e.printStackTrace ();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}
	
	// Save a playlist
	private void savePlaylist(
		Playlist playlist,
		String filename )
	{
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast, which leaves out a null filename.
		if( playlist != null &&
			filename != null &&
			! "".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			// Stored in the field while status is SAVING, so onDestroy leaves this write alone.
			loader = new Playlist.PlaylistLoader( playlist );
			if( loader == null )
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(ARG_FILENAME, filename);
				broadcastManager.sendBroadcast(
					broadcast);
				// Skips the error path below; only an IOException reaches it from here.
				return;
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError( filename, null );
	}
	
	// Set the status both in shared preferences storage and a member variable for faster reads
	private void setStatus( PlaylistStatus status )
	{
		// The field is set first, so a broadcast sent next on this thread reads the new status.
		this.status = status;
		SharedPreferences sharedPreferences =
			getSharedPreferences(
				PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if(sharedPreferences != null )
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if( editor != null )
			{
				editor.putString( "STATUS", status.name() );
				// commit() finishes the write before returning, so receivers of the following
				// broadcast read the new status through getStatus.
				editor.commit();
			}
		}
	}
	
	// Handle the actions sent to this service
	@Override
	protected void onHandleIntent( Intent intent )
	{
		int filesResourceId;
		int titlesResourceId;
		int descriptionsResourceId;
		int trackTypesResourceId;
		Resources res;
		String playlistId;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		Intent broadcast;
		Playlist playlist;
		
		if( intent != null )
		{
			String action = intent.getAction();
			if( ACTION_LOAD.equals( action ) )
			{
				// Set before the filename check, so an empty filename moves from LOADING straight
				// to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename =
					intent.getStringExtra( ARG_FILENAME );
				// Defaults to one day
				long maxAgeMilliSecs = intent.getLongExtra(
					ARG_MAX_AGE_MILLISECS,
					86400000L );
				if( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else
				{
					playlist =
						loadPlaylist(
							filename,
							maxAgeMilliSecs );
					// Cancellation is checked before the result. The expander field still holds
					// the last expansion, so a cancelled earlier expansion also makes this load
					// report CANCELLED_LOADING.
					if( cancelled ||
						( loader != null && loader.isCancelled() ) ||
						( expander != null && expander.isCancelled() ) )
					{
						setStatus(
							PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if( playlist != null )
					{
						if( playlist != null )
						{
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success and before the broadcast, so receivers that
							// call getCurrentPlaylist get the new playlist.
							currentPlaylist =
								playlist;
							broadcast.putExtra( ARG_FILENAME, filename );
							broadcast.putExtra(
								ARG_PLAYLIST_ID,
								playlist.id);
							broadcastManager.sendBroadcast(
								broadcast);
						}
					}
					else
					{
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is read from the field, which loadPlaylist set to the
						// reason the playlist was not loaded.
						broadcast.putExtra(ARG_STATUS, status.name());
						broadcast.putExtra(ARG_FILENAME, filename);
						broadcastManager.sendBroadcast(
							broadcast);
					}
				}
			}
			else if( ACTION_EXPAND.equals( action ) )
			{
				// Works on the static current playlist; with none loaded, it fails at once with
				// ERROR_EXPANDING.
				setStatus( PlaylistStatus.EXPANDING );
				playlist = currentPlaylist;
				if( playlist == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
				else
				{
					playlistId = playlist.id;
					// Each of the four resource ids defaults to 0 when its extra is absent, so the
					// caller must supply all four.
					filesResourceId = intent.getIntExtra(
						ARG_FILES_RES_ID, 0 );
					titlesResourceId = intent.getIntExtra(
						ARG_TITLES_RES_ID, 0 );
					descriptionsResourceId =
						intent.getIntExtra(
							ARG_DESCRIPTIONS_RES_ID,
							0);
					trackTypesResourceId = intent.getIntExtra(
						ARG_TRACK_TYPES_RES_ID, 0 );
					String newFilename =
						intent.getStringExtra( ARG_FILENAME );
					// A missing filename gives null, and "".equals(null) is false, so saveAfter
					// can be true; savePlaylist then reports ERROR_SAVING.
					boolean saveAfter =
						! "".equals( newFilename ) &&
						intent.getBooleanExtra(
							ARG_SAVE_AFTER_EXPANDING,
							false );
					
					Playlist expandedPlaylist = null;
					// A cancel that came earlier stops the job before any work and returns at
					// once.
					if( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
					}
					else if( (res = getResources()) != null )
					{
						// Replaces the field before expanding, so a cancel that arrives from now
						// on reaches this expander; the playlist's metadata is copied onto it.
						expander =
							new Playlist.PlaylistExpander(
								playlist.id,
								playlist.name);
						if( expander != null )
						{
							files = res.getStringArray(
								filesResourceId );
							titles = res.getStringArray(
								titlesResourceId );
							descriptions = res.getStringArray(
								descriptionsResourceId );
							trackTypes = res.getStringArray(
								trackTypesResourceId );
							expander.description =
								playlist.description;
							expander.imageUrl =
								playlist.imageUrl;
							expander.category =
								playlist.category;
							expander.language =
								playlist.language;
							// expandedPlaylist stays null if getResources() returned null, and the
							// job then reports ERROR_EXPANDING below.
							expandedPlaylist = expander.expand(
								files,
								titles,
								descriptions,
								trackTypes).build();
						}
					}
					// A cancel that arrives while the expander runs is reported here.
					if( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if( expandedPlaylist == null )
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
					else
					{
						// Status becomes EXPANDED before AudioService and the broadcast are
						// notified.
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist that becomes current.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if( expandedPlaylist != null )
						{
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current, so a later save or expand
							// works on it.
							currentPlaylist =
								expandedPlaylist;
							broadcast.putExtra(
								ARG_PLAYLIST_ID,
								expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs on the same thread after the expanded broadcast, so receivers get
						// EXPANDED before SAVED or the error.
						if( saveAfter )
							savePlaylist(
								expandedPlaylist,
								newFilename);
					}
				}
			}
			else if( ACTION_SAVE.equals( action ) )
			{
				// savePlaylist sets SAVING again and reports ERROR_SAVING when no playlist is
				// current.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra( ARG_FILENAME ) );
			}
			else if( ACTION_CANCEL.equals( action ) )
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	// Clean up
	@Override
	public void onDestroy()
	{
		// Don't cancel saving (since playlist in memory should match
		// playlist on disk)
		if( status != PlaylistStatus.SAVING &&
			loader != null &&
			( loader.isLoading() || loader.isSaving() ) )
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Only a running or pending expander is cancelled; a finished one is left alone.
		if( expander != null &&
			( expander.isRunning() || expander.isPending() ) )
			expander.cancel();
		super.onDestroy();
	}
	
	// Construct objects that require the service's context
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here, once the service has its context; onHandleIntent, savePlaylist and
		// broadcastError all use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	// so we can tell if it's been asked to stop
	@Override
	public int onStartCommand(
		Intent intent,
		int flags,
		int startId )
	{
		// onStartCommand runs on the main thread while onHandleIntent may still be busy, so
		// setting flags here reaches the job in progress.
		if( intent != null &&
			ACTION_CANCEL.equals( intent.getAction()
		) )
		{
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			// Asks the system to stop the service, which leads to onDestroy.
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		int startedResult = super.onStartCommand(
			intent,
			flags,
			startId);
		return startedResult;
	}

	// Send an error broadcast
	private void broadcastError(String filename, String playlistId )
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Taken from the field, so every caller sets the error status before calling this method.
		broadcast.putExtra( ARG_STATUS, status.name() );
		if( filename != null )
			broadcast.putExtra( ARG_FILENAME, filename );
		if( playlistId != null )
			broadcast.putExtra( ARG_PLAYLIST_ID, playlistId );
		broadcastManager.sendBroadcast( broadcast );
	}
}
