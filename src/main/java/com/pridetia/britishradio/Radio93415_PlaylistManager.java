/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in a volatile field
 * and in shared preferences, so static helpers such as isLoading can read progress from any
 * context without a service instance. The last loaded or expanded playlist lives in a static field
 * that EXPAND reads and SAVE writes out, so an expand needs an earlier load or a
 * setCurrentPlaylist call. Cancellation arrives through onStartCommand on the main thread and
 * flags the loader and expander held in volatile fields while the worker is using them.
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

public class Radio93415_PlaylistManager extends IntentService {

	// POINTERS

	private LocalBroadcastManager broadcastManager;

	/**
	 * Held in a field rather than a local so onStartCommand and onDestroy, on the main thread, can
	 * mark it cancelled while the worker thread is inside load or save; volatile makes the new
	 * reference visible across those threads.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Reassigned by each EXPAND and never cleared, so later isCancelled checks in onHandleIntent
	 * read whichever expander ran last.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// DATA

	private static Playlist currentPlaylist;
	
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * read it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent in onStartCommand and read by the worker thread between steps.
	 */
	private volatile boolean cancelled;

	// METHODS

	public Radio93415_PlaylistManager() {
		// The name labels the worker thread that IntentService creates to run onHandleIntent.
		super("Radio93415_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with max age 0, which loadPlaylist treats as no age limit, so the
	 * one-day default in onHandleIntent applies only to intents that lack this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.pridetia.britishradio.Radio93415.PlaylistManager.action.LOAD", null, context, Radio93415_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the file loads and its timestamp is within max_age. Every other
	 * path returns null after setting a status that explains why, except a cancelled load that has
	 * not failed, which leaves the LOADING status set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long max_age) {

		Playlist loaded_playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {

				// Captured before load, so age is measured from the start of the load. Example:
				// with max_age 86400000 and a loader.timestamp two hours before now, age is
				// 7200000 and the playlist is accepted; a timestamp later than now gives a
				// negative age, which is STALE unless max_age is 0 or less.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;

					// A max age of zero or less accepts a playlist of any age
					if (max_age <= 0 || (age >= 0 && age <= max_age))
					{
						loaded_playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before the caller publishes the playlist in
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(loaded_playlist);
						return loaded_playlist;
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass;
				// reversing the two catches would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loaded_playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any context, and returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences("com.pridetia.britishradio.Radio93415.PlaylistManager", MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Shared prefix of the action and broadcast strings used below; the extra keys use a different
	 * prefix without Radio93415.
	 */
	public static String getActionPrefix() {
		return "com.pridetia.britishradio.Radio93415.PlaylistManager.";
	}

    /**
     * Lets other code install a playlist for a following EXPAND or SAVE request without loading it
     * from a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Succeeds only with a non-null playlist and a non-empty filename, broadcasting PLAYLIST_SAVED
	 * and returning early. Any other path, including an IOException from save, falls through to
	 * ERROR_SAVING and an error broadcast carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Set before save starts, so onDestroy does not mark this loader cancelled while it
			// writes.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader left by an earlier load; the field now holds a loader built
			// around the playlist being saved.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					final Intent intent = new Intent();
					intent.setAction("com.pridetia.britishradio.Radio93415.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
					
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes with commit rather than apply, so the value is stored before this returns and a
	 * readStatus call made right after, from any component, sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.pridetia.britishradio.Radio93415.PlaylistManager", MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status field as it is at the time of the call, so callers set the failure status
	 * first; the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		final Intent intent = new Intent();
		intent.setAction("com.pridetia.britishradio.Radio93415.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
		if (playlist_id != null)
			intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Both isLoading and isSaving also return true while the status is EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because the broadcasts are sent from onHandleIntent, which runs only after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While SAVING the loader is writing and is left alone; otherwise a running or pending
		// load is marked cancelled so loadPlaylist's isCancelled check sees it.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander is cancelled whatever the status, including during SAVING.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time, and branches on the action; CANCEL
	 * does its work in onStartCommand before being queued.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		String intentAction;
		
		if (intent != null) {
			
			intentAction = intent.getAction();
			
			if ("com.pridetia.britishradio.Radio93415.PlaylistManager.action.LOAD".equals(intentAction))
			{
				// Persisted first so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long max_age = intent.getLongExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, max_age);
					
					// Checked before the playlist result, so a cancel that arrives during the load
					// wins even when a playlist came back; it also reads the expander left by any
					// earlier EXPAND.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null) {
							
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pridetia.britishradio.Radio93415.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published here so that later EXPAND and SAVE requests work on this
							// playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.pridetia.britishradio.Radio93415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

				}
				else
				{
					// A null or empty filename is reported as ERROR_LOADING without creating a
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.pridetia.britishradio.Radio93415.PlaylistManager.action.EXPAND".equals(intentAction)) {

				// Set before reading currentPlaylist, so isExpanding, isLoading and isSaving all
				// report true during the expand.
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so the whole expand uses one playlist even if
				// setCurrentPlaylist is called from another thread.
				final Playlist current = currentPlaylist;
				if (current != null)
				{
					String playlist_id = current.id;
					// The four extras name string-array resources; each defaults to 0 when absent
					// and is passed to getStringArray unchanged.
					int files_res_id = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_res_id = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
					// Requires the SAVE_AFTER_EXPANDING flag and a filename other than the empty
					// string; a missing filename is null, passes the first test, and is then
					// refused by savePlaylist with ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist playlist;
					// A cancel before the expander is created returns at once with
					// CANCELLED_EXPANDING and the current playlist id.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						playlist = null;
						return;
					}
					else if (current != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							if ((expander = new Playlist.PlaylistExpander(current.id, current.name)) != null)
							{
								final String[] items = resources.getStringArray(files_res_id);
								final String[] titles = resources.getStringArray(titles_res_id);
								final String[] descriptions = resources.getStringArray(descriptions_res_id);
								final String[] track_types = resources.getStringArray(track_types_res_id);

								// Metadata is copied from the current playlist so the expanded
								// playlist keeps it.
								expander.creator = current.creator;
								expander.info = current.info;
								expander.annotation = current.annotation;
								expander.image = current.image;

								playlist = expander.expand(items, titles, descriptions, track_types).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}

					// Checked after expand returns, because onStartCommand or onDestroy may cancel
					// the expander while it runs; a cancellation takes priority over a non-null
					// result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Passes the expanded playlist; currentPlaylist is replaced with it just
						// after.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pridetia.britishradio.Radio93415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);

							// The save runs only after the PLAYLIST_EXPANDED broadcast, and
							// savePlaylist reports its own success or failure separately.
							if (save)
								savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else
				{
					// With no current playlist the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.pridetia.britishradio.Radio93415.PlaylistManager.action.SAVE".equals(intentAction))
			{
				// savePlaylist sets SAVING again, and reports ERROR_SAVING when currentPlaylist is
				// null or the filename is missing or empty.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.pridetia.britishradio.Radio93415.PlaylistManager.action.CANCEL".equals(intentAction))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when an intent is delivered, before it is queued for the worker, so
	 * a CANCEL can reach work already in progress; super still queues the CANCEL intent, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null && "com.pridetia.britishradio.Radio93415.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
