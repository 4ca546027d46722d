/*
 * Runs playlist loading, expanding and saving as queued requests on an IntentService worker
 * thread, and reports each outcome through LocalBroadcastManager. Load reads a file through
 * Playlist.PlaylistLoader and can reject it as too old. Expand takes the playlist held in the
 * static currentPlaylist, builds a fuller one from four string-array resources, and can then save
 * it. Save writes currentPlaylist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so static helpers can query progress from any Context. A
 * cancel request is handled in onStartCommand before it is queued, and it flags the running loader
 * or expander.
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

public class Radio93442_PlaylistManager extends IntentService {

	/**
	 * loader and expander hold the job now in progress, so onStartCommand and onDestroy can cancel
	 * it from the main thread; volatile makes those writes visible to the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never cleared in this class, so every later load or expand
	 * request handled by this service instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private static final String PREFS_NAME = "com.pridetia.britishradio.Radio93442.PlaylistManager";
	private static final String PREFIX = "com.pridetia.britishradio.Radio93442.PlaylistManager.";

	private static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST_MANAGER = PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX_PM = "com.pridetia.britishradio.PlaylistManager.";
	/**
	 * The package-visible keys are read by receivers of the broadcasts; the private resource-id
	 * keys are read only in onHandleIntent.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX_PM + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX_PM + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX_PM + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_PM + "extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX_PM + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX_PM + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX_PM + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX_PM + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX_PM + "extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private LocalBroadcastManager broadcastManager;

	public Radio93442_PlaylistManager() {
		super("Radio93442_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist; without this extra, onHandleIntent
	 * would apply a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio93442_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the slow read does not count toward the
				// file's age.
				long refTime = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled load sets no status here; onHandleIntent detects the cancellation
				// afterwards.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					boolean isOK = true;
					if (maxAgeMillisecs > 0) {
						// Example: with the one-day limit of 86,400,000 ms, a file stamped
						// 90,000,000 ms before refTime is STALE; a timestamp after refTime gives a
						// negative age and is rejected too.
						long age = refTime - loader.timestamp;
						if (age < 0 || age > maxAgeMillisecs) {
							isOK = false;
						}
					}
					if (isOK) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent checks the cancel
						// flag.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Reads the status that setStatus persisted, so any component can see progress without binding
	 * to the service; returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				String value = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(value);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * commit() writes synchronously, so the new value is stored before any broadcast that follows,
	 * and a receiver that calls getStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Holds the last loaded or expanded playlist; expand takes its input from here and the save
	 * action writes it out.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These checks read the persisted status, so they reflect the last recorded step even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, and only a pending or running load is marked
		// cancelled; an active expansion is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread and handles one intent at a time, in arrival order.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long oneDay = (long) 24 * 60 * 60 * 1000;
				// When the extra is missing the limit is 24*60*60*1000 = 86,400,000 ms; an
				// explicit 0 disables the check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, oneDay);

				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation can come from the flag, from the loader, or from an expander
					// left over from an earlier expand request.
					boolean wasCancelled = cancelled;
					if (!wasCancelled) {
						if (loader != null && loader.isCancelled()) {
							wasCancelled = true;
						}
						if (expander != null && expander.isCancelled()) {
							wasCancelled = true;
						}
					}

					if (wasCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent msg = new Intent();
								msg.setAction(BROADCAST_PLAYLIST_LOADED);
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast goes out, so
								// receivers can fetch it with getCurrentPlaylist.
								currentPlaylist = playlist;
								msg.putExtra(EXTRA_FILENAME, filename);
								msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(msg);
							}
						} else {
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here says why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							msg.putExtra(EXTRA_STATUS, status.name());
							msg.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(msg);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Expansion works on the playlist left in currentPlaylist by an earlier load; if
				// there is none, the request fails with ERROR_EXPANDING and the broadcast carries
				// neither filename nor id.
				Playlist unexpandedPlaylist = currentPlaylist;
				String playlistId = null;
				boolean shouldSave = false;

				if (unexpandedPlaylist != null) {
					playlistId = unexpandedPlaylist.id;
					// Each extra names a string-array resource, and the four arrays are passed
					// together to expander.expand.
					int fileResourceIds = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResourceIds = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResourceIds = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander gets the source playlist's id and name and copies its
							// metadata, so the expanded playlist keeps them.
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(fileResourceIds);
								String[] titles = resources.getStringArray(titleResourceIds);
								String[] descriptions = resources.getStringArray(descriptionResourceIds);
								String[] trackTypes = resources.getStringArray(trackTypesResourceIds);

								expander.description = unexpandedPlaylist.description;
								expander.link = unexpandedPlaylist.link;
								expander.author = unexpandedPlaylist.author;
								expander.version = unexpandedPlaylist.version;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}

				// This is checked after expand returns, because onStartCommand may cancel the
				// expander while it runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(msg);
					}

					// Saving runs only after the expanded playlist has become currentPlaylist and
					// its broadcast has been sent.
					if (shouldSave) {
						savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Writes whatever currentPlaylist holds, which may be either the loaded or the
				// expanded playlist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
				// Nothing to do here, because the cancel action was already acted on in
				// onStartCommand before it was queued.
				;
			}
		}
	}

	/**
	 * Each error broadcast carries the current status name, so receivers can tell which step
	 * failed; filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(msg);
	}

	/**
	 * A null playlist, or a null or empty filename, fails with ERROR_SAVING and writes nothing;
	 * otherwise a loader wrapping the playlist writes it, and SAVED is broadcast with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Because status is SAVING while this loader runs, onDestroy leaves it uncancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent msg = new Intent();
					msg.setAction(BROADCAST_PLAYLIST_SAVED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(msg);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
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
		// Every intent, including a cancel, is still handed on to be queued.
		return super.onStartCommand(intent, flags, startId);
	}
}
