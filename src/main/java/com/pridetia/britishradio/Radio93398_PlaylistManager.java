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
 * <p>
 * An {@link IntentService} that handles the processing (loading, expanding,
 * saving) of a current {@link Playlist}, as requested by its calling
 * clients.
 * </p>
 * <p>
 * Uses the {@link Playlist.PlaylistLoader} and {@link Playlist.PlaylistExpander} classes to do
 * all of the hard work.
 * </p>
 * <p>
 * Results and errors are reported to clients through the
 * {@link android.support.v4.content.LocalBroadcastManager} class, and the
 * current status is also kept in this class's private preferences.
 * </p>
 */
public class Radio93398_PlaylistManager extends IntentService {

	/**
	 * Action names that clients put in the Intents sent to this service. createLoadIntent builds
	 * ACTION_LOAD itself, so it must use this same constant.
	 */
	private static final String ACTION_LOAD = "com.pridetia.britishradio.Radio93398.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.pridetia.britishradio.Radio93398.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.pridetia.britishradio.Radio93398.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.pridetia.britishradio.Radio93398.PlaylistManager.action.CANCEL";

	/**
	 * Every result broadcast action begins with this prefix, which lets receivers filter on it. It
	 * shares its start with getActionPrefix().
	 */
	private static final String ACTION_BROADCAST_PREFIX = "com.pridetia.britishradio.Radio93398.PlaylistManager.broadcast.";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

	/** Private preferences store for this class */
	private static final String PREFS_PLAYLIST_MANAGER = "com.pridetia.britishradio.Radio93398.PlaylistManager";

	/** Private preferences key for the current status of the playlist manager */
	private static final String PREFS_KEY_PLAYLIST_MANAGER_STATUS = "STATUS";

	/**
	 * Extras use a different prefix from the actions. Senders and receivers must use these
	 * constants rather than building the keys themselves.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/** Optional playlist Id {@link Intent} extra that accompanies ERROR broadcasts */
	private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * {@link Intent} extra that accompanies ERROR and PLAYLIST_NOT_LOADED
	 * broadcasts
	 */
	private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";

	/** Number of milliseconds before playlist file is considered to be "stale" */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

	/** Broadcast manager singleton instance that provides methods to broadcast events */
	private LocalBroadcastManager broadcastManager;

	/** Reference to the current status of the playlist manager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Reference to the playlist loader, while it is loading or saving */
	private volatile Playlist.PlaylistLoader loader;

	/** Reference to the playlist expander, while it is expanding */
	private volatile Playlist.PlaylistExpander expander;

	/** Indicates whether the playlist manager has been cancelled */
	private volatile boolean cancelled;

	/**
	 * Reference to the currently-loaded/expanded playlist. We can only have one
	 * at a time
	 */
	private static Playlist currentPlaylist;

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Radio93398_PlaylistManager()
	{
		super("Radio93398_PlaylistManager");
	}

