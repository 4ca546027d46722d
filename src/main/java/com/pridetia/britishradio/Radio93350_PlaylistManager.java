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
 * IntentService that loads, expands and saves the shared playlist one request at a time on a
 * worker thread, mirroring its progress into shared preferences so other components can read it
 * without binding.
 */
public class Radio93350_PlaylistManager extends IntentService
{
	private volatile Playlist.PlaylistLoader playlistIO;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so the loaded or expanded playlist outlives each request and is visible to other
	 * classes through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private volatile boolean cancelled;
	
	/**
	 * Written through setStatus only, so the field and the persisted "STATUS" preference stay in
	 * step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	final static String ACTION_PREFIX = "com.pridetia.britishradio.Radio93350.PlaylistManager.";
	
	/**
	 * Prefix of the intent extras.
	 */
	final static String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.";
	
	/**
	 * Name of the shared preferences in which the last status is kept.
	 */
	final static String PREFS_NAME = "com.pridetia.britishradio.Radio93350.PlaylistManager";

	
	/**
	 * Sent on completion of <strong>ACTION_LOAD</strong>.
	 * <dl><dt>Extras:</dt><dd>
	 * <dl><dt>FILENAME</dt><dd>String filename from which the playlist was loaded (may be private)</dd>
	 * <dt>PLAYLIST_ID</dt><dd>String id of the loaded playlist</dd>
	 * </dd></dl>
	 */
	final static String BROADCAST_PLAYLIST_LOADED =	ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Sent on completion of <strong>ACTION_LOAD</strong> with no playlist loaded.
	 * <dl><dt>Extras:</dt><dd>
	 * <dl><dt>FILENAME</dt><dd>String filename from which the playlist was not loaded (may be private)</dd>
	 * <dt>STATUS</dt><dd>name of the PlaylistStatus</dd>
	 * </dd></dl>
	 */
	final static String BROADCAST_PLAYLIST_NOT_LOADED =	ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Sent on completion of <strong>ACTION_EXPAND</strong>.
	 * <dl><dt>Extras:</dt><dd>
	 * <dl><dt>PLAYLIST_ID</dt><dd>String id of the expanded playlist</dd>
	 * </dd></dl>
	 */
	final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Sent when <strong>ACTION_SAVE</strong> has saved the playlist.
	 * <dl><dt>Extras:</dt><dd>
	 * <dl><dt>FILENAME</dt><dd>String filename to which the playlist was saved (may be private)</dd>
	 * </dd></dl>
	 */
	final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Sent if there's an error loading, expanding or saving the playlist.
	 * <dl><dt>Extras:</dt><dd>
	 * <dl><dt>STATUS</dt><dd>name of the PlaylistStatus</dd>
	 * <dt>FILENAME</dt><dd>String filename involved, if any (may be private)</dd>
	 * <dt>PLAYLIST_ID</dt><dd>String playlist_id that failed (original_playlist_id for expanded)</dd>
	 * </dd></dl>
	 */
	final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	
    public Radio93350_PlaylistManager()
    {
        super("Radio93350_PlaylistManager");
    }
	
	
    @Override
	public void onCreate()
    {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
	public void onDestroy()
	{
    	// A save in progress is left to finish on destroy, so a half-written file is not left
    	// behind; loads and expansions are cancelled.
    	if ((status != PlaylistStatus.SAVING) && (playlistIO != null) &&
			(playlistIO.isPending() || playlistIO.isRunning()))
		{
			playlistIO.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
    	if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

    
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL must be seen here, on the calling thread, because onHandleIntent runs requests in
		// order and would only reach it after the current work had finished.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Set before stopping so a request already running sees the flag when its loader
				// or expander returns.
				cancelled = true;
				if (playlistIO != null)
					playlistIO.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Every intent, including CANCEL, is still passed on and queued, so onHandleIntent
		// receives it too and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Builds a LOAD request that accepts a playlist of any age.
	 */
	static Intent createLoadIntent(Context ctx, final String filename)
    {
    	Intent i = new Intent(ACTION_LOAD, null, ctx, Radio93350_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero disables the staleness check
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return i;
    }
    
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename is reported as ERROR_LOADING and never reaches the
				// loader.
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					// Cancellation is checked before the result, so a playlist finished just as
					// CANCEL arrived is discarded and never becomes current.
					if (cancelled || (((playlistIO != null) && playlistIO.isCancelled()) ||
						((expander != null) && expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bintent.putExtra(EXTRA_FILENAME, filename);
							bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bintent);
						}
					}
					else
					{
						// Covers STALE, NOT_FOUND and ERROR_LOADING: the status that loadPlaylist
						// set is sent so receivers can tell them apart.
						Intent bintent = new Intent();
						bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						bintent.putExtra(EXTRA_STATUS, status.name());
						bintent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bintent);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist_to_expand = currentPlaylist;
				if (playlist_to_expand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expanded_playlist = null;
				// Kept apart because currentPlaylist is replaced by the expanded playlist below,
				// and errors must report the id that was asked for.
				String original_playlist_id = ((playlist_to_expand != null) ? playlist_to_expand.id : null);
				// A missing extra yields 0, which is never a valid resource id, so getStringArray
				// throws instead of expanding nothing.
				final int array_files_resource_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int array_titles_resource_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int array_descriptions_resource_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int array_track_types_resource_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String expanded_filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is only allowed when a filename was given; a null filename still passes
				// this test but savePlaylist then reports ERROR_SAVING.
				final boolean save_expanded = (!"".equals(expanded_filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_to_expand.id);
					return;
				}
				else if (playlist_to_expand != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(playlist_to_expand.id, playlist_to_expand.name);
						if (expander != null)
						{
							final String[] files = resources.getStringArray(array_files_resource_id);
							final String[] titles = resources.getStringArray(array_titles_resource_id);
							final String[] descriptions =
								resources.getStringArray(array_descriptions_resource_id);
							final String[] track_types =
								resources.getStringArray(array_track_types_resource_id);
							expander.description = playlist_to_expand.description;
							expander.author= playlist_to_expand.author;
							expander.category = playlist_to_expand.category;
							expander.copyright = playlist_to_expand.copyright;
							expanded_playlist = expander.expand(files, titles, descriptions, track_types).build();
						}
					}
				}
				// Cancelled expansion wins over any partial result, so a cut-short playlist is
				// never published.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original_playlist_id);
					return;
				}
				if (expanded_playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new, expanded playlist.
					AudioService.onPlaylistExpanded(expanded_playlist);
					if (expanded_playlist != null)
					{
						Intent bintent = new Intent();
						bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast, so
						// receivers calling getCurrentPlaylist already see it.
						currentPlaylist = expanded_playlist;
						bintent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
						broadcastManager.sendBroadcast(bintent);
						if (save_expanded)
						{
							savePlaylist(expanded_playlist, expanded_filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, original_playlist_id);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current when this request runs; a null playlist ends as
				// ERROR_SAVING.
				Playlist p = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

    
    /**
     * Returns the playlist, or null with the status set to STALE, NOT_FOUND or ERROR_LOADING; a
     * cancelled load returns null without changing it.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs)
	{
    	playlistIO = new Playlist.PlaylistLoader();
    	Playlist p = null;
    	if (playlistIO != null)
    	{
	    	try
	    	{
	    		// Taken before loading, so time spent reading the file does not count toward the
	    		// age.
	    		long mostRecentTimeMillis = System.currentTimeMillis();
	    		playlistIO.load(this, filename);
	    		if (playlistIO.isCancelled())
	    			return null;
	    		if (playlistIO.hasFailed())
	    		{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			return null;
	    		}
	    		// Calculate subjective age
	    		long age = mostRecentTimeMillis - playlistIO.timestamp;
	    		// Too old: report it as stale
	    		if ((max_age_millisecs > 0) && ((age < 0) || (age > max_age_millisecs)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
	    		p = playlistIO.createPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
	    		AudioService.onPlaylistLoaded(p);
	    	}
	    	catch (FileNotFoundException e)
	    	{
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    		p = null;
	    	}
	    	catch (IOException e)
	    	{
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		p = null;
	    	}
    	}
    	return p;
	}

    
    /**
     * Sends SAVED on success; a null playlist, empty filename or IOException all end as
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if ((playlist != null) && (filename != null) && !"".equals(filename))
    	{
    		setStatus(PlaylistStatus.SAVING);
			// Held in playlistIO so onDestroy can see that a save is running.
			playlistIO = new Playlist.PlaylistLoader(playlist);
			if (playlistIO == null)
				return;
    		try
        	{
    			playlistIO.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bintent = new Intent();
				bintent.setAction(BROADCAST_PLAYLIST_SAVED);
				bintent.addCategory(Intent.CATEGORY_DEFAULT);
				bintent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bintent);
				return;
        	}
        	catch (IOException e)
        	{
        		e.printStackTrace();
        	}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    
    /**
     * Reads the last status that any instance persisted, or UNKNOWN if none was ever written. An
     * unknown stored name makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus stat = readStatus(ctx);
		return (stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus stat = readStatus(ctx);
		return (stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING);
	}
	
    
	private void setStatus(PlaylistStatus val)
	{
		status = val;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", val.name());
				// commit, not apply, so the status is on disk before callers of readStatus in
				// other components look at it.
				editor.commit();
			}
		}
	}
	
	
	private void broadcastError(String filename, String playlist_id)
	{
		Intent bintent = new Intent();
		bintent.setAction(BROADCAST_ERROR);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		// Always include status with error
		bintent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			bintent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null)
		{
			bintent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(bintent);
	}
	

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	
	/**
	 * Intent action to notify the playlist loader (as a service) to attempt
	 * to load the playlist from the specified file.
	 */
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * String intent extra for ACTION_LOAD: filename to load.
	 */
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Long intent extra for ACTION_LOAD:
	 * maximum age in milliseconds the saved playlist may have (one day if absent).
	 * An older playlist is not loaded and the status becomes STALE;
	 * zero or less disables the check.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * String intent extra of the broadcasts: name of the PlaylistStatus.
	 */
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * String intent extra of the broadcasts: id of the playlist.
	 */
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	
	/**
	 * Intent action to notify the expander service to attempt to load the
	 * expanded data for the current playlist.
	 */
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * int intent extra for ACTION_EXPAND:
	 * resource ID for the R.array.<i>xxxxxx</i>_files resource of file names to expand.
	 */
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/**
	 * int intent extra for ACTION_EXPAND:
	 * resource ID for the R.array.<i>xxxxxx</i>_titles resource of track titles to expand.
	 */
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/**
	 * int intent extra for ACTION_EXPAND:
	 * resource ID for the R.array.<i>xxxxxx</i>_descriptions resource of track descriptions to expand.
	 */
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/**
	 * int intent extra for ACTION_EXPAND:
	 * resource ID for the R.array.<i>xxxxxx</i>_track_types resource of track types to expand.
	 */
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * boolean intent extra for ACTION_EXPAND:
	 * whether to save the playlist to EXTRA_FILENAME after completion of expansion.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	
	/**
	 * Intent action to notify the saver service to attempt
	 * to save the current playlist to the specified file.
	 */
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	
	/**
	 * Intent action to cancel any loading, saving or expanding in progress
	 * and stop the service.
	 */
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static String getActionPrefix() { return ACTION_PREFIX; }

}
