/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. ACTION_LOAD reads a saved playlist through Playlist.PlaylistLoader
 * and checks its age. ACTION_EXPAND builds a new playlist from four string-array resources plus
 * the defaults of the current playlist, and can save the result. ACTION_SAVE writes the current
 * playlist. The result is held in the static currentPlaylist, so an expand or save needs a prior
 * load or setCurrentPlaylist. Every step is recorded by setStatus in both a field and shared
 * preferences, so other components can query progress through the static helpers.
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

public class Radio93469_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX
		= "com.pridetia.britishradio.Radio93469.PlaylistManager.";
	/**
	 * Extra keys are built as EXTRA_PREFIX plus a name such as FILENAME or PLAYLIST_ID, both in
	 * incoming intents and in outgoing broadcasts, so senders and receivers must use this prefix.
	 */
	static final String EXTRA_PREFIX
		= "com.pridetia.britishradio.PlaylistManager.extra.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL
		= ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PREFIX
		= "com.pridetia.britishradio.Radio93469.PlaylistManager.broadcast";
	static final String BROADCAST_PLAYLIST_LOADED
		= BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED
		= BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED
		= BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED
		= BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	static final String BROADCAST_ERROR
		= BROADCAST_PREFIX + ".ERROR";
	private static final String PREF_FILE
		= "com.pridetia.britishradio.Radio93469.PlaylistManager";
	private static final String PREF_STATUS
		= "STATUS";
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status
		= PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and is shared with
	 * getCurrentPlaylist, setCurrentPlaylist and the expand and save actions.
	 */
	private static Playlist currentPlaylist;

	public Radio93469_PlaylistManager() {
		super("Radio93469_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when the
	 * limit is above zero.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
			context, Radio93469_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel is handled here because queued intents wait for the worker, so a cancel routed
	 * through onHandleIntent would arrive only after the load or expand it should stop. The flag
	 * stays set for the rest of this instance's life.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
		final int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The loader is left alone while SAVING because savePlaylist reuses the same field, and
	 * cancelling it would cut the write short.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename
					= intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Defaults to one day
                final long maxAgeMillisecs
					= intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
					86400000L);
				// A missing or empty name fails at once with ERROR_LOADING, and the error
				// broadcast then has no FILENAME extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist
					= loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after the load returns, so a cancel that arrives
				// mid-load ends as CANCELLED_LOADING rather than a partial result.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent
							= new Intent(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast goes out, so a receiver that
						// calls getCurrentPlaylist sees the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME",
							filename);
						broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
							playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The STATUS extra carries the reason set in loadPlaylist, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent
						= new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS",
						status.name());
					broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME",
						filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	String playlistId = null;
            	final Playlist playlist = currentPlaylist;
            	Playlist playlistExpanded = null;
            	if (playlist != null) {
            		playlistId = playlist.id;
					// Each id defaults to 0, so callers must supply all four resource ids for
					// getStringArray to find the arrays.
					final int filesResId = intent.getIntExtra
						(EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra
						(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra
						(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra
						(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String filename
						= intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// Saving needs both the flag and a non-empty name; a null name passes this
					// test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding
						= (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_PREFIX +
						"SAVE_AFTER_EXPANDING", false));
                	if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
						return;
					} else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander
									(playlist.id, playlist.name);
								if (expander != null) {
									final String[] files
										= resources.getStringArray
										(filesResId);
									final String[] titles
										= resources.getStringArray
										(titlesResId);
									final String[] descriptions
										= resources.getStringArray
										(descriptionsResId);
									final String[] trackTypes
										= resources.getStringArray
										(trackTypesResId);
									// The expanded playlist inherits the base URL and the default
									// title, description and track type from the loaded playlist.
									expander.baseUrl = playlist.baseUrl;
									expander.defaultDescription = playlist.defaultDescription;
									expander.defaultTitle = playlist.defaultTitle;
									expander.defaultTrackType = playlist.defaultTrackType;
									playlistExpanded
										= expander.expand(files, titles,
										descriptions, trackTypes).build();
								}
							}
						}
					}
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
						return;
					}
					if (playlistExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the playlist before currentPlaylist is
						// replaced and the broadcast is sent; the save, if asked for, runs last.
						AudioService.onPlaylistExpanded(playlistExpanded);
						if (playlistExpanded != null) {
							Intent broadcastIntent
								= new Intent(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlistExpanded;
							broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
								playlistExpanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlistExpanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, so neither a filename
					// nor a playlist id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
			}
		}
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error, and sets the
	 * matching status, except on a plain cancel, which leaves LOADING for the caller to replace.
	 * Example: with maxAgeMillisecs 86400000, a save 90000000 ms old is STALE. A timestamp later
	 * than now gives a negative age, which also counts as stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// now is taken before loading so the time spent reading the file does not add to the
			// measured age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			final long millisecsSinceSave = now - loader.timestamp;
			if (maxAgeMillisecs > 0 && (millisecsSinceSave < 0 ||
				millisecsSinceSave > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist only on a FRESH load; stale or failed loads never
			// reach it.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * A null playlist, for example when nothing has been loaded, ends with ERROR_SAVING and an
	 * error broadcast, and nothing is written.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null ||
			"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent
				= new Intent(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME",
				filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes the preference before returning, so getStatus from another component sees
	 * the new status by the time the broadcast that follows it arrives.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences prefs
			= getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(PREF_STATUS, newStatus.name());
		editor.commit();
	}

	/**
	 * Reads only the stored value, so it works even when the service is not running; UNKNOWN is
	 * returned if no status was ever stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs
			= context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf
				(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sends the current status field, so callers set the failing status before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS",
			status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX +
				"FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX +
				"PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isLoading(final ContextWrapper context)
	{
		// EXPANDING also counts as loading, since expanding follows a load.
		final PlaylistStatus status = Radio93469_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return (Radio93469_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = Radio93469_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}
}
