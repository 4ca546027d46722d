/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every state change goes through
 * setStatus, which keeps the status in a volatile field and also persists it in private
 * SharedPreferences; the static getStatus and is... helpers read that persisted copy from any
 * context. The working playlist lives in the static currentPlaylist field, and both EXPAND and
 * SAVE act on it, so a successful LOAD or a setCurrentPlaylist call must come first. CANCEL is
 * intercepted in onStartCommand on the main thread, where it can flag the loader and expander
 * while an earlier intent is still running.
 */
package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pridetia.britishradio.Playlist.PlaylistExpander;
import com.pridetia.britishradio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio93401_PlaylistManager extends IntentService {
    /**
     * PREFIX builds the broadcast and action names and is returned by getActionPrefix. PREFS names
     * the SharedPreferences file that holds the persisted status.
     */
    private static final String PREFIX = "com.pridetia.britishradio.Radio93401.PlaylistManager.";
	private static final String PREFS = "com.pridetia.britishradio.Radio93401.PlaylistManager";
	
	private static final String BCAST_PREFIX = PREFIX+"broadcast.";
	public static final String BCAST_ERROR =
		BCAST_PREFIX + "ERROR";
	static final String BCAST_PLAYLIST_SAVED =
		BCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BCAST_PLAYLIST_LOADED =
        BCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BCAST_PLAYLIST_NOT_LOADED =
        BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BCAST_PLAYLIST_EXPANDED =
        BCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String ACTION_PREFIX = PREFIX+"action.";
	static final String ACTION_LOAD =
        ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND =
        ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL =
        ACTION_PREFIX + "CANCEL";
	
    /**** Intent Extras ****/
	public static final String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";

	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";

	/**
	 * A value of 0 or less turns off the age check in loadPlaylist. When the extra is absent,
	 * onHandleIntent uses 86400000 ms, which is 24 hours.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * This flag is honoured only when EXTRA_FILENAME is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**** Statuses ****/
    static final String KEY_STATUS = "STATUS";

    /**** static class variables ****/
    private static Playlist currentPlaylist = null;

    /**
     * These are replaced on each request and read by onStartCommand and onDestroy on the main
     * thread, so they are volatile.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
	/**
	 * Only CANCEL sets this, and nothing in this class clears it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;

	public Radio93401_PlaylistManager() {
		super(Radio93401_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Passing a max age of 0 makes loadPlaylist skip the staleness check, so the file loads
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
                Radio93401_PlaylistManager.ACTION_LOAD,
                null, context, Radio93401_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Load the playlist, but only if it was modified less
	 * than maxAge milliseconds ago
	 * @param filename
	 * @param maxAgeMillisecs
	 * @return the playlist or null if it didn't exist or
	 * was older than maxAge
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        final PlaylistStatus errorStatus;
		Playlist thePlaylist = null;
        loader = new PlaylistLoader();

		if (loader != null) {
			try {
				// The time is read before the load, so elapsed is the file's age when the request
				// started, not when reading finished.
				long now = System.currentTimeMillis();
				// Load raw data only
				loader.load(this, filename);

                // A cancelled raw load returns null without changing the status, which
                // stays LOADING as set by onHandleIntent.
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long timestamp = loader.timestamp;
                    // For example, with maxAge 86400000 and a timestamp 90000000 ms old, elapsed
                    // exceeds maxAge and the result is STALE. A timestamp in the future gives a
                    // negative elapsed value and is also treated as stale.
                    long elapsed = now - timestamp;

                    // If the playlist is too old, report it as stale
                    if(maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // Tell the loader to build a playlist of object representations
                    thePlaylist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Update AudioService
                    AudioService.onPlaylistLoaded(thePlaylist);
                    return thePlaylist;
                } else {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return thePlaylist;
                }

			} catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // or NOT_FOUND would never be reported.
                errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
			}

            // This line is reached only through one of the two catches, so errorStatus is always
            // assigned here.
            setStatus(errorStatus);
		}

		return thePlaylist;
	}
	
	/**
	 * Get the current status of PlaylistManager
	 * @param context
	 * @return
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if(prefs != null && prefs.contains(Radio93401_PlaylistManager.KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

    public static String getActionPrefix() {
        return PREFIX;
    }

	/**
	 * onHandleIntent reads this field for EXPAND and SAVE, so it must be set before either intent
	 * is sent.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Requires a non-null playlist and a non-empty filename. Otherwise, or if the write throws
	 * IOException, it ends in ERROR_SAVING with an ERROR broadcast. On success it broadcasts
	 * PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if(playlist != null && filename != null &&
		   !"".equals(filename))
		{
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader means onDestroy and a CANCEL act on this save loader,
            // not on an earlier load loader.
            loader = new PlaylistLoader(playlist);

            if(loader != null) {
                try {
                    // Tell the loader to write out the playlist (raw data only)
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;

                    Intent bcast = new Intent();
                    bcast.setAction(BCAST_PLAYLIST_SAVED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(bcast);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
		}

		// This single check covers both invalid arguments and a failed write, because success is
		// set only after save returns.
		if(!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}

    /**
     * Set the playlist status
     * @param theStatus
     */
    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if(e != null) {
                e.putString(KEY_STATUS, theStatus.name());
                e.commit();
            }
        }
    }

    /**
     * Broadcast ERROR with the current status
     * @param filename
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(error);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These read the persisted status. EXPANDING counts as busy in both this check and
	 * isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Every broadcast path uses this manager. IntentService runs onCreate before any
        // onHandleIntent call, so it is set in time.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // While the status is SAVING the loader is left untouched. In any other state, a loader
        // that is still loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // An expander still running or pending is cancelled so its work ends with the service.
        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link android.content.Context#startService(Intent)}. This
	 *            may be null if the service is being restarted after its
	 *            process has gone away; see
	 *            {@link android.app.Service#onStartCommand} for details.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before validation, so an empty or null filename moves the
                // status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is missing; createLoadIntent
                // always passes 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// Validate filename
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				} else {
					Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if loadPlaylist returned a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result == null) {
                        Intent bcast = new Intent();
                        bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING, telling receivers why no
                        // playlist came back.
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(bcast);
                    } else if (result != null) {
                        Intent bcast = new Intent();
                        bcast.setAction(BCAST_PLAYLIST_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is updated before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = result;
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        bcast.putExtra(EXTRA_PLAYLIST_ID, result.id);

                        localBroadcastManager.sendBroadcast(bcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the current Playlist
				setStatus(PlaylistStatus.EXPANDING);
				// This is a snapshot of the static field, so a setCurrentPlaylist call during
				// expansion does not change what is expanded.
				final Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				String id = null;

				if(playlist != null) {
					id = playlist.id;
					// Each resource id defaults to 0 when its extra is missing.
					// Resources.getStringArray throws Resources.NotFoundException for an id it
					// cannot resolve, so callers supply all four ids.
					final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false.
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                              intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

					// A CANCEL that arrived before this point stops the request before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {

						final Resources resources = getResources();
						if (resources != null) {
							// A new expander per request is stored in the field so that
							// onStartCommand and onDestroy can cancel it mid-expansion.
							this.expander = new PlaylistExpander(
									playlist.id, playlist.name);
							if(expander != null) {
								String[] files =
										resources.getStringArray(filesResId);
								String[] titles =
										resources.getStringArray(titlesResId);
								String[] descs =
										resources.getStringArray(descsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

								// The expanded playlist takes its title, description, category and
								// language from the source playlist.
								expander.title = playlist.title;
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.language = playlist.language;

								expanded = expander.expand(files, titles, descs,
                                    trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the expanded result, so a cancelled expansion
					// is reported as CANCELLED_EXPANDING even if build returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}

					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        // Update AudioService
                        AudioService.onPlaylistExpanded(expanded);

                        Intent bcast = new Intent();
                        bcast.setAction(BCAST_PLAYLIST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        bcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        localBroadcastManager.sendBroadcast(bcast);

                        // Saving runs after the EXPANDED broadcast, so receivers see
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an ERROR.
                        if(saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// With no current playlist there is no id to report, so the ERROR broadcast
					// carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and moves to ERROR_SAVING if currentPlaylist is
				// null or the filename is missing.
				setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
	 * effect while an earlier intent is still being processed. The CANCEL intent is still passed
	 * to super and queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
