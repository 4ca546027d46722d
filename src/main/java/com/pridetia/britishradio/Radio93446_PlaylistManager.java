/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action, and reports outcomes as local broadcasts that carry
 * the filename, playlist id or status name. Each step records a PlaylistStatus both in the
 * instance field and in private shared preferences, so the static isLoading, isExpanding and
 * isSaving helpers can query progress from any ContextWrapper without reaching the service. The
 * loaded or expanded playlist is held in a static field that later expand and save requests read,
 * so an expand needs a playlist loaded or set beforehand. Cancel requests are acted on in
 * onStartCommand, ahead of the queue, by flagging the active loader and expander.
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

public class Radio93446_PlaylistManager extends IntentService
{
	/**
	 * Request actions and broadcast actions both start with this prefix, while extras use the
	 * separate EXTRA_PREFIX namespace.
	 */
	private static final String ACTIONPREFIX = 
			"com.pridetia.britishradio.Radio93446.PlaylistManager.";

	private static final String EXTRA_PREFIX = 
			"com.pridetia.britishradio.PlaylistManager.extra.";

	static final String ACTION_LOAD =
			ACTIONPREFIX + "action.LOAD";
	
	static final String ACTION_SAVE =
	        ACTIONPREFIX + "action.SAVE";

	static final String ACTION_EXPAND =
			ACTIONPREFIX + "action.EXPAND";
	
	static final String ACTION_CANCEL =
			ACTIONPREFIX + "action.CANCEL";
	
	/**
	 * Used both as a request extra and in loaded, saved and error broadcasts, so receivers can
	 * match a reply to the file they asked for.
	 */
	static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	
	/**
	 * The four resource-id extras name string arrays that the expand branch reads and passes to
	 * expand in the order files, titles, descriptions, track types; a missing extra yields 0.
	 */
	static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Only honoured when EXTRA_FILENAME is also supplied with a non-empty value.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Holds PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts.
	 */
	static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";

