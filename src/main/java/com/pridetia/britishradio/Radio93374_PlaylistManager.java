/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so the static query helpers can check progress
 * from any ContextWrapper without a reference to the service. A loaded or expanded playlist is
 * kept in a static field that later expand and save requests read, so a load must succeed before
 * expand or save has anything to work on. Cancel requests are caught in onStartCommand on the main
 * thread and flag the in-flight loader and expander. onDestroy does the same for a load or
 * expansion that is still pending.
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

public class Radio93374_PlaylistManager extends IntentService {

    // Handle actions on a background thread.
    public final static String ACTION_PREFIX = "com.pridetia.britishradio.Radio93374.PlaylistManager.";
    /**
     * The load, expand and save actions are handled on the worker thread in onHandleIntent, but
     * ACTION_CANCEL is acted on in onStartCommand.
     */
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These go out through LocalBroadcastManager, so only receivers registered in this app's
     * process get them, and each has CATEGORY_DEFAULT added.
     */
    public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    static final String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Maximum accepted age of the saved playlist file. Zero or a negative value turns the
     * staleness check off, and a load without this extra uses one day (86400000 ms).
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Carries the PlaylistStatus name as a string in not-loaded and error broadcasts.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Name of the shared preferences that hold the status.
    static final String PREFERENCES_NAME = "com.pridetia.britishradio.Radio93374.PlaylistManager";

    // Needed to broadcast the current status.
    private LocalBroadcastManager broadcaster;

    // Current status of playlist-related processing.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Is current load, expand or save cancelled?
    private volatile boolean cancelled;

    // Loads and saves playlists.
    private volatile Playlist.PlaylistLoader playlistIo;

    // Expands playlists.
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by every instance of the service. It is written on the worker thread after a
     * successful load or expand and read by later expand and save requests.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        Playlist playlist = currentPlaylist;
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Provide an intent for loading the playlist with a maximum cached playlist age of 0.
    static Intent createLoadIntent(Context context, String fileName) {
        // A max age of 0 makes loadPlaylist skip the staleness check, so any file that loads is
        // accepted however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio93374_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Key of the status string in the PREFERENCES_NAME preferences.
     */
    static final String STATUS = "STATUS";

    // Return true if status is EXPANDING.
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, which keeps the last value written by setStatus
        // even after the service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Return true if status is LOADING or EXPANDING.
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        boolean loadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        return loadingOrExpanding;
    }

