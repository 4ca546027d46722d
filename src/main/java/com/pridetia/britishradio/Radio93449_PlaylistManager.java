/*
 * Runs playlist work on a background IntentService thread, one queued intent at a time, and
 * reports each outcome with a local broadcast. onHandleIntent dispatches on the action. Load reads
 * a file through a PlaylistLoader and checks its age. Expand builds a new playlist from four
 * string-array resources plus the metadata of the current shared playlist. Save writes the shared
 * playlist to a file. The static loadedPlaylist is the state shared between these steps and
 * outside callers, and the status is kept both in a field and in SharedPreferences so the static
 * query methods can read it. Cancel is caught in onStartCommand on the main thread and sets flags
 * that the worker thread checks after each step.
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

public class Radio93449_PlaylistManager extends IntentService
{
	/**
	 * Preferences file that holds only the persisted status name; setStatus writes it and
	 * getStatus reads it.
	 */
	private static final String PREFS_NAME = "com.pridetia.britishradio.Radio93449.PlaylistManager";

	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Action and broadcast strings all begin with the value returned by getActionPrefix; the extra
	 * keys below use a different prefix.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.pridetia.britishradio.Radio93449.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.pridetia.britishradio.Radio93449.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.pridetia.britishradio.Radio93449.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.pridetia.britishradio.Radio93449.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.pridetia.britishradio.Radio93449.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pridetia.britishradio.Radio93449.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.pridetia.britishradio.Radio93449.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.pridetia.britishradio.Radio93449.PlaylistManager.broadcast.ERROR";

	// Intent extra keys
	private static final class extra
	{
		static final String FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
		static final String MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
		static final String PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
		static final String FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
		static final String TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}

	/**
	 * Static, so it outlives each service instance and can be read through getLoadedPlaylist; it
	 * is replaced on a successful load or expand and by setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Once a cancel intent sets this, it stays true for this instance, so every later load or
	 * expand handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Radio93449_PlaylistManager()
	{
		super("Radio93449_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a saved file is accepted
	 * whatever its timestamp; without the extra, onHandleIntent would default to 86400000 ms.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio93449_PlaylistManager.class);
        intent.putExtra(extra.FILENAME, filename);
        intent.putExtra(extra.MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	
	/**
	 * Returns null on failure, cancel, staleness or a missing file, and the status set here tells
	 * the caller which case it was.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
	{
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (null == playlistLoader)
			return null;

		try
		{
			// Taken before the load, so the age is measured against the time of the request.
			final long now = System.currentTimeMillis();

			playlistLoader.load(this, filename);

			if (playlistLoader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			// A cancelled load returns null without touching the status; onHandleIntent then sees
			// isCancelled and sets CANCELLED_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
		        return result;

			long ageMillis = now - playlistLoader.timestamp;

			// Example: with a max age of 86400000 and a file timestamp 90000000 ms before now, the
			// age exceeds the limit, so the status becomes STALE and null is returned; a timestamp
			// in the future gives a negative age and is also stale.
			if (maxAgeMilliseconds > 0 && (ageMillis < 0 || ageMillis > maxAgeMilliseconds))
			{
				setStatus(PlaylistStatus.STALE);
		        return null;
			}

			result = playlistLoader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService hears of the playlist before onHandleIntent publishes it and broadcasts
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(result);
		}
		catch (final FileNotFoundException e)
		{
			// The caller then broadcasts PLAYLIST_NOT_LOADED carrying NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Reads the name that setStatus stored; if the key was never written, UNKNOWN is returned.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFERENCE_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getActionPrefix()
    {
		return "com.pridetia.britishradio.Radio93449.PlaylistManager.";
	}

	/**
	 * Replaces the shared playlist that expand and save read and that getLoadedPlaylist returns.
	 */
	static void setLoadedPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * On success it sets SAVED, broadcasts PLAYLIST_SAVED and returns early, which skips the error
	 * broadcast at the end. A null or empty argument, or an IOException, leaves ERROR_SAVING and
	 * falls through to broadcastError.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Saving is done by a loader that wraps the playlist. It is stored in the field, but
			// onDestroy does not cancel the loader while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(extra.FILENAME, filename);
					broadcastManager.sendBroadcast(intent);

					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
				}
			}
			else
				return;
		}

		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so another component calling getStatus right after sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		// Persist the status in shared preferences so the static status queries can read it
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status, so callers must call setStatus before this to
	 * tell receivers whether it was a cancel, a missing file or an error.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(extra.STATUS, status.name());

		if (filename != null)
			intent.putExtra(extra.FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(extra.PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper)
	{
		final PlaylistStatus status = getStatus(wrapper);

		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper)
	{
		final PlaylistStatus status = getStatus(wrapper);

		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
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
		// A loader still saving is left alone; any other pending or running loader and any pending
		// or running expander are cancelled as the service goes away.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null &&
		        (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null &&
	        (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(extra.FILENAME);
				// The default is one day in milliseconds when the extra is absent.
				final long maxAge = intent.getLongExtra(extra.MAX_AGE_MILLISECS, 86400000);

				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAge);
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A cancel outranks the result: even a playlist that loaded just before the cancel
				// is not published.
				if (cancelled ||
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Receivers learn why from the STATUS extra, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					if (playlist == null)
					{
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(extra.STATUS, status.name());
						notLoadedIntent.putExtra(extra.FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
					else if (playlist != null)
					{
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so a receiver that calls getLoadedPlaylist
						// sees the new playlist.
						loadedPlaylist = playlist;
						loadedIntent.putExtra(extra.FILENAME, filename);
						loadedIntent.putExtra(extra.PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				int filesResId, titlesResId, descriptionsResId, trackTypesResId;

				// A local copy, because the static field can be replaced while this intent is
				// being handled.
				final Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String sourcePlaylistId = sourcePlaylist.id;

				// Each id must name a string-array resource; getStringArray throws for an id that
				// doesn't exist, such as the default 0.
				filesResId = intent.getIntExtra(extra.FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(extra.TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(extra.DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(extra.TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(extra.FILENAME);
				// Saving needs both a non-empty filename and a true extra. A null filename passes
				// the empty test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding =
					("".equals(filename) == false) && intent.getBooleanExtra(extra.SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else
				{
					final Resources resources = getResources();

					if (resources != null)
					{
						// The expander takes the source's id and name, and the fields copied
						// below, so the expanded playlist keeps the source's identity and
						// metadata.
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

						if (playlistExpander != null)
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.category = sourcePlaylist.category;
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.language = sourcePlaylist.language;

							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel can arrive while expand runs, so the expander's own flag is checked
				// after it returns.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
				else
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

				       // AudioService is told before the broadcast, as in the load path.
				       AudioService.onPlaylistExpanded(expandedPlaylist);
							
						if (expandedPlaylist != null)
						{
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast,
							// so a later save action writes the expanded version.
							loadedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(extra.PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding)
						{
							// Runs on this same worker thread after the expanded broadcast, and
							// then sets its own status and sends its own broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						// Reached when Resources was unavailable and no playlist was built.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// savePlaylist sets SAVING itself for valid input; setting it here also covers the
				// invalid-input path, which is briefly marked SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(loadedPlaylist, intent.getStringExtra(extra.FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			}
		}
	}

	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
		// Handled here because this runs on the main thread as the intent arrives, rather than
		// waiting behind queued work on the worker thread. stopSelf ends the service, so onDestroy
		// also runs its cancel checks.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();

			stopSelf();
		}
		
		// The cancel intent is still passed on to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