	/**
	 * This runs on the main thread while onHandleIntent may be busy on the worker thread. That is
	 * why cancellation is applied here, through the volatile fields, rather than queued behind the
	 * current job.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Does the intent request cancellation immediately?
		if (	intent != null &&
				(ACTION_CANCEL.equals(intent.getAction())) )
		{
			// Set cancelled flag and cancel the instance's current worker helper
			cancelled = true;
      // The loader is cancelled by setting its state directly, while the expander has its own
      // cancel() method.
      if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null) expander.cancel();

            // Stop the service
            stopSelf();
        }

        // Delegate
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Initialise the broadcast manager (and as this is a class member
		// it will persist across lifecycle changes)
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A playlist that is being saved is left to finish. Loading and expanding are cancelled so
	 * they stop once the service is gone.
	 */
	@Override
	public void onDestroy()
	{
		// Unless the playlist is being saved, cancel any loading or
		// expanding that is still in progress
		if (	status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isLoading() || loader.isSaving()) )
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// isStarted() is checked as well as isExpanding(), so an expander that has started but is
		// not yet expanding is also cancelled.
		if (	expander != null &&
				(expander.isRunning() || expander.isPending()) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Reject empty intents
		if (intent != null)
		{
			// This local hides the static field of the same name. The static field is only written
			// through "this.currentPlaylist", and only on success.
			Playlist currentPlaylist;

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				Intent loadBroadcastIntent;

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 24 h, which is 86,400,000 ms.
				// createLoadIntent passes 0, which turns off the staleness check.
				long maxAgeMilliesecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename is reported as ERROR_LOADING, with an error broadcast
				// that carries no filename.
				if (	filename != null &&
						!("".equals(filename)))
				{
					// Try to load the specified playlist: null is returned when
					// it is stale, could not be loaded or was cancelled
					currentPlaylist = loadPlaylist(filename, maxAgeMilliesecs);

					// Always drop out when the loader or the expander has
					// been cancelled

					if (	!cancelled &&
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled()) )
					{
						if (currentPlaylist != null)
						{
							// Success!

							// Broadcast that the playlist was loaded, in case
							// anybody else cares besides the
							// calling thread
							if (currentPlaylist != null)
							{
								// Broadcast that a playlist has been loaded
								loadBroadcastIntent = new Intent();
								loadBroadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced only after a successful load, so
								// a failed load keeps the previous one.
								this.currentPlaylist = currentPlaylist;
								loadBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
								loadBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
								broadcastManager.sendBroadcast(loadBroadcastIntent);
							}
						}
						else
						{
							// The playlist could not be loaded
							loadBroadcastIntent = new Intent();
							loadBroadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell the reasons apart.
							loadBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
							loadBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(loadBroadcastIntent);
						}
					}
					else
					{
						// A cancelled load is reported through the generic ERROR broadcast, with
						// status CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Work on the playlist as it was when expansion started
				Playlist loadedPlaylist = this.currentPlaylist;
				if (loadedPlaylist != null)
				{
					// If the expansion is cancelled and/or an error occurs then
					// only the playlist Id is broadcast
					String playlistId = loadedPlaylist.id;

					// Each missing resource-id extra defaults to 0, and getStringArray will not
					// resolve 0. Callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving here. A null filename still passes this
					// check, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// The local is cleared so that only a successful expand() makes it non-null.
					// The success branch below relies on that.
					currentPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null)
					{
						// Assume it won't fail catastrophically
						Resources resources = getResources();
						// But check just in case...
						if (resources != null)
						{
							// Create expanded playlist and copy the details from
							// the pre-expanded playlist
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
								loadedPlaylist.name);
							if (expander != null)
							{
								String[] playlistFiles = resources.getStringArray(filesResId);
								String[] playlistTitles = resources.getStringArray(titlesResId);
								String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copy description, image URL and url from original playlist
								expander.description = loadedPlaylist.description;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.url = loadedPlaylist.url;

								// Copy the tracks from the loaded playlist to the new playlist
								expander.tracks = loadedPlaylist.tracks;

								// Expand (append) the tracks to the playlist
								currentPlaylist = expander.expand(playlistFiles, playlistTitles,
									playlistDescriptions, trackTypes).build();
							}
						}
					}

					// Always drop out when the expander has been
					// cancelled, or when an error occurred
					// currentPlaylist is non-null on success

					if (	expander != null &&	expander.isCancelled() )
					{
						// Cancellation is checked before success, so a cancelled expansion is
						// never reported as expanded, even if build() returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (currentPlaylist != null)
					{
						// Success!
						setStatus(PlaylistStatus.EXPANDED);

						// Hand the playlist that was expanded over to the AudioService
						AudioService.onPlaylistExpanded(currentPlaylist);

						if (currentPlaylist != null)
						{
							// Broadcast expanded event, in case anybody else cares besides
							// the calling thread
							Intent expandBroadcastIntent = new Intent();
							expandBroadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							expandBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the static current playlist. Later
							// SAVE or EXPAND requests work on it.
							this.currentPlaylist = currentPlaylist;
							expandBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcastManager.sendBroadcast(expandBroadcastIntent);
						}

						// Also see if the playlist needs to be saved too
						if (saveAfter)
						{
							// This method sets status, broadcasts success/failure
							// events etc.
							savePlaylist(currentPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVE uses the static current playlist. If there is none, the request ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// Hand over to the savePlaylist() method, which does all of
				// the hard work raising all of the events etc.
				savePlaylist(Radio93398_PlaylistManager.currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is dealt with in onStartCommand() instead
			}
		}
	}

	/**
	 * <p>
	 * Returns the current {@link PlaylistStatus} of the playlist manager.
	 * </p>
	 *
	 * @return Current {@link PlaylistStatus} of the playlist manager
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Status is read from shared preferences, so it can be read from any component without
		// binding to the service.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		// Assume it won't fail catastrophically
		if (preferences != null)
		{
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name. Values should only be written by setStatus.
			status = preferences.contains(PREFS_KEY_PLAYLIST_MANAGER_STATUS) ?
				PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
		}

		return status;
	}

	/**
	 * <p>
	 * Returns <i>true</i> if the Playlist Manager is currently EXPANDING the
	 * playlist.
	 * </p>
	 *
	 * @return <i>true</i> if the Playlist Manager is currently EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * <p>
	 * Returns <i>true</i> if the Playlist Manager is currently loading or
	 * expanding the playlist.
	 * </p>
	 *
	 * @return <i>true</i> if the Playlist Manager is currently LOADING or
	 *         EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * <p>
	 * Returns <i>true</i> if the Playlist Manager is currently saving or
	 * expanding the playlist.
	 * </p>
	 *
	 * @return <i>true</i> if the Playlist Manager is currently SAVING or
	 *         EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * <p>
	 * Returns the {@link Intent} action name prefix.
	 * </p>
	 *
	 * @return {@link Intent} action name prefix
	 */
	public static String getActionPrefix()
	{
		// This string is the common start of both the ACTION_ names and the broadcast names.
		return "com.pridetia.britishradio.Radio93398.PlaylistManager.";
	}

	/**
	 * <p>
	 * Replaces the current playlist held by the
	 * {@link Radio93398_PlaylistManager}.
	 * </p>
	 *
	 * @param currentPlaylist
	 *            {@link Playlist} to be stored in the
	 *            {@link Radio93398_PlaylistManager}.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Radio93398_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A max age of 0 means any existing playlist file loads, however old.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio93398_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// No maximum age: any existing playlist counts as fresh
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Returns the current playlist, regardless of the processing (e.g.
	 * loading/expanding) status
	 *
	 * @return Current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Attempt to load a playlist from a file. Return the playlist if it is
	 * non-stale, or null if it is stale, could not be loaded, or was cancelled
	 *
	 * @param filename
	 *            Filename of the playlist to be loaded
	 * @param maxAgeMilliesecs
	 *            Used to determine whether the loaded playlist is <i>fresh</i>.
	 *            If this parameter is <b>> 0</b> then the playlist's
	 *            lastModified date will be evaluated to see how long ago it was
	 *            created: if the difference is greater than this value (or
	 *            negative) then it does not count as fresh, and the method will
	 *            return <i>null</i> without building the playlist. Otherwise
	 *            any playlist will be treated as fresh
	 * @return Loaded playlist if existing and <i>fresher</i> than specified
	 *         maximum age; otherwise will return null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliesecs)
	{
		Playlist playlist = null;

		// Create a new playlist loader and load synchronously, so that there
		// is no possibility of multiple playlist loaders being used
		// simultaneously
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the time the load takes does not count
				// toward the playlist's age.
				long nowTime = System.currentTimeMillis();

				// Load the specified playlist
				loader.load(this, filename);
				// The lastModified field is only initialised on loading, so
				// only check after that
				if (	!loader.hasFailed() &&
						!loader.isCancelled() )
				{
					// Is the age of the playlist within the specified maximum?
					long playlistAgeMilliesecs = nowTime - loader.timestamp;

					// A negative age is treated as stale, just like one over the limit. A limit of
					// 0 or less skips both checks.
					if (	maxAgeMilliesecs > 0 &&
							(playlistAgeMilliesecs < 0 ||
							playlistAgeMilliesecs > maxAgeMilliesecs))
					{
						// The playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Construct the playlist from the loaded details
						playlist = loader.createPlaylist(this);

						// On success, we have a fresh playlist
						setStatus(PlaylistStatus.FRESH);

						// Store loaded playlist in AudioService before it is
						// expanded (if needed)
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
      catch (FileNotFoundException fnfe)
      {
        // Playlist was not found
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioex)
      {
        // Any I/O failure other than a missing file is reported as ERROR_LOADING.
        ioex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
		}

		return playlist;
	}

	/**
	 * <p>
	 * Saves the specified playlist to the specified file.
	 * </p>
	 *
	 * <p>
	 * Events raised:
	 * <ul>
	 * <li>ACTION_BROADCAST_PLAYLIST_SAVED - when playlist has been saved</li>
	 * <li>ACTION_BROADCAST_ERROR - when playlist not saved, or other error has
	 * occurred</li>
	 * </ul>
	 * </p>
	 *
	 * @param playlist
	 *            {@link Playlist} to be saved
	 * @param filename
	 *            Filename of the playlist to be saved. Must be non-empty
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING without
		// touching the loader.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			Intent saveBroadcastIntent;

			setStatus(PlaylistStatus.SAVING);

			// Create a new playlist loader to do all of the hard work
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				// Instruct the loader to save the specified filename
				loader.save(this, filename);

				// On success, we will have saved the specified file
				setStatus(PlaylistStatus.SAVED);

				// Broadcast that the playlist was saved, in case anybody
				// else cares besides the calling thread
				saveBroadcastIntent = new Intent();
				saveBroadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(saveBroadcastIntent);

				// This return skips the error reporting below, which only runs on failure or
				// invalid input.
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		// Record that a save error has occurred
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The filename may be null here, and broadcastError then leaves out the extra.
		broadcastError(filename, null);
	}

	/**
	 * <p>
	 * Sets the status of the playlist manager.
	 * </p>
	 *
	 * @param status
	 *            New status of the playlist manager
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is updated first so broadcasts in this process see the new status. commit()
		// writes synchronously, which is acceptable on the worker thread and means getStatus reads
		// the new value straight away.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		// Assume it won't fail catastrophically
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString(PREFS_KEY_PLAYLIST_MANAGER_STATUS, status.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * <p>
	 * Transmits the broadcast event if an error occurs in the service, either
	 * loading, expanding or saving the playlist.
	 * </p>
	 *
	 * @param filename
	 *            Original filename that caused the error.
	 * @param playlistId
	 *            Playlist Id that was extracted from the playlist before the
	 *            error occurred during expansion
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Record that an error has occurred
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error carries the status set just before the call, so receivers learn which step
		// failed.
		errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Optional extras are added only when known. Receivers must expect either one to be
		// absent.
		if (filename != null)
			errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorBroadcastIntent);
	}
}
