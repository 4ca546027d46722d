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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio93445_PlaylistManager extends IntentService
{
	/**
	 * Action, broadcast and preference names all derive from this prefix, so changing it orphans
	 * the status saved by earlier runs and any receivers filtering on the old names.
	 */
	private static final String PREFS_NAME = "com.pridetia.britishradio.Radio93445.PlaylistManager";
	static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
	static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
	static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
	static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
	static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

	private static final String BCAST_PREFIX = PREFS_NAME + ".broadcast.";
	static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";

	/**
	 * Static so the playlist outlives each service instance; expand and save both act on whatever
	 * was last stored here.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both touch these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Radio93445_PlaylistManager()
	{
		super("Radio93445_PlaylistManager");
	}

	/**
	 * Create an {@link Intent} that will launch {@link Radio93445_PlaylistManager} if called using
	 * {@link Context#startService}. The intent will include the parameters needed
	 * for the manager to load the specified {@code filename}. If no such file
	 * exists, then status information can be retrieved from the manager using
	 * {@link Radio93445_PlaylistManager#getStatus}. Once loading is complete the manager
	 * will cause it broadcast a new {@link Intent} with the
	 * {@code BCAST_PLAYLIST_LOADED} action if the file existed and was
	 * successfully loaded or the {@code BCAST_PLAYLIST_NOT_LOADED} action if the
	 * file didn't exist or if there was an error while loading. The broadcast
	 * intent will include the current status in the {@code EXTRA_STATUS} to
	 * allow recipients to interpret the reason that it couldn't be loaded.
	 *
	 * @param context  the {@link Context} to use when calling {@link Context#startService}.
	 * @param filename the name of the file to load a previously saved {@link Playlist}
	 *                 from.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93445_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a maximum age of 0 means saved playlists never expire
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load was cancelled or failed, when the file is missing or unreadable,
	 * or when a positive maxAgeMillisecs rejects the saved timestamp; in the last two cases the
	 * status is also set.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			PlaylistStatus toSet = PlaylistStatus.UNKNOWN;
			try
			{
				// The current time is taken before loading, so the age excludes the time spent
				// reading the file.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed())
				{
					// A cancelled load leaves the status at LOADING here and the caller then
					// reports cancellation; a failed load is ERROR_LOADING.
					if(loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// A negative age means the saved timestamp lies in the future, and it is treated
				// as stale too.
				long ageMilliSecs = timestamp - loader.timestamp;
				// a positive maximum age rejects playlists saved too long ago
				if(maxAgeMillisecs > 0)
				{
					if((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException fnf)
			{
				toSet = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				toSet = PlaylistStatus.ERROR_LOADING;
			}

			if(toSet != PlaylistStatus.UNKNOWN)
			{
				setStatus(toSet);
			}
		}

		return playlist;
	}

	/**
	 * Obtain the status of the playlist manager from a {@link ContextWrapper}.
	 *
	 * @param wrapper a {@link ContextWrapper} to use when obtaining the status.
	 * @return the {@link PlaylistStatus} indicating whether a playlist can be loaded,
	 * whether the last load attempt was successful, etc.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if((prefs != null) && (prefs.contains("STATUS")))
		{
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return PREFS_NAME + ".";
	}

	/**
	 * Sets the playlist that the manager expands and saves.
	 *
	 * @param playlist the playlist that the manager expands and saves.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * The status is kept both in the field and in shared preferences, so static callers without a
	 * service instance can still read it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a reader sees the new status once this returns.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is writing a save is left running, so cancellation cannot interrupt a save
		// midway.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null)
			{
				if(loader.isPending() || loader.isRunning())
				{
					// cancel
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			// cancel
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The cancel flags are set here on the main thread because onHandleIntent processes
		// intents one at a time; a queued CANCEL would only arrive after the current work had
		// finished.
		if(intent != null)
		{
			String action = intent.getAction();
			if(Radio93445_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancelled is never reset, and an IntentService instance is destroyed once its
				// queue empties or stopSelf runs.
				cancelled = true;
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent bcast = new Intent();
		bcast.setAction(BCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(bcast);
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus savedStatus = getStatus(wrapper);
		return (savedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper wrapper)
	{
		PlaylistStatus savedStatus = getStatus(wrapper);
		// EXPANDING counts as both loading and saving, so callers wait for either kind of work to
		// finish.
		return ((savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper wrapper)
	{
		PlaylistStatus savedStatus = getStatus(wrapper);
		return ((savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// The cancel check comes before the null check, so a cancelled load reports
					// CANCELLED_LOADING rather than NOT_LOADED.
					if(cancelled || ((loader != null) && (loader.isCancelled())) || (((expander != null) && (expander.isCancelled()))))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(loadedPlaylist != null)
					{
						if(loadedPlaylist != null)
						{
							Intent bcast = new Intent();
							bcast.setAction(BCAST_PLAYLIST_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							bcast.putExtra(EXTRA_FILENAME, filename);
							bcast.putExtra(EXTRA_PLAYLIST_ID,loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(bcast);
						}
						return;
					}
					else
					{
						Intent bcast = new Intent();
						bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading failed, for example NOT_FOUND,
						// STALE or ERROR_LOADING.
						bcast.putExtra(EXTRA_STATUS, status.name());
						bcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(bcast);
					}
				}
			}
			else if(Radio93445_PlaylistManager.ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if(Radio93445_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
			// Expands the currently set playlist
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist initialPlaylist = currentPlaylist;
				if(initialPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = initialPlaylist.id;
				// Missing resource ids default to 0, and getStringArray throws for an id of 0.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is skipped for an empty filename; savePlaylist also rejects a null one.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylist.id);
					return;
				}
				else if(initialPlaylist != null)
				{
					Resources res = getResources();
					if(res != null)
					{
						expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
						if(expander != null)
						{
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descs = res.getStringArray(descsId);
							String[] trackTypes = res.getStringArray(trackTypesId);
							expander.currentIndex = initialPlaylist.currentIndex;
							expander.repeat = initialPlaylist.repeat;
							expander.shuffle = initialPlaylist.shuffle;
							expander.position = initialPlaylist.position;
							expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
						}
					}
				}

				if((expander != null) && (expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(null != expandedPlaylist)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if(expandedPlaylist != null)
					{
						Intent bcast = new Intent();
						bcast.setAction(BCAST_PLAYLIST_EXPANDED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(bcast);
					}

					if(saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
	}

	/**
	 * Every path that does not broadcast success ends in ERROR_SAVING, including a null playlist
	 * and an empty or null filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bcast = new Intent();
					bcast.setAction(BCAST_PLAYLIST_SAVED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(bcast);
					return;
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
