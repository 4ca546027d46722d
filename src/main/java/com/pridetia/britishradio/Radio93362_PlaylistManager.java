/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome as a local broadcast. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static status helpers can answer from any context without a reference to the running service.
 * The playlist loaded or expanded last is kept in a static field shared by all instances, and
 * expand and save both work on it, so a successful load must come first. A cancel intent is acted
 * on in onStartCommand, on the main thread, by setting a flag and marking the active loader and
 * expander.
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

public class Radio93362_PlaylistManager extends IntentService
{
	static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93362.PlaylistManager.";
	static final String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.extra.";
	static final String PREFS_NAME = "com.pridetia.britishradio.Radio93362.PlaylistManager";
	static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Broadcast actions sit under ACTION_PREFIX plus "broadcast.", and every broadcast here also
	 * carries the default category, so receivers can filter on both.
	 */
	static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

	/**
	 * Key under PREFS_NAME holding status.name(); getStoredStatus turns it back into a constant
	 * with PlaylistStatus.valueOf.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";
 	private LocalBroadcastManager broadcaster;

 	/**
 	 * Static so the last loaded or expanded playlist outlives a single service instance; written
 	 * by onHandleIntent on the worker thread and by setCurrentPlaylist.
 	 */
 	private static Playlist currentPlaylist;
 	/**
 	 * These fields are volatile because the main-thread callbacks onStartCommand and onDestroy
 	 * read and write them while onHandleIntent runs on the worker thread.
 	 */
 	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 	private volatile boolean cancelled;
 	private volatile Playlist.PlaylistLoader playlistLoader;
 	private volatile Playlist.PlaylistExpander playlistExpander;

	public Radio93362_PlaylistManager()
	{
		super("Radio93362_PlaylistManager");
	}

	/**
	 * Builds a load request with a maximum age of 0, which disables the age check in loadPlaylist
	 * so a saved copy of any age is accepted, unlike the one-day default used when the extra is
	 * absent.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio93362_PlaylistManager.class);

		result.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return (result);
	}

	public static String getActionPrefix()
	{
		return (ACTION_PREFIX);
	}

	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status last written by updateStatus; returns UNKNOWN when nothing has been stored
	 * yet.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(PREF_KEY_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return (result);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the saved copy is
	 * young enough; otherwise returns null with the reason left in status (STALE, NOT_FOUND or
	 * ERROR_LOADING), or with LOADING left in place when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMs)
	{
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// The age is taken from just before loading, so the time spent loading does not
				// count against the limit.
				long before = System.currentTimeMillis();

				playlistLoader.load(this, playlistFilename);

				if (!playlistLoader.hasFailed() && !playlistLoader.isCancelled())
				{
					// Example: before = 1,000,000 and timestamp = 900,000 give an age of 100,000
					// ms, accepted under a one-day limit of 86,400,000; a timestamp later than
					// before gives a negative age, which counts as stale unless maxAgeMs is 0 or
					// below.
					long lastSaveAge = before - playlistLoader.timestamp;

					if ((maxAgeMs <= 0) || ((lastSaveAge >= 0) && (lastSaveAge <= maxAgeMs)))
					{
						result = playlistLoader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
						updateStatus(PlaylistStatus.STALE);
				}
				else if (playlistLoader.hasFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (result);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException during save all end in
	 * ERROR_SAVING and an error broadcast instead of PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		boolean saved = false;

		if ((playlist != null) && (playlistFilename != null) && (!"".equals(playlistFilename)))
		{
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, playlistFilename);
					saved = true;
					// The status is stored before the broadcast so receivers that call
					// getStoredStatus already see SAVED.
					updateStatus(PlaylistStatus.SAVED);
					Intent succeed = new Intent();
					succeed.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					succeed.addCategory(BROADCAST_CATEGORY_DEFAULT);
					succeed.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
					broadcaster.sendBroadcast(succeed);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (!saved)
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the stored status is in place before the caller sends any
	 * broadcast that depends on it.
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_KEY_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS takes the current status, so callers must call updateStatus first, as every
	 * caller here does; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId)
	{
		Intent error = new Intent();
		error.setAction(BROADCAST_ACTION_ERROR);
		error.addCategory(BROADCAST_CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());

		if (playlistFilename != null)
			error.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(error);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left alone so the file write is not marked cancelled when the service
		// stops, while a pending or running load and any active expansion are cancelled.
		if (status != PlaylistStatus.SAVING)
			if (playlistLoader != null)
				if (playlistLoader.isPending() || playlistLoader.isRunning())
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (playlistExpander != null)
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// LOADING is stored before the filename is checked so isLoadingOrExpanding reports
				// true for the whole request.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				//	Default maximum age is one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				boolean loaded = false;

				if ((filename == null) || "".equals(filename))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// A cancel from onStartCommand can land during or after loading; any cancel flag
				// reports CANCELLED_LOADING, even when a playlist was produced.
				if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
				{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						loaded = true;
						Intent succeed = new Intent();
						succeed.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						succeed.addCategory(BROADCAST_CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast so receivers
						// calling getCurrentPlaylist get the new one.
						currentPlaylist = playlist;
						succeed.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
						succeed.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(succeed);
					}
				}

				// NOT_LOADED carries the status loadPlaylist left, which lets receivers tell
				// STALE, NOT_FOUND and ERROR_LOADING apart.
				if (!loaded)
				{
					Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(BROADCAST_CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					broadcaster.sendBroadcast(notLoaded);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static playlist; with none loaded it ends in
				// ERROR_EXPANDING with no id in the broadcast.
				Playlist toExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;

				if (toExpand != null)
				{
					playlistId = toExpand.id;

					// Missing ids default to 0, and Resources.getStringArray throws
					// Resources.NotFoundException for an id that names no array, so the request
					// must carry all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// A missing filename is null, not the empty string, so it still allows saving
					// when the boolean extra is set; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					}
					else if (toExpand != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);

							if (playlistExpander != null)
							{
								String[] fileArray = resources.getStringArray(filesResId);
								String[] titleArray = resources.getStringArray(titlesResId);
								String[] descriptionArray = resources.getStringArray(descriptionsResId);
								String[] trackTypeArray = resources.getStringArray(trackTypesResId);

								//	Carry the playlist's attributes over to the expander.
								playlistExpander.version = toExpand.version;
								playlistExpander.date = toExpand.date;
								playlistExpander.creator = toExpand.creator;
								playlistExpander.info = toExpand.info;

								expandedPlaylist = playlistExpander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
							}
						}
					}

					// onStartCommand may cancel the expander while expand runs; that is reported
					// as CANCELLED_EXPANDING rather than success.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist, not the original one, is handed to AudioService.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent succeed = new Intent();
							succeed.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							succeed.addCategory(BROADCAST_CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							succeed.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(succeed);
						}

						// The save runs after the EXPANDED broadcast, so a save failure can follow
						// a success report for the same request.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// With no playlist loaded, savePlaylist receives null and reports ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//	Handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with earlier work; super.onStartCommand still queues the cancel
	 * intent, which onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();

				// Stopping the service leads to onDestroy, which cancels anything still pending or
				// running.
				stopSelf();
			}

		return (super.onStartCommand(intent, flags, startId));
	}
}
