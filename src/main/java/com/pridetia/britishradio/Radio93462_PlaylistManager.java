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
 * Runs its actions one at a time on a worker thread; status is mirrored to shared preferences so
 * callers outside the service can read it through readStatus().
 */
public class Radio93462_PlaylistManager extends IntentService {
	//--------------------------------------------------------------------------
	// Action for loading a saved playlist file
	private static final String action_load = getActionPrefix() + "action.LOAD";

	//--------------------------------------------------------------------------
    // Parameter(s)
	// Required:
	private static final String extra_filename = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";

	// Optional:
	private static final String extra_max_age_millisecs = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    //--------------------------------------------------------------------------
    // Action for creating a dynamic (auto expanding) playlist
	private static final String action_expand = getActionPrefix() + "action.EXPAND";

	//--------------------------------------------------------------------------
    // Parameter(s)
	private static final String extra_files_res_id = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String extra_titles_res_id = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extra_descriptions_res_id = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extra_track_types_res_id = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Optional:
	private static final String extra_save_after_expanding = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	//--------------------------------------------------------------------------
    // Action for saving (serializing) the currently loaded playlist
	private static final String action_save = getActionPrefix() + "action.SAVE";

	//--------------------------------------------------------------------------
    // Parameter(s)
	// Required:
	// "extra_filename" already listed above as a parameter for loading

	//--------------------------------------------------------------------------
    // Action for cancelling a task that's in progress
	private static final String action_cancel = getActionPrefix() + "action.CANCEL";

	//--------------------------------------------------------------------------
    // Extras sent with the broadcasts
	private static final String status_extra = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
	private static final String playlist_id_extra = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";

	//--------------------------------------------------------------------------
	// Intent filter action(s) for notification(s) about playlist loaded, saved,
	// expanded and error broadcasts
	private static final String broadcast_playlist_loaded = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String broadcast_playlist_not_loaded = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String broadcast_playlist_saved = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String broadcast_playlist_expanded = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String broadcast_error = getActionPrefix() + "broadcast.ERROR";

	//--------------------------------------------------------------------------
	// Name of the PlaylistManager shared preferences and the status key in them
	private static final String status_prefs_name = "com.pridetia.britishradio.Radio93462.PlaylistManager";
	private static final String status_key = "STATUS";

	//--------------------------------------------------------------------------
	// Maximum age put into the load intent (0 = no age check)
	private static final long default_max_age_millisecs = 0;

	//--------------------------------------------------------------------------
	// Maximum age used when the load intent carries no such extra (one day)
	private static final long fallback_max_age_millisecs = 86400000L;

	//--------------------------------------------------------------------------
	// Currently loaded (or expanded) playlist
	private static Playlist loadedPlaylist;

	//--------------------------------------------------------------------------
	// Object used for loading or saving a playlist file
	private volatile Playlist.PlaylistLoader loader;

	//--------------------------------------------------------------------------
	// Object used for expanding a dynamic playlist
	private volatile Playlist.PlaylistExpander expander;

	//--------------------------------------------------------------------------
	// Cancelled playlist loading and/or expanding
	private volatile boolean cancelled;

	//--------------------------------------------------------------------------
	// Current status of the Playlist Manager, e.g. is it currently loading or
	// expanding a playlist? (This status is also kept in the Playlist Manager
	// shared preferences so that it can be queried from outside the Service.)
	private volatile PlaylistStatus status;

	//--------------------------------------------------------------------------
	// Broadcast Manager used to send local broadcasts
	private LocalBroadcastManager broadcastManager;

	//--------------------------------------------------------------------------------
	public Radio93462_PlaylistManager() {
		// The name given to the superclass is used for the worker thread.
		super("Radio93462_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;
	}

	//--------------------------------------------------------------------------------
	// Create an intent that can be used to run this service to load a playlist file
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			/* action=     */ action_load,
			/* uri=        */ null,
			/* packageCtx= */ context,
			/* cls=        */ Radio93462_PlaylistManager.class
		);

		intent.putExtra(extra_filename, filename);
		// Load intents built here always carry 0, so their loads skip the age check; only an
		// intent without this extra gets the one-day fallback from onHandleIntent().
		intent.putExtra(extra_max_age_millisecs, default_max_age_millisecs);

