/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. LOAD reads a file through
 * Playlist.PlaylistLoader. EXPAND rebuilds the current playlist from four string-array resources
 * through Playlist.PlaylistExpander and can go on to save the result, while SAVE writes the
 * current playlist. setStatus records every stage both in a field and in private
 * SharedPreferences, so the static is... helpers can read it without a service instance. CANCEL is
 * acted on in onStartCommand, on the main thread, by flagging the loader and expander that the
 * worker is using.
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

public class Radio93409_PlaylistManager extends	IntentService
{
	/**
	 * Shared by every instance and by the static accessors. It is replaced only after a successful
	 * load (PLAYLIST_LOADED) or expand (PLAYLIST_EXPANDED), or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus				status				= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so any LOAD or EXPAND still queued in this
	 * instance also ends as cancelled.
	 */
	private volatile boolean					cancelRequested;
	private LocalBroadcastManager						broadcastManager;
	
	/**
	 * The intent carries a max age of 0, and loadPlaylist only checks staleness when the max age
	 * is above 0, so a playlist loaded through this intent is never rejected as STALE.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent i = new Intent("com.pridetia.britishradio.Radio93409.PlaylistManager.action.LOAD", null, context,
				Radio93409_PlaylistManager.class);
		i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Returns null whenever no usable playlist results (stale, not found, failed or cancelled),
	 * and the status recorded here tells the caller why. A cancelled load sets no status, so the
	 * status stays LOADING until onHandleIntent handles the cancellation.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// Example: with a max age of 86400000 and a saved timestamp two days old, the
					// age is 172800000, which exceeds the limit, so the status becomes STALE. A
					// timestamp later than now gives a negative age and is also treated as stale.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						// Playlist can't be used, it's too old
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// publishes it as currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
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
	 * Reads the persisted status rather than the instance field, so it works from any component.
	 * The stored name must match a PlaylistStatus constant, because valueOf throws
	 * IllegalArgumentException for any other string.
	 */
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(
				"com.pridetia.britishradio.Radio93409.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Every action and broadcast string in this class begins with this prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.pridetia.britishradio.Radio93409.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist _playlist)
	{
		currentPlaylist = _playlist;
	}

	/**
	 * Requires a non-null playlist and a non-empty filename. On success it broadcasts
	 * PLAYLIST_SAVED with the filename and returns early. A null or empty input, or an
	 * IOException, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.pridetia.britishradio.Radio93409.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The error broadcast carries the status just set, so receivers see ERROR_SAVING.
		broadcastError(filename, null);
		return;
	}

	/**
	 * The field is updated before the preferences are written, so broadcasts built right after
	 * this call see the new value.
	 */
	private void setStatus(final PlaylistStatus _status)
	{
		status = _status;
		SharedPreferences prefs = getSharedPreferences(
				"com.pridetia.britishradio.Radio93409.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is always present and tells receivers the cause. The filename and playlist
	 * id extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent i = new Intent();
		i.setAction("com.pridetia.britishradio.Radio93409.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c)
	{
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both checks read the persisted status, so they reflect the last stage any instance recorded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}	
	
	public Radio93409_PlaylistManager()
	{
		super("Radio93409_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The worker-thread handlers need this manager before any broadcast, so it is obtained
		// when the service is created.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Don't cancel the loader while a save is in progress
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancels an expander that is running or still pending, even while a save is in progress.
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one queued intent at a time. A null intent, or an
	 * unmatched action, does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.pridetia.britishradio.Radio93409.PlaylistManager.action.LOAD".equals(action))
			{
				// Example: a LOAD with an empty filename first sets LOADING, then ERROR_LOADING,
				// and broadcasts an error without touching the loader.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(
						"com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// A cancellation takes priority over any playlist that was returned, so a
				// cancelled load is never published.
				if (cancelRequested
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					boolean playlistLoaded = false;
					if (playlist != null)
					{
						playlistLoaded = true;
						Intent i = new Intent();
						i.setAction("com.pridetia.britishradio.Radio93409.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					// The PLAYLIST_NOT_LOADED broadcast carries the status that loadPlaylist left
					// behind, such as STALE, NOT_FOUND or ERROR_LOADING.
					if (!playlistLoaded)
					{
						Intent i = new Intent();
						i.setAction("com.pridetia.britishradio.Radio93409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
						i
								.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
										filename);
						broadcastManager.sendBroadcast(i);
					}
					return;
				}
			}
			else if ("com.pridetia.britishradio.Radio93409.PlaylistManager.action.EXPAND".equals(action))
			{
				// EXPAND needs a current playlist. Without one it falls through to ERROR_EXPANDING
				// with neither a filename nor a playlist id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null)
				{
					String playlistId = oldPlaylist.id;
					final int filesId = intent.getIntExtra(
							"com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra(
							"com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra(
							"com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra(
							"com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename still honours the flag,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false
							: intent
									.getBooleanExtra(
											"com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else
					{
						if (oldPlaylist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								expander = new Playlist.PlaylistExpander(
										oldPlaylist.id, oldPlaylist.name);
								if (expander != null)
								{
									String[] files = res
											.getStringArray(filesId);
									String[] titles = res
											.getStringArray(titlesId);
									String[] descriptions = res
											.getStringArray(descriptionsId);
									String[] trackTypes = res
											.getStringArray(trackTypesId);
									// Playback position, shuffle and repeat are copied from the
									// old playlist, so the expanded playlist keeps its state.
									expander.currentTrack = oldPlaylist.currentTrack;
									expander.currentPosition = oldPlaylist.currentPosition;
									expander.shuffle = oldPlaylist.shuffle;
									expander.repeat = oldPlaylist.repeat;
									newPlaylist = expander.expand(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancellation wins over a built playlist, in the same way as on the load
					// path.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the new playlist, and this happens before
						// currentPlaylist is swapped to the new one.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null)
						{
							Intent i = new Intent();
							i.setAction("com.pridetia.britishradio.Radio93409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Saving runs only after the new playlist has become currentPlaylist and
						// PLAYLIST_EXPANDED has been sent.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else if ("com.pridetia.britishradio.Radio93409.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.pridetia.britishradio.Radio93409.PlaylistManager.action.CANCEL".equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches a load or expand that
	 * the worker is running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Other intent actions handled in onHandleIntent
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.pridetia.britishradio.Radio93409.PlaylistManager.action.CANCEL".equals(action))
			{
				// The flag covers the gap before a loader or expander exists, since onHandleIntent
				// checks it after loading and before expanding.
				cancelRequested = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed to super, so it is queued as well, and onHandleIntent then
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
