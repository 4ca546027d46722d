/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * as a local broadcast whose action starts with getActionPrefix(). Progress is kept as a
 * PlaylistStatus in a volatile field and mirrored to private shared preferences, so static helpers
 * can query it without a service instance. The loaded or expanded playlist lives in a static
 * field; EXPAND and SAVE work on whatever LOAD or an earlier EXPAND left there. CANCEL is handled
 * in onStartCommand on the main thread, flagging the current loader and expander while the worker
 * may still be busy, and onDestroy cancels them too.
 */
package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio93400_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; it is assigned only after a successful LOAD or
	 * EXPAND, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand and never reset, so every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, whether it was created to load or to save, so CANCEL and
	 * onDestroy can reach it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast in this
	 * class can rely on it.
	 */
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Actions and broadcasts append to this prefix, but the extra keys use the different
	 * "com.pridetia.britishradio.PlaylistManager.extra." prefix, so receivers must match both as
	 * written.
	 */
	static public String getActionPrefix() {
		return "com.pridetia.britishradio.Radio93400.PlaylistManager.";
	}

	// Instantiate the IntentService base class with its "service" label.
	public Radio93400_PlaylistManager() {
		super("Radio93400_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop unfinished work unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (null != loader && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status is, even during a save.
		if (null != expander && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	// Helper methods
	static final Intent createLoadIntent(Context context, String playlistFileName) {
		// An explicit component intent, so it is delivered to this service only.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Radio93400_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", playlistFileName);
		// A maximum age of 0 means the loaded playlist is never treated as stale
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L);
		return intent;
	}

	// Loads the playlist from the given file and updates the status.
	// Returns null if the playlist is stale, could not be read, or loading
	// was cancelled or failed.
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		Playlist list = null;
		try {
			loader = new Playlist.PlaylistLoader();

			if (null != loader) {
				// The clock is read before loading, so the age counts from the start of the load;
				// with timestamp 1000 and now 5000 the age is 4000 ms, which is well under a
				// one-day maxAge.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				// A cancelled load sets no status here and returns null, leaving LOADING in place
				// for onHandleIntent to replace.
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					long age = now - loader.timestamp;
					// With a positive maxAge, reject playlists that are too old
					// or dated in the future
					if ((0 < maxAge) && ((0 > age) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					list = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(list);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			// This must come before the IOException catch because FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return list;
	}

	/**
	 * A missing key yields UNKNOWN; otherwise the stored name is passed to valueOf, so it must be
	 * a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences prefs = context
				.getSharedPreferences("com.pridetia.britishradio.Radio93400.PlaylistManager",
					android.content.Context.MODE_PRIVATE);
		if ((null != prefs) && prefs.contains("STATUS"))
			st = PlaylistStatus.valueOf(prefs.getString("STATUS", st.name()));
		return st;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

	/**
	 * This helper and the two below read the persisted value rather than the field, so other
	 * components can call them with any ContextWrapper.
	 */
	static boolean isExpanding(android.content.ContextWrapper context) {
		boolean isx = (PlaylistStatus.EXPANDING == readStatus(context));
		return isx;
	}

	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean isx = ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
		return isx;
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean isx = ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
		return isx;
	}

	/**
	 * commit() writes synchronously, so the new status is visible to readStatus by the time this
	 * returns.
	 */
	private void setStatus(PlaylistStatus st) {
		status = st;
		android.content.SharedPreferences prefs = getSharedPreferences(
				"com.pridetia.britishradio.Radio93400.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if (null != prefs) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", st.name());
				editor.commit();
			}
		}
	}

	// Saves the playlist to the given file.
	// On success, broadcasts getActionPrefix() + "broadcast.PLAYLIST_SAVED"
	// with the file name; otherwise broadcasts getActionPrefix() +
	// "broadcast.ERROR".
	private void savePlaylist(Playlist list, String destination) {
		// A null destination is broadcast without a FILENAME extra, because broadcastError skips
		// null values.
		if ((null == list) || (null == destination) || "".equals(destination))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destination, null);
		} else {
			// With SAVING set, onDestroy leaves this loader running.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(
					list);
			if (null == loader) {
				return;
			} else {
				try {
					loader.save(this, destination);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
						"com.pridetia.britishradio.PlaylistManager.extra.FILENAME", destination);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(destination, null);
				}
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(com.pridetia.britishradio.Radio93400_PlaylistManager
				.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// This reports the current status, so each caller sets the error status before calling.
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, so a cancel takes effect while earlier
		// work is still running; the CANCEL intent is still queued and later ignored by
		// onHandleIntent.
		if (null != intent)
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (null != loader)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (null != expander)
					expander.cancel();
				// stopSelf() without a start id asks to stop even if more intents are waiting.
				stopSelf();
			}

		return super.onStartCommand(intent, flags, startId);
	}

	// Handles the LOAD, EXPAND and SAVE actions on the worker thread.
	// LOAD broadcasts "broadcast.PLAYLIST_LOADED" or "broadcast.PLAYLIST_NOT_LOADED";
	// EXPAND fills the current playlist from string-array resources and
	// broadcasts "broadcast.PLAYLIST_EXPANDED", optionally saving it afterwards;
	// errors and cancellations are broadcast as "broadcast.ERROR".
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
				// One day (24 × 60 × 60000 = 86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always supplies 0.
				long maxAge = 24 * 60 * 60000;
				maxAge = intent.getLongExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				if ((null == filename) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist list = null;
					list = loadPlaylist(filename, maxAge);
					// Cancellation is tested first, so a list loaded before the cancel is
					// discarded; a cancelled expander left from an earlier EXPAND also makes this
					// LOAD report cancellation.
					if (cancelled || (null != loader) && (loader.isCancelled()) || (null != expander) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != list) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						if (null != list) {
							currentPlaylist = list;
							broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", list.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The STATUS extra tells receivers why no list came back, for example
						// STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist list = currentPlaylist;
				if (null == list) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				} else {
					String listId = list.id;
					// Each resource id defaults to 0 when its extra is missing.
					int fileNamesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
						"com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
						"com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so saveIt can be true and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveIt = (!"".equals(filename))
							&& intent.getBooleanExtra(
								"com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedList = null;
					// Checked before any resources are read, so a cancelled expansion does no
					// work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, list.id);
						return;
					} else if (null != list) {
						android.content.res.Resources resources = getResources();
						if (null != resources) {
							expander = new Playlist.PlaylistExpander(list.id,
									list.name);
							if (null != expander) {
								String[] fnames = resources
										.getStringArray(fileNamesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] types = resources
										.getStringArray(trackTypesResId);
								expander.description = list.description;
								expander.copyright = list.copyright;
								expander.author = list.author;
								expander.license = list.license;
								expandedList = expander.expand(fnames, titles,
									descriptions, types).build();
							}
						}
					}

					// Tested after expand() returns, so a cancel that arrived during expansion
					// discards its result.
					if ((null != expander) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, listId);
					} else if (null != expandedList) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the new list before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedList);
						if (null != expandedList) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedList;
							broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", expandedList.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so listeners get that first
						// and then PLAYLIST_SAVED or ERROR.
						if (saveIt)
							savePlaylist(expandedList, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, listId);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if the list or filename is
				// missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist list = currentPlaylist;
				String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
				savePlaylist(list, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

}