	/**
	 * Zero or negative turns the staleness check in loadPlaylist off; when the extra is absent the
	 * load branch uses one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	static final String BROADCAST_ACTIONPREFIX =
			ACTIONPREFIX + "broadcast.";
	
	static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_ACTIONPREFIX + "PLAYLIST_LOADED";
	
	static final String BROADCAST_PLAYLIST_SAVED =
	        BROADCAST_ACTIONPREFIX + "PLAYLIST_SAVED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_ACTIONPREFIX + "PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_ACTIONPREFIX + "PLAYLIST_EXPANDED";
	
	static final String BROADCAST_ERROR =
			BROADCAST_ACTIONPREFIX + "ERROR";
	
	/**
	 * Shared-preferences file name; PREF_STATUS is the single key written inside it.
	 */
	private static final String PREF_VERSION =
			"com.pridetia.britishradio.Radio93446" + 
			".PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; replaced after each successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Static helper method to get the Intent for loading
	// the playlist with the specified name
	static Intent createLoadIntent(Context context,
			String filename)
	{
		// Max age 0 disables the age check, so a stored copy of any age is accepted.
		Intent load = new Intent(
				ACTION_LOAD, null, context,
				Radio93446_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
	 * save; the value comes from preferences, so it is the last status any instance wrote.
	 */
	static boolean isLoading(
			ContextWrapper contextWrapper)
	{
		PlaylistStatus status =
				readStatus(contextWrapper);
		return ((status ==
				PlaylistStatus.LOADING) ||
			(status ==
				PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(
			ContextWrapper contextWrapper)
	{
		PlaylistStatus status =
				readStatus(contextWrapper);
		return (status ==
				PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(
			ContextWrapper contextWrapper)
	{
		PlaylistStatus status =
				readStatus(contextWrapper);
		return ((status ==
				PlaylistStatus.SAVING) ||
			(status ==
	            PlaylistStatus.EXPANDING));
	}

	public static String getActionPrefix()
	{
		return ACTIONPREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	public Radio93446_PlaylistManager()
	{
		super("Radio93446_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public int onStartCommand (
			Intent intent,
			int flags,
			int startid)
	{
		// Handled before super queues the intent, because onHandleIntent runs requests in order
		// and a queued cancel would only be seen after the running load or expand finished.
		if ((intent != null) &&
			(ACTION_CANCEL.equals(
					intent.getAction())))
		{
			// Not cleared in this instance, so later load and expand requests it handles also
			// report cancellation.
			cancelled = true;
			if (loader != null)
			{
				loader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startid);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Persisted before any work so isLoading sees it at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						Radio93446_PlaylistManager.EXTRA_FILENAME);
				// defaults to one day
				long maxAgeInMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				Playlist playlist = null;
				// A missing or empty name fails before a loader is created; a null name leaves
				// EXTRA_FILENAME out of the error broadcast.
				if ((filename == null) ||
					("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist records FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns
				// null on every failure.
				playlist = loadPlaylist(filename,
					maxAgeInMilliseconds);
				
				// Checked even when a playlist came back, so a cancel that arrived mid-load
				// discards the result; the expander clause covers an expander left by an earlier
				// expand in this instance.
				if (cancelled || 
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())	)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						String broadcastAction =
							Radio93446_PlaylistManager.BROADCAST_PLAYLIST_LOADED;
						Intent broadcast = new Intent();
						broadcast.setAction(broadcastAction);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so a receiver that calls getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				}
				// The status left by loadPlaylist, for example STALE versus NOT_FOUND, travels in
				// EXTRA_STATUS so receivers can tell an old file from a missing one.
				String broadcastAction =
						Radio93446_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED;
				Intent broadcast = new Intent();
				broadcast.setAction(broadcastAction);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(
					Radio93446_PlaylistManager.EXTRA_STATUS,
					status.name());
				broadcast.putExtra(
					Radio93446_PlaylistManager.EXTRA_FILENAME,
					filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local, so a setCurrentPlaylist during the expand does not
				// change the base being expanded.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null)
				{
					// Captured up front to tag error broadcasts even when no expanded playlist is
					// produced.
					String placeholderPlaylistId =
						basePlaylist.id;
					Resources resources = null;
					int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
	
					String[] filenames = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					Playlist playlist = null;
					String filename = intent.getStringExtra(
						EXTRA_FILENAME);
					// A null filename passes this test: with the flag set, save is true,
					// savePlaylist then rejects the null name and reports ERROR_SAVING with an
					// error broadcast.
					boolean save = (!"".equals(filename)) &&
						intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null)
					{
						resources = getResources();
						if (resources != null)
						{
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand runs; metadata is copied from the base playlist.
							expander = new Playlist.PlaylistExpander(
								basePlaylist.id,
								basePlaylist.name);
							if (expander != null)
							{
								filenames = resources.getStringArray(
									filesResId);
								titles = resources.getStringArray(
									titlesResId);
								descriptions = resources.getStringArray(
									descriptionsResId);
								trackTypes = resources.getStringArray(
									trackTypesResId);
								expander.description =
									basePlaylist.description;
								expander.author =
									basePlaylist.author;
								expander.category =
									basePlaylist.category;
								expander.language = basePlaylist.language;
								playlist = expander.expand(
									filenames,
									titles,
									descriptions,
									trackTypes).build();
							}
						}
					}
					
					// Checked before the result, so a playlist built after a cancel is still
					// dropped.
					boolean expandingWasCancelled = 
							(expander != null) && 
								expander.isCancelled();
					
					if (expandingWasCancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, placeholderPlaylistId);
					}
					else if (playlist != null)
					{
						// AudioService is told before the broadcast; any save follows on this same
						// thread, moving the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							String broadcastAction =
								Radio93446_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED;
							Intent broadcast = new Intent();
							broadcast.setAction(broadcastAction);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (save)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, placeholderPlaylistId);
					}
				}
				else
				{
					// With no base playlist the error broadcast carries neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
			    // Saves whatever playlist was last loaded, expanded or set.
			    savePlaylist(currentPlaylist, 
			        intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
			    // cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is left alone while status is SAVING so destroying the service does not
		// interrupt a save; an expander that is running or pending is always cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) && (loader.isLoading() || loader.isSaving()))
		{
			loader.state =
				Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) &&
			(expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Creates a fresh loader per call and publishes it in the field so a cancel can reach it
	 * during load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
	{
		Playlist playlist = null;
		this.loader = 
			new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// Taken before load so load time does not count toward age; with a one-day limit
				// (86400000) and a timestamp 90000000 ms before now, age exceeds the limit and the
				// result is STALE; a timestamp in the future (negative age) is also STALE.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				
				// A cancelled load returns null without changing status, leaving the caller's
				// cancel check to set CANCELLED_LOADING.
				if (this.loader.isCancelled() ||
					this.loader.hasFailed())
				{
					if (this.loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				long age = now - loader.timestamp;
				
				if (maxAgeInMilliseconds > 0)
				{
					if ((age < 0) || (age > maxAgeInMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				playlist = this.loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Needs a playlist and a non-empty filename; success broadcasts PLAYLIST_SAVED with the
	 * filename and returns, while a rejected argument or IOException falls through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = true;
		if ((playlist != null) && (filename != null) &&
			(!"".equals(filename)))
		{
            setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader in the field with one wrapping the playlist to save.
			this.loader = 
				new Playlist.PlaylistLoader(playlist);
			if (this.loader != null)
			{
				try
				{
		            this.loader.save(this, filename);
		            setStatus(PlaylistStatus.SAVED);
	                Intent broadcast = new Intent();
	                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
	                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcast.putExtra(EXTRA_FILENAME, filename);
	                broadcastManager.sendBroadcast(broadcast);
	                return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					saved = false;
				}
			}
			else
			{
				return;
			}
		}
		else
		{
			saved = false;
		}
		
		if (!saved)
		{
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}
	
	/**
	 * Always carries the current status name; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String placeholderPlaylistId)
	{
		String action = BROADCAST_ERROR;
		Intent broadcast = new Intent();
		broadcast.setAction(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (placeholderPlaylistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID,
				placeholderPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf needs the stored string to match a constant
	 * name exactly, which values written by setStatus do.
	 */
	static PlaylistStatus readStatus(
			ContextWrapper contextWrapper)
	{
		PlaylistStatus status =
				PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences =
				contextWrapper.getSharedPreferences(PREF_VERSION, 
						Context.MODE_PRIVATE);
		if ((preferences != null) &&
			(preferences.contains(PREF_STATUS)))
		{
			status = PlaylistStatus.valueOf(
					preferences.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Updates the field first, then commits synchronously, so a broadcast sent right after is seen
	 * together with the new persisted status.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences preferences =
				getSharedPreferences(PREF_VERSION, 
						Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS,
						status.name());
				editor.commit();
			}
		}
	}
}
