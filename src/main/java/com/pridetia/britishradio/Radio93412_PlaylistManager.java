/*
 * Runs playlist loading, expansion and saving as an IntentService, so each request is handled one
 * at a time on the service's worker thread and chosen by its action suffix. Every status change is
 * kept in the status field and also written to SharedPreferences, which lets the static query
 * methods report progress without a service instance. Results go out as local broadcasts. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so those
 * actions need a prior LOAD or setCurrentPlaylist call. CANCEL takes effect in onStartCommand on
 * the main thread by marking the active loader and expander.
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

public class Radio93412_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the last status. onDestroy reads it, and broadcastError puts it into the
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives this service instance and is shared with the static accessors. It is
	 * replaced after each successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL. LOAD and EXPAND check it, and nothing here sets it back to false.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return "com.pridetia.britishradio.Radio93412.PlaylistManager.";
	}

	/**
	 * Passes a maximum age of 0, and loadPlaylist checks staleness only when the age is above 0.
	 * Intents built here therefore never come back STALE, unlike the one-day default used when the
	 * extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Radio93412_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Radio93412_PlaylistManager() {
		super("Radio93412_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is caught here because onStartCommand runs right away, while onHandleIntent only
		// reaches an intent after the queued work before it has finished.
		if (intent != null
				&& (getActionPrefix() + "action.CANCEL").equals(intent
						.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// CANCEL is still queued through super, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a write already in progress runs
		// on.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader != null
					&& (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or throws. Each case sets a status
	 * except cancellation, where the status stays LOADING until the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		try {
			loader = new Playlist.PlaylistLoader();

			if (loader != null) {
				// The time is taken before load, so the age is measured from the start of the
				// read.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return pl;
				}

				long loadedAgeMillis = now - loader.timestamp;

				// With a maximum age of 86400000 and a loaded age of 90000000, the file is stale.
				// A negative age, meaning a timestamp later than now, also counts as stale.
				if (maxAgeMillis > 0
						&& (loadedAgeMillis < 0 || loadedAgeMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return pl;
				}

				// AudioService is told about the playlist before onHandleIntent broadcasts
				// PLAYLIST_LOADED.
				pl = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(pl);
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}

	/**
	 * Replaces the loader field, so a CANCEL or onDestroy during the write targets this save.
	 * Input that fails validation gets the same error status and broadcast as a failed write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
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

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.pridetia.britishradio.Radio93412.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			value = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	/**
	 * commit() writes synchronously, so another component calling getStatus right after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = this.getSharedPreferences(
				"com.pridetia.britishradio.Radio93412.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Status must be set before this is called, because the STATUS extra comes from the status
	 * field. The filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String targetPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
		}
		if (targetPlaylistId != null) {
			broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID",
					targetPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio93412_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Runs each action to completion on the worker thread before the next intent is handled.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(
						"com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// A missing or empty filename is rejected before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// A null result may come from cancellation, so cancellation is checked before
				// treating null as a failed load.
				if (cancelled
						|| (loader != null && loader
								.isCancelled())
						|| (expander != null && expander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// STATUS carries whatever loadPlaylist set, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				return;
			}

			if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion always starts from currentPlaylist. If that is null, the outer else
				// reports ERROR_EXPANDING with no playlist id.
				Playlist playlistToExpand = currentPlaylist, expandedPlaylist = null;

				if (playlistToExpand != null) {
					final String baseUrl = playlistToExpand.id;
					// A missing extra gives 0, which is not a valid resource ID for
					// getStringArray.
					final int filesResId = intent
							.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent
							.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent
							.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent
							.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, and savePlaylist later turns it into
					// ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename)
							&& intent
									.getBooleanExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					// A CANCEL that arrived before this point stops the action before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									playlistToExpand.id,
									playlistToExpand.name);

							if (expander != null) {
								String[] files = res.getStringArray(filesResId), titles = res
										.getStringArray(titlesResId), descriptions = res
										.getStringArray(descriptionsResId), trackTypes = res
										.getStringArray(trackTypesResId);
								// The expander copies these fields from the source playlist so the
								// built playlist keeps them.
								expander.source = playlistToExpand
										.source;
								expander.artwork = playlistToExpand
										.artwork;
								expander.format = playlistToExpand
										.format;
								expander
										.category = playlistToExpand
										.category;

								Playlist.PlaylistExpander expanderToUse = expander.expand(files, titles,
										descriptions, trackTypes);

								Playlist playlist = expanderToUse.build();

								expandedPlaylist = playlist;
							}
						}
					}

					// A cancel during expand is found through the expander field, which CANCEL and
					// onDestroy also reach.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								baseUrl);
						return;
					}

					if (expandedPlaylist != null) {
						Playlist playlist = expandedPlaylist;

						// EXPANDED is set first, and the optional save afterwards moves the status
						// on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is passed the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfter == true) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null,
								baseUrl);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null,
							null);
				}

				return;
			}

			if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent
						.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");

				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

				return;
			}

			// Already handled in onStartCommand, so there is nothing left to do here.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				return;
			}
		}
	}
}
