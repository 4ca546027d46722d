/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. createLoadIntent builds the LOAD
 * request, and onHandleIntent dispatches on the action; EXPAND and SAVE work on the static
 * currentPlaylist, which a successful load or expand replaces. Every step writes a PlaylistStatus
 * both to the status field and to a private SharedPreferences file, so the static getStatus and
 * is… helpers can read progress without a service instance. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it flags the running loader or expander directly.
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

public class Radio93414_PlaylistManager extends IntentService
{
	/**
	 * Request actions and broadcast actions share this prefix, getActionPrefix returns it, and
	 * STATE_PREFS_NAME is derived from it.
	 */
	private static final String ACTION_PREFIX 
		= "com.pridetia.britishradio.Radio93414.PlaylistManager.";

	// Intent extras use a prefix without the "Radio93414" part
	private static final String EXTRA_PREFIX
		= "com.pridetia.britishradio.PlaylistManager.";

	private static final String INTENT_FILENAME 
		= EXTRA_PREFIX + "extra.FILENAME";
	
	private static final String INTENT_MAX_AGE_MILLISECS
		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String INTENT_FILES_RES_ID
		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String INTENT_TITLES_RES_ID
		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String INTENT_DESCRIPTIONS_RES_ID
		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_TRACK_TYPES_RES_ID
		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String INTENT_SAVE_AFTER_EXPANDING
		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String INTENT_PLAYLIST_ID
		= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String INTENT_STATUS
		= EXTRA_PREFIX + "extra.STATUS";

	static final String INTENT_LOAD
		= ACTION_PREFIX + "action.LOAD";
	private static final String INTENT_EXPAND
		= ACTION_PREFIX + "action.EXPAND";
	private static final String INTENT_SAVE
		= ACTION_PREFIX + "action.SAVE";
	private static final String INTENT_CANCEL
		= ACTION_PREFIX + "action.CANCEL";

	/**
	 * These two broadcast actions are package-visible, unlike the other broadcast actions, so
	 * classes in this package can refer to the load outcome by name.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED
		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	static final String BROADCAST_PLAYLIST_LOADED
		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED
		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED
		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_ERROR
		= ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * ACTION_PREFIX without its trailing dot, i.e.
	 * "com.pridetia.britishradio.Radio93414.PlaylistManager".
	 */
	private static final String STATE_PREFS_NAME
		= ACTION_PREFIX.subSequence(0, ACTION_PREFIX.length() - 1).toString();

