/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Load and save go through a PlaylistLoader. Expand
 * builds a new playlist from string-array resources with a PlaylistExpander that copies the
 * parent's settings. The static lastPlaylist passes playlists between requests: load and expand
 * replace it on success, and expand and save read it. Each step records a PlaylistStatus in
 * SharedPreferences for the static query methods, and a CANCEL intent, handled in onStartCommand,
 * flags the running loader or expander.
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

public class Radio93427_PlaylistManager extends IntentService
{
	// Action prefix
	private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93427.PlaylistManager" + ".action.";
	private static final String BROADCAST_PREFIX = "com.pridetia.britishradio.Radio93427.PlaylistManager" + ".broadcast.";

	// Load
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	/**
	 * Extra keys use a prefix without the Radio93427 segment, so unlike action and broadcast names
	 * they do not start with getActionPrefix().
	 */
	private static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager" + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	// Expand
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager" + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager" + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager" + ".extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	// Save
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Cancel
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	// Error
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Status
	private static final String STATUS_PREFS = "com.pridetia.britishradio.Radio93427.PlaylistManager";
	/**
	 * Key of the one entry in the STATUS_PREFS file; it holds the PlaylistStatus constant name
	 * that setStatus last wrote.
	 */
	private static final String STATUS = "STATUS";
	/**
	 * Package-visible so receivers can read the status name carried by error and not-loaded
	 * broadcasts.
	 */
	static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager" + ".extra.STATUS";

	/**
	 * Returns the part shared by ACTION_PREFIX and BROADCAST_PREFIX, so one check on the start of
	 * a name covers both the service actions and the broadcasts it sends.
	 */
	public static String getActionPrefix()
	{
		return "com.pridetia.britishradio.Radio93427.PlaylistManager.";
	}

	// Already loaded playlist
	private static Playlist lastPlaylist;

	// Local broadcast
	private LocalBroadcastManager broadcastManager;

	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Loader
	private volatile Playlist.PlaylistLoader storage;

	// Expander
	private volatile Playlist.PlaylistExpander expander;

	// Cancellation
	private volatile boolean cancelled;

	/**
	 * The name given to super names the worker thread on which IntentService handles queued
	 * intents one by one.
	 */
	public Radio93427_PlaylistManager()
	{
		super("Radio93427_PlaylistManager");
	}

	/**
	 * Creates the 'load' intent, but does not start the service.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
		// playlist file of any age; an intent without the extra gets one day instead.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio93427_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null when the loader failed or was cancelled, or the file is stale,
	 * missing or unreadable; every null case except a plain cancel leaves a matching status. The
	 * loader is kept in the storage field so onStartCommand and onDestroy can cancel it from the
	 * main thread while load() runs here.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;

		this.storage = new Playlist.PlaylistLoader();
		if (this.storage != null) {
			try {
				final long now = System.currentTimeMillis();
				this.storage.load(this, filename);
				// A loader that has failed or was cancelled during load yields no playlist; a
				// failure is reported as ERROR_LOADING.
				if (this.storage.hasFailed() || this.storage.isCancelled()) {
					if (this.storage.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				final long lastModified = this.storage.timestamp;
				final long age = now - lastModified;
				// The check applies only when maxAgeMillis is positive, and a timestamp in the
				// future (negative age) also counts as stale. Example: with maxAgeMillis 86400000
				// (one day), a file last saved 90000000 ms ago gives STALE, while with
				// maxAgeMillis 0 the same file is accepted.
				if ((age < 0 || age > maxAgeMillis) && maxAgeMillis > 0) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				else {
					playlist = this.storage.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent stores it in
					// lastPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (final FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus last committed and can be called from any component; with no
	 * stored entry it returns UNKNOWN. The stored text must be a PlaylistStatus constant name,
	 * because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Lets other code replace the shared playlist that EXPAND and SAVE intents work on.
	 */
	static void setLastPlaylist(final Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is saved through a loader wrapped around it, followed by a
	 * PLAYLIST_SAVED broadcast with the filename, or by ERROR_SAVING if save throws IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Kept in the field so a CANCEL intent can mark it cancelled; onDestroy leaves it
			// alone while the status is SAVING.
			this.storage = new Playlist.PlaylistLoader(playlist);
			if (this.storage == null) {
				return;
			}

			try {
				this.storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast playlist saved action to any interested receivers
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates the in-memory status and writes its name synchronously with commit(), so a getStatus
	 * call made right after this sees the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must call setStatus first; the filename and
	 * playlist ID are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistID)
	{
		// Broadcast error action to any interested receivers
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the stored status rather than a service instance, so any component can
	 * call them with just a ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here so every handler and broadcastError can send to receivers in the same
		// process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Runs on the main thread when the service stops. Unless the status is SAVING, a loader
		// that is still loading or saving has its state set to CANCELLED, and a pending or running
		// expander is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isLoading() || this.storage.isSaving())) {
			this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread for each queued intent, in order. Each branch first sets a
	 * starting status so the is...() queries reflect the work, then reports the outcome by
	 * broadcast.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day (86400000 ms) count as stale;
				// createLoadIntent always sets 0, which turns the check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancelled loader here means loadPlaylist returned early, and that is
					// reported as a cancelled load.
					if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// Broadcast playlist loaded action to any interested receivers
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver that calls
							// getLastPlaylist gets this playlist.
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Broadcast playlist not loaded action to any interested receivers
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the whole expansion uses one parent even if setLastPlaylist
				// changes the field meanwhile.
				final Playlist parent = lastPlaylist;
				Playlist playlist = null;
				if (parent != null) {
					final String parentPlaylistID = parent.id;
					// Each resource ID must name a string array, since getStringArray throws
					// Resources.NotFoundException for an ID such as the default 0.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off: "" with the flag true gives false. A
					// null filename passes this test, so the flag without a filename ends in
					// ERROR_SAVING from savePlaylist.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parent.id);
					}
					else if (parent != null) {
						final Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(parent.id, parent.name);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								// The expanded playlist takes the parent's directory, default
								// title, extension and sort order.
								this.expander.directory = parent.directory;
								this.expander.defaultTitle = parent.defaultTitle;
								this.expander.extension = parent.extension;
								this.expander.sortOrder = parent.sortOrder;
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel was already reported above.
					}
					else if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylistID);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, which lastPlaylist also
						// becomes below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Broadcast playlist expanded action to any interested receivers
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						// Reached when resources were null or the expander built no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, parentPlaylistID);
					}
				}
				else {
					// With no parent playlist there is nothing to expand, so the error carries
					// neither a filename nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist saves whatever lastPlaylist holds now; with none set it reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = lastPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while an earlier intent is still being handled. It is still passed to super,
		// which queues it, and onHandleIntent then ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.storage != null) {
					this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
