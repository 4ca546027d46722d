/*
 * A background IntentService that handles load, expand, save and cancel requests one at a time on
 * its worker thread and reports each outcome through local broadcasts named under the shared
 * action prefix. Every step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so the static helpers such as readStatus and isLoading can check progress
 * from any context without binding to the service. A successful load or expand replaces the
 * process-wide static currentPlaylist, which later expand and save requests work on, so those
 * requests need a load (or setCurrentPlaylist) first. Cancel requests are caught in onStartCommand
 * on the main thread, which flags the running loader or expander; onHandleIntent checks those
 * flags after the work returns.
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

public class Radio93256_PlaylistManager extends IntentService
{
	/**
	 * Ends with a dot so the action and broadcast names can be appended directly.
	 */
	private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93256.PlaylistManager.";

	/**
	 * The preferences file name is the prefix with its trailing dot cut off (length minus one
	 * character).
	 */
	private static final String PREFERENCES_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	// Intents for use with this service
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * createLoadIntent stores 0 here, which turns off the age check; an intent without this extra
	 * falls back to one day (86400000 ms).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only read by the expand branch, and only acted on after a successful expand.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
	/**
	 * Carries a PlaylistStatus name on not-loaded and error broadcasts, which is how receivers
	 * tell the failure kinds apart.
	 */
	static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcasts that will be sent by this service
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load finishes uncancelled but without a playlist; the status extra says why,
	 * such as STALE or NOT_FOUND.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	// static - will stick around in background forever (until process is killed)
	private static Playlist currentPlaylist;

	/**
	 * Last status passed to setStatus; volatile because onDestroy reads it on the main thread
	 * while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on every load, save and expand and kept in fields so that main-thread cancel code
	 * can reach whichever worker is current.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// Is this process cancelled?
	private volatile boolean cancelled;

	/**
	 * Set in onCreate; every broadcast goes through it, so only receivers registered with the
	 * local manager in this process receive them.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio93256_PlaylistManager()
	{
		super("Radio93256_PlaylistManager");
	}

	/**
	 * The playlist that ACTION_EXPAND and ACTION_SAVE work on; it is replaced after each
	 * successful load or expand.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio93256_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted value rather than the field, so code outside the service sees the last
	 * status any instance wrote; returns UNKNOWN if none was ever stored, and valueOf throws if
	 * the stored name matches no enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * EXPANDING counts as loading too, so this is true through both phases.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93256_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels unfinished work when the service is torn down, but leaves playlistLoader alone while
	 * SAVING, because savePlaylist puts the saving loader in that same field.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistLoader != null
			&& (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Every branch except cancel ends with either a success broadcast or broadcastError.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before any work so that isLoading is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The result is treated as cancelled if the cancel flag is set or the loader
					// or an expander from an earlier expand in this instance reports cancellation;
					// CANCELLED_LOADING then overwrites whatever status loadPlaylist set.
					if (!cancelled
						&& (playlistLoader == null || !playlistLoader.isCancelled())
						&& (playlistExpander == null || !playlistExpander.isCancelled())
					)
					{
						if (playlist != null) // Playlist loaded
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only when the load succeeded and was not
								// cancelled.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else // playlist not loaded
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Reached for a null or empty filename, before any loader is created.
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expanding starts from currentPlaylist; with none there it ends at once with
				// ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null)
				{
					playlistId = playlist.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Missing resource ids default to 0, and getStringArray throws
				// Resources.NotFoundException for an id of 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so if the flag is set savePlaylist receives
				// null and reports ERROR_SAVING.
				final boolean save = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				// Catches a cancel that arrived before the expand started.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// A new expander per request takes the source playlist's id, name and
							// base fields and combines them with the four resource arrays.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null)
							{

								final String[] audioItemFilenames = resources.getStringArray(filesResId);
								final String[] audioItemTitles = resources.getStringArray(titlesResId);
								final String[] audioItemDescriptions = resources.getStringArray(descriptionsResId);
								String[] audioItemTrackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.baseFilename = playlist.baseFilename;
								playlistExpander.baseTitle = playlist.baseTitle;
								playlistExpander.artist = playlist.artist;
								playlistExpander.baseDescription = playlist.baseDescription;

								expandedPlaylist = playlistExpander.expand(
									audioItemFilenames, audioItemTitles, audioItemDescriptions, audioItemTrackTypes
								).build();
							}
						}
					}
				}

				// A cancel during expansion wins over its result: even a built playlist is
				// dropped.
				if (playlistExpander != null && playlistExpander.isCancelled()) // Playlist expanding was cancelled
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					// The status becomes EXPANDED and AudioService is told before the broadcast,
					// and any save follows the broadcast, so listeners may see the expanded
					// broadcast while the status has already moved on to SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (save)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or filename makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread for every start request before IntentService queues the intent, so a
	 * cancel can reach work already running instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Stop current process
				// Done here, as onHandleIntent() runs on a worker thread; onHandleIntent()
				// sets statuses depending on when the cancel happens
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Stopping the service makes onDestroy run its own cancellation of anything still
				// pending.
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only for a fresh, uncancelled, successful load, with the matching status
	 * set otherwise; a cancelled load leaves LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Kept in the field before loading so that a cancel can reach it mid-load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before the load, so the time spent loading does not count towards the
				// file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Check when this file was last modified
					long fileAgeMillis = now - playlistLoader.timestamp;
					// If too old:
					if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis))
					{
						// Example: with a max age of 86400000 and a timestamp 90000000 ms before
						// now, the file is STALE; a timestamp in the future (negative age) is also
						// stale; a max age of 0 skips this test.
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					// Otherwise, load its contents into a playlist object
					playlist = playlistLoader.createPlaylist(this);
					// Set statuses accordingly
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told here, before onHandleIntent checks for cancellation.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because it is a subclass, so a missing file gets its
				// own NOT_FOUND status.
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
	 * Writes through a loader built from the playlist; success sets SAVED and broadcasts the
	 * filename and returns early, while a null playlist, a null or empty filename or an
	 * IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces any loader left from an earlier load in the same field.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;

			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast that we have saved
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

		}
		// If we get here, saving failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus elsewhere sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name and includes the filename and playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The only way outside code can get the prefix, since the broadcast constants are private.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
