/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step writes the status to both the volatile
 * status field and SharedPreferences, so the static is* helpers can read it from any context. The
 * static currentPlaylist is set by a successful load or expand, and expand and save both read it,
 * so one of those (or setCurrentPlaylist) must run first. The loader and expander are kept in
 * volatile fields so that onStartCommand and onDestroy, on the main thread, can cancel work still
 * running in onHandleIntent.
 */
package com.pridetia.britishradio;

import static com.pridetia.britishradio.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio93448_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.pridetia.britishradio.Radio93448.PlaylistManager";

	/**
	 * Request actions and broadcast actions share the prefix returned by getActionPrefix, so a
	 * receiver can match every broadcast by prefix; the EXTRA_ keys below use a different prefix.
	 */
	private static final String ACTION_LOAD = "com.pridetia.britishradio.Radio93448.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.pridetia.britishradio.Radio93448.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.pridetia.britishradio.Radio93448.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.pridetia.britishradio.Radio93448.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.pridetia.britishradio.Radio93448.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.pridetia.britishradio.Radio93448.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.pridetia.britishradio.Radio93448.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.pridetia.britishradio.Radio93448.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel in-flight work, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError reads it to fill
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives this service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio93448_PlaylistManager() {
		super("Radio93448_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio93448_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
		// used when the extra is absent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null for every outcome except a fresh, uncancelled load: stale, not found, failed or
	 * cancelled. In each of these cases the status field says why, and onHandleIntent copies it
	 * into its broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so a slow load does not count toward the
				// file's age.
				long beforeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = beforeNow - loader.timestamp;
					// With maxAge 86400000 and a file saved 3600000 ms before, fileAge is 3600000,
					// so the file is fresh. A timestamp later than now gives a negative age and is
					// treated as stale.
					boolean stale = maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis);
					if (!stale) {
						playlist = loader.createPlaylist(this);
						// Status becomes FRESH only after the read returns.
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The stored string must be the name of a PlaylistStatus constant, because valueOf throws on
	 * any other string. If nothing has been stored yet, the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == LOADING || status == EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == SAVING || status == EXPANDING);
	}

	public static String getActionPrefix() {
		return "com.pridetia.britishradio.Radio93448.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so another component that calls readStatus after
				// this returns sees the new value.
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to the
		// ERROR_SAVING report at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(SAVED);

				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				// Returning early here keeps a successful save from reaching the error report
				// below, which only failures should hit.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached both for invalid arguments and when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Must be called after setStatus, because EXTRA_STATUS comes from the status field and not
	 * from an argument. The filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (currentPlaylistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so shutting the service down does
		// not interrupt a save in progress.
		if (status != SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier request.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
		// A cancel intent is still passed to super and so queued, and it reaches onHandleIntent
		// later as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel from onStartCommand shows up here through the flag or the loader
					// state, and it overrides any playlist that was loaded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(ACTION_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers tell apart stale, not found and failed loads by this
							// status, which loadPlaylist set.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);

				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String currentPlaylistId = playlist.id;
					// All four array resource ids must be supplied, because getStringArray is
					// called with the default 0 when one is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is not equal to "", so with the flag set a null filename
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist newPlaylist = null;

					if (!cancelled) {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expanded playlist keeps the current playlist's id and name
								// and copies its description, artwork, genre and options.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] filesArray = res.getStringArray(filesResId);
									String[] titlesArray = res.getStringArray(titlesResId);
									String[] descsArray = res.getStringArray(descsResId);
									String[] typesArray = res.getStringArray(typesResId);

									expander.description = playlist.description;
									expander.artwork = playlist.artwork;
									expander.genre = playlist.genre;
									expander.options = playlist.options;

									newPlaylist = expander.expand(filesArray, titlesArray, descsArray, typesArray).build();
								}
							}
						}

					} else {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}

					// Status was set to EXPANDING above, so only the cancelled branch can make it
					// CANCELLED_EXPANDING here. This check stops the cancel from being reported
					// twice.
					if (status == CANCELLED_EXPANDING) {
						// The cancel was already reported above.
					} else if (expander == null || !expander.isCancelled()) {
						if (newPlaylist != null) {
							setStatus(EXPANDED);
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								Intent i = new Intent();
								i.setAction(ACTION_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast is sent and
								// before the optional save, so both see the expanded playlist.
								currentPlaylist = newPlaylist;
								i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					} else {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				// If no playlist has been loaded or expanded yet, currentPlaylist is null and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
}