    // Return true if status is SAVING or EXPANDING.
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        boolean loadingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        return loadingOrExpanding;
    }

    // Read status from shared preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                // An absent key leaves UNKNOWN, and valueOf throws IllegalArgumentException if the
                // stored string names no PlaylistStatus constant.
                status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public Radio93374_PlaylistManager() {
        super("Radio93374_PlaylistManager");

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, and IntentService calls onCreate before any
        // intent reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is under way is left to finish. Otherwise a loader that is still loading or
        // pending is flagged CANCELLED by writing its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistIo != null) {
                if (playlistIo.isLoading() || playlistIo.isPending()) {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, including while a save runs.
        if (expander != null) {
            if ( expander.isPending() || expander.isRunning() ) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            // Load playlist from file.
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is one day, but createLoadIntent always
                // passes 0.
                final long requestedMaxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Load the playlist from file.
                if (fileName != null && !"".equals(fileName)) {

                    // loadPlaylist leaves the status FRESH, STALE, NOT_FOUND, ERROR_LOADING or
                    // CANCELLED_LOADING, and it returns a playlist only on the FRESH path.
                    Playlist playlist = loadPlaylist(fileName, requestedMaxAgeInMilliseconds);

                    // The cancelled flag and the loader state can be set from onStartCommand on
                    // the main thread while the load runs, so they are checked after it returns.
                    if (cancelled || (playlistIo != null && playlistIo.isCancelled()) 
                    		|| (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // If the playlist was loaded successfully, broadcast success.
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast that playlist was loaded.
                                final Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is replaced only on success, so a failed load
                                // leaves the previous playlist in place for expand and save.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            // The playlist could not be loaded so broadcast failure.
                            final Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why the load failed, for example STALE
                            // for an outdated file and NOT_FOUND for a missing one.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                } else {
                	
                    // A null or empty file name is rejected without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (Radio93374_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();
                String sourcePlaylistId = null;
                if (playlist != null) {
                    sourcePlaylistId = playlist.id;
                    // An absent ID defaults to 0, which Resources cannot resolve, so
                    // getStringArray would throw. Callers must supply all four array IDs.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a file name other than "". A null name passes this
                    // test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(expandedPlaylistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before expansion starts ends the request here, before
                    // the expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before expand runs, so
                                // onStartCommand or onDestroy can cancel it from another thread
                                // mid-expansion.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    final String [] websiteUrls = resources.getStringArray(filesResId);
                                    final String [] stationNames = resources.getStringArray(titlesResId);
                                    final String [] descriptions = resources.getStringArray(descriptionsResId);
                                    final String [] trackTypeCodes = resources.getStringArray(trackTypesResId);
                                    // Copy the original playlist's optional values.
                                    expander.author = playlist.author;
                                    expander.description = playlist.description;
                                    expander.version = playlist.version;
                                    expander.language = playlist.language;
                                    // The four arrays are passed to expand in this order: files,
                                    // titles, descriptions, track types.
                                    expandedPlaylist = expander.expand(websiteUrls, stationNames, descriptions, trackTypeCodes).build();
                                }
                            }
                        }
                    }

                    // This is checked after expand because a cancel can arrive while it runs, and
                    // a cancelled expansion discards any playlist it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before the broadcast is
                            // sent and before it becomes the current playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // Broadcast that playlist was expanded.
                            if (expandedPlaylist != null) {
                                final Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Because the current playlist is replaced here, a later
                                // ACTION_SAVE writes the expanded list and not the source.
                                currentPlaylist = expandedPlaylist;
                                playlistExpandedIntent.putExtra(Radio93374_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(playlistExpandedIntent);
                            }
                            if (saveAfterExpanding) {
                                // The save runs on the same worker thread, so an expand-and-save
                                // request ends with status SAVED or ERROR_SAVING rather than
                                // EXPANDED.
                                savePlaylist(expandedPlaylist, expandedPlaylistFileName);
                            }

                        } else {
                            // An error occurred expanding the playlist so broadcast failure.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                } else {
                    // There is no loaded playlist to expand, so the error carries neither a file
                    // name nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                // Whatever playlist is current is saved. A null playlist or a missing file name
                // gives ERROR_SAVING through savePlaylist.
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.

            }
        }
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled and passes the age check.
     * Every other outcome returns null and persists the reason as the status.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        // The loader is kept in the field so a cancel can flag it while load runs.
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            PlaylistStatus nextPlaylistStatus = null;
            try {
                // The time is captured before load so that time spent reading does not count
                // toward the file's age.
                final long beforeLoadTime = System.currentTimeMillis();
                
                playlistIo.load(this, playlistFileName); 
                boolean isInterruptedOrNonExistent = playlistIo.isCancelled() || playlistIo.hasFailed();
                if (isInterruptedOrNonExistent) {
                    nextPlaylistStatus = playlistIo.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING;
                }
                else {
                    // Example: with a max age of 86400000 and a timestamp 90000000 ms before
                    // loading, the age of 90000000 exceeds the limit and the result is STALE. A
                    // timestamp in the future gives a negative age, which is also STALE.
                    final long ageInMilliseconds = beforeLoadTime - playlistIo.timestamp;
                    if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds)) {
                        // Playlist is too old.
                        nextPlaylistStatus = PlaylistStatus.STALE;
                        isInterruptedOrNonExistent = true;
                    }
                }
                if (!isInterruptedOrNonExistent) {
                    // FRESH is set here, so nextPlaylistStatus stays null and the final setStatus
                    // is skipped.
                    playlist = playlistIo.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                nextPlaylistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                nextPlaylistStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (nextPlaylistStatus != null) {
                setStatus(nextPlaylistStatus);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to the named file and broadcasts BROADCAST_PLAYLIST_SAVED. A null
     * playlist, a null or empty name, or an IOException instead persists ERROR_SAVING and
     * broadcasts an error.
     */
    private void savePlaylist(final Playlist playlist, final String outputFileName) {
        boolean saved = playlist != null && outputFileName != null && !"".equals(outputFileName);
        if ( saved ) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a cancel during the save flags this writer and
            // not the earlier loader.
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo != null) {
            	try {
                
            	if (false) { throw new IOException(); }

                playlistIo.save(this, outputFileName); // Saves it to outputFileName.
                // SAVED is recorded only after save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that playlist was saved.
                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, outputFileName);
                broadcaster.sendBroadcast(playlistSavedIntent);
            	 } catch (IOException e) {
                 	e.printStackTrace();
                      saved = false;
                  }
            } else {
                return;
            }
        } 

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(outputFileName, null);
        }
    }

    // Set playlist status in memory and in shared preferences.
    private void setStatus(PlaylistStatus newStatus) {
        // commit writes synchronously, so the static readers on other threads see the new status
        // once this returns.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    // Helper for broadcasting an error status.
    private void broadcastError(String fileName, String playlistId) {
        // The status is read from the field, so callers must set the failure status first, and
        // every call site here does.
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        // Both extras are added only when given, so receivers must treat them as optional.
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent waits behind earlier intents, so a cancel here reaches the request in
        // progress.
        boolean cancel = intent != null && ACTION_CANCEL.equals(intent.getAction());
        if (cancel) {
            cancelled = true;
            if (playlistIo != null) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        // The cancel intent still goes to super.onStartCommand, and onHandleIntent ignores
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