	/**
	 * These fields are written on the worker thread but read from onStartCommand and onDestroy on
	 * the main thread. They are volatile so that cancellation sees the current loader, the current
	 * expander and the flag.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcaster;
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance. EXPAND and SAVE read it, and a successful
	 * load or expand sets it, as does setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;


	public Radio93414_PlaylistManager() 
	{
		super("Radio93414_PlaylistManager");
	}

	/**
	 * A maxAge of 0 turns off the staleness check, because loadPlaylist only compares ages when
	 * the limit is above zero.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(INTENT_LOAD, null, context, Radio93414_PlaylistManager.class);
		intent.putExtra(INTENT_FILENAME, filename);
		
		long maxAgeMillisecs = 0;
		intent.putExtra(INTENT_MAX_AGE_MILLISECS, maxAgeMillisecs);
		
		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, stale or missing file, or I/O error. Every path except
	 * cancel also records a status first.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return playlist;
		
		try 
		{
			// Note the current system time when the loading starts
			long now = System.currentTimeMillis();

			// Load the file:
			playlistLoader.load(this, filename);
			
			// If the loading was cancelled or failed then return no Playlist immediately.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
			{
				// A cancelled load returns null without setting a status. This leaves LOADING in
				// place for onHandleIntent to replace with CANCELLED_LOADING.
				if (!playlistLoader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			// If we have been told to only load files younger than a cut-off time
			// then check its last modified timestamp
			long age = now - playlistLoader.timestamp;
			// Example: with a limit of 86400000 ms and a file stamped 25 hours ago, age is
			// 90000000, so the result is STALE. A stamp later than now gives a negative age and is
			// also STALE.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = playlistLoader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService receives the playlist here, before onHandleIntent stores it as
			// currentPlaylist and broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
		} 
		catch (FileNotFoundException e) 
		{
			// A missing file is reported as NOT_FOUND, kept apart from other I/O errors, which
			// become ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
		}	
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return playlist;
		}
		
		return playlist;
	}


	/**
	 * Reads the persisted value instead of the field, so callers without the service instance see
	 * the last status that was set. With nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = defaultStatus;
		
		SharedPreferences prefs = context.getSharedPreferences(STATE_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", defaultStatus.name()));
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio93414_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the status becomes SAVING, which also stops onDestroy from cancelling
	 * the loader while the write runs.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		try 
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast 'saved' message:
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(INTENT_FILENAME, filename);
			localBroadcaster.sendBroadcast(intent);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * Updates the in-memory status and stores its enum name synchronously with commit, so a
	 * getStatus call made straight afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;

		SharedPreferences prefs = getSharedPreferences(STATE_PREFS_NAME, MODE_PRIVATE);
		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		
		editor.putString("STATUS", playlistStatus.name());
		editor.commit();
	}

	/**
	 * Sends the current status name, so setStatus must be called first. The filename and playlist
	 * id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(INTENT_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(INTENT_PLAYLIST_ID, playlistId);

		localBroadcaster.sendBroadcast(intent);
	}

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks go through getStatus, so they work from any ContextWrapper without a reference
	 * to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus syncStatus = getStatus(context);
		return syncStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus syncStatus = getStatus(context);
		return (syncStatus == PlaylistStatus.LOADING || syncStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus syncStatus = getStatus(context);
		return (syncStatus == PlaylistStatus.SAVING || syncStatus == PlaylistStatus.EXPANDING);
	}


	@Override
    public void onCreate() 
	{
		super.onCreate();

		// The broadcaster must exist before any intent is handled, because every outcome path
		// sends through it.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
    
	@Override
	public void onDestroy()
	{
		// Cancel loading the active Playlist unless we're saving it
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		// Cancel expanding the Playlist if it's still in progress
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
			
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		String action = intent.getAction();

		if (INTENT_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			// Get the filename of the playlist to load
			final String filename = intent.getStringExtra(INTENT_FILENAME);
			// 86400000 ms is 24 hours. This default applies only when the extra is absent;
			// createLoadIntent always sets 0.
			long maxAge = intent.getLongExtra(INTENT_MAX_AGE_MILLISECS, 86400000L);
			
			Playlist playlist = null;
			{
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
					playlist = loadPlaylist(filename, maxAge);
			}
			
			// This runs before the null test, so a cancelled load reports CANCELLED_LOADING
			// through the error broadcast instead of PLAYLIST_NOT_LOADED.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The status sent here is whichever one loadPlaylist set: NOT_FOUND, STALE or
			// ERROR_LOADING.
			if (playlist == null)
			{
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(INTENT_STATUS, status.name());
				notLoadedIntent.putExtra(INTENT_FILENAME, filename);

				localBroadcaster.sendBroadcast(notLoadedIntent);
				return;
			}
			
			if (playlist != null)
			{
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced only when a load succeeds. A failed or cancelled
				// load keeps the previous playlist.
				currentPlaylist = playlist;
				loadedIntent.putExtra(INTENT_FILENAME, filename);
				loadedIntent.putExtra(INTENT_PLAYLIST_ID, playlist.id);

				localBroadcaster.sendBroadcast(loadedIntent);
			}
		}
		else if (INTENT_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Get the Playlist to expand: the active Playlist
			Playlist playlist = null;
			playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Expand the Playlist or cancel if we've been told
			final String playlistId = playlist.id;

			// All four resource ids must be supplied. The fallback 0 is not a valid resource id,
			// so getStringArray would throw Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(INTENT_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(INTENT_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(INTENT_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(INTENT_TRACK_TYPES_RES_ID, 0);
	
			final String saveAfterExpandingFilename = intent.getStringExtra(INTENT_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename also passes this test. If the flag is set, savePlaylist then rejects
			// the null filename with ERROR_SAVING.
			if (!"".equals(saveAfterExpandingFilename))
				saveAfterExpanding = intent.getBooleanExtra(INTENT_SAVE_AFTER_EXPANDING, saveAfterExpanding);
			
			Playlist expandedPlaylist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null)
			{
				final Resources resources = getResources();
				if (resources != null)
				{
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (playlistExpander != null)
					{
						final String[] expandFiles = resources.getStringArray(filesResId);
						final String[] expandTitles = resources.getStringArray(titlesResId);
						final String[] expandDescriptions = resources.getStringArray(descriptionsResId);
						final String[] expandTrackTypes = resources.getStringArray(trackTypesResId);
						
						// The expander copies these parts from the current playlist, so the
						// expanded playlist keeps the same folder, prefix, suffix and extension.
						playlistExpander.folder = playlist.folder;
						playlistExpander.suffix = playlist.suffix;
						playlistExpander.prefix = playlist.prefix;
						playlistExpander.extension = playlist.extension;
						expandedPlaylist = 
							playlistExpander.expand(expandFiles, expandTitles, expandDescriptions, expandTrackTypes).build();
					}
				}
			}			

			// Cancel expanding if we  have been told to (rather than the Playlist failing to expand):
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist before currentPlaylist is replaced
				// and before the broadcast is sent.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null)
				{
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(INTENT_PLAYLIST_ID, expandedPlaylist.id);
	
					localBroadcaster.sendBroadcast(expandedIntent);
				}
				
				// Saving starts only after EXPANDED has been broadcast. Its result then moves the
				// status on to SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist.id);
			}
		}
		else if (INTENT_SAVE.equals(action))
		{
			// SAVING is set here and again inside savePlaylist. A missing current playlist or
			// filename ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(INTENT_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (INTENT_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand()
		}
	}


	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect even while
	 * onHandleIntent is busy. The cancel intent is still passed on to the superclass and reaches
	 * onHandleIntent, where it does nothing. stopSelf leads to onDestroy, which also cancels
	 * pending or running work.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		// If we are told to cancel then stop loading/expanding and stop the service
		if (intent != null && INTENT_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			// Cancel loading if loading is still in progress
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			// Cancel expanding if expansion is still in progress
			if (playlistExpander != null)
				playlistExpander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
