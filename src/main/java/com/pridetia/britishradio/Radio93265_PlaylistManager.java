/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step goes through setStatus, which keeps
 * the current PlaylistStatus in a volatile field for broadcast extras and also commits it to a
 * private preferences file, so the static isLoading, isExpanding and isSavingOrExpanding queries
 * can read it without a service instance. The current playlist lives in the static sharedPlaylist:
 * a fresh load or a successful expansion replaces it just before broadcasting, and EXPAND and SAVE
 * read it, so a playlist must be loaded or set through setSharedPlaylist before those actions.
 * CANCEL is acted on in onStartCommand on the main thread, which flags the service and the active
 * loader or expander and then stops the service.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Radio93265_PlaylistManager extends IntentService 
{
	/**
	 * Written on the worker thread and read whenever a broadcast is built; broadcastError and the
	 * not-loaded broadcast send its name, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives each service instance, which ends once its queue of intents
	 * is empty.
	 */
	private static Playlist sharedPlaylist;
    /**
     * Kept in fields so onStartCommand and onDestroy, which run on the main thread, can cancel
     * work running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Set on the main thread by CANCEL and read on the worker thread; once true it stays true for
	 * this instance, so later LOAD and EXPAND requests here report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Also used as the name of the preferences file that holds the persisted status under the key
	 * "STATUS".
	 */
	private static final String BASE_ACTION_PREFIX = "com.pridetia.britishradio.Radio93265.PlaylistManager";
	private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93265.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000, used as the max age when a LOAD intent carries
	 * none.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;

	/**
	 * A max age of 0 switches off the freshness check in loadPlaylist, so any successfully loaded
	 * file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93265_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

    public Radio93265_PlaylistManager() 
	{
        super("Radio93265_PlaylistManager");
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone so the save is not marked cancelled; only a
		// loader still loading or saving gets the CANCELLED state.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				boolean loaderActive =
						this.playlistLoader.isLoading()
						|| this.playlistLoader.isSaving();
				if (loaderActive)
				{
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (this.playlistBuilder != null)
		{
			boolean cancellable =
					this.playlistBuilder.isPending() || this.playlistBuilder.isRunning();

			if (cancellable)
			{
				this.playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent)
	{
        // Null intents are ignored, so no status change or broadcast happens for them.
        if (intent != null) 
		{
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; createLoadIntent always supplies 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

				Playlist newPlaylist = null;
				// A null or empty filename is reported as ERROR_LOADING without touching the
				// loader.
				if (filename != null && !"".equals(filename))
				{
					newPlaylist = loadPlaylist(filename, maxAgeMillis); // status updated within here
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Checked after loading so a cancel that arrived during the load wins over any
				// result, even a loaded playlist.
				if (this.cancelled
						|| (this.playlistLoader != null && this.playlistLoader.isCancelled())
						|| (this.playlistBuilder != null && this.playlistBuilder.isCancelled())
						)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (newPlaylist != null)
				{
					broadcastPlaylistLoaded(filename, newPlaylist);
				}
                else
                {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());

                    if (filename != null)
                    {
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    }

                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            }//ACTION_LOAD
            else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion always starts from the current shared playlist; with none there is
				// nothing to expand.
				Playlist oldPlaylist = sharedPlaylist;
				if (oldPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String oldPlaylistId = oldPlaylist.id;

                // Each extra must name a string-array resource; a missing one defaults to 0, which
                // getStringArray cannot resolve and throws Resources.NotFoundException.
                int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesArrayId = intent.getIntExtra(Radio93265_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

				Playlist newPlaylist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The save is requested only when the extra is true and the filename is not empty;
				// savePlaylist rechecks the filename.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				else
				{
					Resources resources = getResources();
					if (resources != null)
					{
						this.playlistBuilder = new Playlist.PlaylistExpander(
								oldPlaylist.id,
								oldPlaylist.name);

						if (this.playlistBuilder != null)
						{
							String[] files = resources.getStringArray(filesArrayId);
							String[] titles = resources.getStringArray(titlesArrayId);
							String[] descriptions = resources.getStringArray(descriptionsArrayId);
							String[] types = resources.getStringArray(typesArrayId);

							// The expander is built from the id and name alone, so the remaining
							// metadata is copied over from the old playlist.
							this.playlistBuilder.title = oldPlaylist.title;
							this.playlistBuilder.category = oldPlaylist.category;
							this.playlistBuilder.description = oldPlaylist.description;
							this.playlistBuilder.imageUrl = oldPlaylist.imageUrl;

							newPlaylist = this.playlistBuilder
									.expand(files, titles, descriptions, types)
									.build();
						}
					}
				}

				// The cancel check comes first so a cancelled expansion reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING, even when build returned null.
				if (this.playlistBuilder != null && this.playlistBuilder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
				else if (newPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
				else
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The service is told about the new playlist before sharedPlaylist is replaced
					// in broadcastPlaylistExpanded.
					AudioService.onPlaylistExpanded(newPlaylist);
					broadcastPlaylistExpanded(newPlaylist);

					if (saveAfterExpanding)
					{
						// Saving runs after the expanded broadcast, so receivers hear of the
						// expansion before the saved or save-error broadcast.
						savePlaylist(newPlaylist, filename);
					}
				}

			}//ACTION_EXPAND
            else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever sharedPlaylist holds now; when it is null savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
			}//ACTION_SAVE
			else if (ACTION_CANCEL.equals(action))
			{
				//cancellation is handled in onStartCommand
			}
		}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here because onStartCommand runs immediately on the main thread, while
			// onHandleIntent would only see CANCEL after the current request has finished.
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;

				if (this.playlistLoader != null)
				{
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistBuilder != null)
				{
					this.playlistBuilder.cancel();
				}

				this.stopSelf();
			}
		}

		// The super call still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(BASE_ACTION_PREFIX, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{
			// A stored name that is not a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setSharedPlaylist(Playlist playlist)
	{
		Radio93265_PlaylistManager.sharedPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;

		//save current status to prefs file
		SharedPreferences sharedPreferences = getSharedPreferences(BASE_ACTION_PREFIX, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a static status query made right after sees the
				// new value.
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Stored in the field so a cancel or onDestroy can reach the loader during the save.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			try
			{
				this.playlistLoader.save(this, filename);
				saved = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				saved = false;
			}
		}

		// Any null playlist, null or empty filename, or IOException ends here as ERROR_SAVING with
		// the filename attached.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVED);

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so each caller sets the error status first.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist newPlaylist)
	{
		if (newPlaylist == null)
		{
			return;
		}

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (newPlaylist != null)
		{
			// Replaced before sending so a receiver that calls getSharedPlaylist on this broadcast
			// gets the new playlist.
			sharedPlaylist = newPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist newPlaylist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (newPlaylist != null)
		{
			// Same ordering as in broadcastPlaylistExpanded: the shared playlist is updated before
			// the broadcast goes out.
			sharedPlaylist = newPlaylist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Stored before loading so a CANCEL arriving mid-load can set its state to CANCELLED.
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null)
		{
			try
			{
				// Taken before the load, so the time spent loading does not count toward the
				// file's age.
				long currentTimeMillis = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					//check how old the playlist is
					long fileAgeMillis = currentTimeMillis - this.playlistLoader.timestamp;
					// With the one-day default, a file saved 2 h ago gives 7,200,000 ms and is
					// FRESH, while one saved 30 h ago gives 108,000,000 ms and is STALE; a
					// timestamp in the future gives a negative age and is STALE; a max age of 0 or
					// less accepts any age.
					if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis))
					{
						Playlist newPlaylist = this.playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist here, before broadcastPlaylistLoaded
						// makes it the shared playlist.
						AudioService.onPlaylistLoaded(newPlaylist);
						return newPlaylist;
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
}