		return intent;
	}

	//--------------------------------------------------------------------------------
	// Load the playlist - executed from onHandleIntent() below
	private Playlist loadPlaylist(String appFilename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			try {
				// The time is taken before loading, so a file written during the load looks newer
				// than "now", gives a negative age and counts as stale.
				long currentTimeMilliSecs = System.currentTimeMillis();

				loader.load(this, appFilename);

				// Check that we haven't cancelled
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing was read; a failed load is reported as ERROR_LOADING
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Do we need to check the age (lastModified) of the data file?
					long ageMilliSecs = (currentTimeMilliSecs - loader.timestamp);

					// A max age of 0 or less turns the age check off.
					if (maxAgeMilliSecs > 0) {
						// A negative age (modified time in the future) is treated as stale as well
						// as one older than the limit.
						if ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs)) {
							// Stale playlist - abort
							setStatus(PlaylistStatus.STALE);

							// Returns null, so onHandleIntent() sends the not-loaded broadcast
							// carrying the STALE status.
							return playlist;
						}
					}

					// Retrieve result...
					playlist = loader.createPlaylist(this);

					// FRESH is set only after getPlaylist() returns; an exception from that call
					// leaves the status as set earlier.
					setStatus(PlaylistStatus.FRESH);

					// Hand the loaded playlist to the audio service
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fileNotFoundEx) {
				// Caught before IOException because it is a subclass of it; with the order swapped
				// this branch would never run.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null whenever the load was cancelled, failed, stale or threw; the status set above tells
		// which.
		return playlist;
	}

	//--------------------------------------------------------------------------------
	// Read the stored status
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences statusPrefs = context.getSharedPreferences(
			status_prefs_name, Context.MODE_PRIVATE
		);

		if (statusPrefs != null) {
			if (statusPrefs.contains(status_key)) {
				String statusStr = statusPrefs.getString(status_key, PlaylistStatus.UNKNOWN.name());

				// valueOf() throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}

		return status;
	}

	//--------------------------------------------------------------------------------
	// Return action prefix for this intent service - needed by clients that need to
	// create intent filters to listen for playlist manager broadcasts
	public static String getActionPrefix() {
		// Every action and broadcast constant is built from this prefix, so changing it changes
		// every filter string clients must match.
		return "com.pridetia.britishradio.Radio93462.PlaylistManager.";
	}

	//--------------------------------------------------------------------------------
	// Set cached loaded playlist
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	//----------------------------------------------------------------------------
	// Save the playlist to the specified file
	private void savePlaylist(Playlist playlist, String appFilename) {
		// A null or empty filename, or no playlist, is reported as ERROR_SAVING without touching
		// the loader.
		if ((playlist == null) || (appFilename == null) || "".equals(appFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(appFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the load loader, so a cancel that arrives during a save marks this saver
		// instead.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, appFilename);

				setStatus(PlaylistStatus.SAVED);

				// Send broadcasts to subscribers notifying them that the playlist file has been saved
				Intent intent = new Intent();
				intent.setAction(broadcast_playlist_saved);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(extra_filename, appFilename);
				// Listeners that filter on the saved action get the filename back in the same
				// extra used for requests.
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException ioEx) {
				ioEx.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(appFilename, null);
			}
		}

	}

	//-----------------------------------------------------------------------------------
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences statusPrefs = getSharedPreferences(
			status_prefs_name, Context.MODE_PRIVATE
		);

		if (statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();

			if (editor != null) {
				editor.putString(status_key, status.name());
				// commit() writes synchronously, so the status is on disk before any broadcast
				// that follows is sent.
				editor.commit();
			}
		}
	}

	//-----------------------------------------------------------------------------------
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();

		intent.setAction(broadcast_error);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so setStatus() must be called before this to report the right
		// error.
		intent.putExtra(status_extra, status.name());

		if (filename != null) {
			intent.putExtra(extra_filename, filename);
		}

		if (playlistID != null) {
			intent.putExtra(playlist_id_extra, playlistID);
		}

		broadcastManager.sendBroadcast(intent);
	}

	//--------------------------------------------------------------------------------
	// Allow the caller to retrieve the loaded or expanded playlist
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	//--------------------------------------------------------------------------------
	// Check if Expander thread is running
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	//--------------------------------------------------------------------------------
	// Check if Loading or Expander thread are running
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING
		);
	}
	//--------------------------------------------------------------------------------
	// Check if Saving or Expander thread are running
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (
				status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING
		);
	}

	//--------------------------------------------------------------------------------
	// Local overrides (of default implementations)...

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	//--------------------------------------------------------------------------------
	@Override
    public void onDestroy() {
        // Cancel any loading that is currently running
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// Signal the loading thread(s) to stop
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				// Signal the expanding thread(s) to stop
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	//--------------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();

            if (action_load.equals(action)) {
				// Set loading status
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(extra_filename);
                // An intent without this extra gets a one-day maximum age rather than no check.
                final long maxAgeMillisSecs = intent.getLongExtra(extra_max_age_millisecs, fallback_max_age_millisecs);
				Playlist playlist = null;

				if ((filename != null) && !("".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillisSecs);

					// A cancel takes priority over any result, even a playlist that loaded
					// successfully.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(broadcast_playlist_loaded);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Cache the result
								loadedPlaylist = playlist;

								resultIntent.putExtra(extra_filename, filename);
								resultIntent.putExtra(playlist_id_extra, playlist.id);

								broadcastManager.sendBroadcast(resultIntent);
							}
						} else {
							Intent resultIntent = new Intent();

							resultIntent.setAction(broadcast_playlist_not_loaded);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Obtain stored (error) status
							resultIntent.putExtra(status_extra, status.name());

							resultIntent.putExtra(extra_filename, filename);

							broadcastManager.sendBroadcast(resultIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            }

            else if (action_expand.equals(action)) {
				// Set expanding status
				setStatus(PlaylistStatus.EXPANDING);

				// If loaded successfully into a playlist - expand it
				Playlist sourcePlaylist = loadedPlaylist;

				if (sourcePlaylist != null) {
					String playlistID = sourcePlaylist.id;

	            	// A missing extra gives 0, which is not a valid resource ID, so
	            	// getStringArray() would throw Resources.NotFoundException.
	            	final int filesResId = intent.getIntExtra(extra_files_res_id, 0);
	            	final int titlesResId = intent.getIntExtra(extra_titles_res_id, 0);
	            	final int descriptionsResId = intent.getIntExtra(extra_descriptions_res_id, 0);
	            	final int trackTypesResId = intent.getIntExtra(extra_track_types_res_id, 0);
					boolean saveAfterExpanding = false;
	            	final String filename = intent.getStringExtra(extra_filename);

					// A null filename passes this test, so save-after-expanding can be requested
					// with null; savePlaylist() then reports ERROR_SAVING.
					if (!("".equals(filename))) {
		            	saveAfterExpanding = intent.getBooleanExtra(extra_save_after_expanding, false);
					}

					Playlist playlist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
	                } else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The expanded playlist keeps the source playlist's metadata,
								// settings, properties and attributes.
								expander.metadata = sourcePlaylist.metadata;
								expander.settings = sourcePlaylist.settings;
								expander.properties = sourcePlaylist.properties;
								expander.attributes = sourcePlaylist.attributes;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Check (once again) that we haven't cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);

						// Returns before caching, so a cancelled expansion leaves the source
						// playlist in loadedPlaylist.
						return;
					}

					// Broadcast an intent to notify our subscribers of the completion + pass back the new playlist ID
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Hand the expanded playlist to the audio service
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(broadcast_playlist_expanded);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Cache the result
							loadedPlaylist = playlist;

							resultIntent.putExtra(playlist_id_extra, playlist.id);

							broadcastManager.sendBroadcast(resultIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            }

            else if (action_save.equals(action)) {
				// Set saving status
				setStatus(PlaylistStatus.SAVING);

            	final String filename = intent.getStringExtra(extra_filename);

				// Saves whatever is cached, either the last loaded or the last expanded playlist.
				savePlaylist(loadedPlaylist, filename);
            }

            else if (action_cancel.equals(action)) {
				// Cancelling is handled in onStartCommand()
            }
		}
	}

	//--------------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel a load and / or expand operation if this intent tells us to cancel

		if (intent != null) {
			String action = intent.getAction();

			if (action_cancel.equals(action)) {
				// Flag the cancellation
				cancelled = true;

				if (loader != null) {
					// Signal the loading thread(s) operating as part of this service to stop
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					// As with loader above, signal the expanding thread(s) operating as part of this service to stop
					expander.cancel();
				}

				// stopSelf() leads to onDestroy(), which also cancels a running expander; a
				// running save is not interrupted there.
				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent(), cancel intents included.
		return super.onStartCommand(intent, flags, startId);
	}
}
