/*
 * Runs as a queued background service that loads a playlist from a file, expands the current
 * playlist from string-array resources and saves it back, one request at a time on a worker
 * thread. Each step records its outcome as a PlaylistStatus, both in a field and in private shared
 * preferences, so other components can poll it through the static helpers. Results are announced
 * by local broadcasts. The loaded or expanded playlist is held in a static field that expand and
 * save read, so a load or setCurrentPlaylist call must come first. A cancel request bypasses the
 * queue and flags the running loader or expander.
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

public class Radio93381_PlaylistManager extends IntentService {
    /**
     * Namespaces the actions and broadcasts only; the extras use a different prefix string, so
     * receivers must use the EXTRA_ constants rather than building keys from getPrefix().
     */
    private static final String PREFIX = "com.pridetia.britishradio.Radio93381.PlaylistManager.";

    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static so the playlist survives after the service stops once its queue empties, and so
     * expand and save requests see what an earlier load left.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * These are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the same value that setStatus persists; broadcastError and onDestroy read it within
     * this instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio93381_PlaylistManager() {
        super("Radio93381_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * These static checks read the persisted status, so they work without a running service
     * instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string must name a
     * PlaylistStatus constant, because valueOf rejects any other.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.pridetia.britishradio.Radio93381.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(
                        PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences sharedPreferences = getSharedPreferences(
                "com.pridetia.britishradio.Radio93381.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the new status is visible to getStatus before
                // any broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Radio93381_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Radio93381_PlaylistManager.currentPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio93381_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so a save in progress is not flagged cancelled; an
        // active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here, on the calling thread, because onHandleIntent runs queued
            // intents one at a time and would only see it after the current load or expand had
            // finished.
            if (Radio93381_PlaylistManager.ACTION_CANCEL.equals(action)) {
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
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio93381_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent
                        .getStringExtra(Radio93381_PlaylistManager.EXTRA_FILENAME);
                // Without the extra, playlists older than 86400000 ms (24 hours) count as stale;
                // createLoadIntent passes 0 to disable the check.
                final long maxAgeMillis = intent
                        .getLongExtra(
                                Radio93381_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                86400000L);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename,
                            maxAgeMillis);

                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if loadPlaylist returned a playlist.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander
                                    .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast intent to indicate success
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before broadcasting so that receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(
                                    Radio93381_PlaylistManager.EXTRA_FILENAME,
                                    filename);
                            broadcastIntent.putExtra(
                                    Radio93381_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager
                                    .sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast intent to indicate that the playlist was not loaded
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, which tells receivers why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(
                                Radio93381_PlaylistManager.EXTRA_FILENAME,
                                filename);
                        broadcastManager
                                .sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is treated as a load error without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Radio93381_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                final String playlistId;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    // All four array resource IDs must be supplied, because the 0 default is not a
                    // valid resource ID.
                    final int filesResId = intent
                            .getIntExtra(
                                    Radio93381_PlaylistManager.EXTRA_FILES_RES_ID,
                                    0);
                    final int titlesResId = intent
                            .getIntExtra(
                                    Radio93381_PlaylistManager.EXTRA_TITLES_RES_ID,
                                    0);
                    final int descriptionsResId = intent
                            .getIntExtra(
                                    Radio93381_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    final int trackTypesResId = intent
                            .getIntExtra(
                                    Radio93381_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    final String filename = intent
                            .getStringExtra(Radio93381_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING after the expansion succeeds.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent
                                    .getBooleanExtra(
                                            Radio93381_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                            false);

                    // A cancel that arrived before this point ends the request without building an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name, and the
                            // other metadata is copied below, so the expanded playlist keeps them.
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.name);

                            if (expander != null) {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                expander.description = currentPlaylist.description;
                                expander.location = currentPlaylist.location;
                                expander.creator = currentPlaylist.creator;
                                expander.image = currentPlaylist.image;

                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander's own flag is checked because cancel() may have been called on
                    // it while expand ran.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast intent to indicate success
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(
                                    Radio93381_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager
                                    .sendBroadcast(broadcastIntent);
                        }

                        // Saving follows the EXPANDED broadcast, so receivers see EXPANDED first
                        // and then either SAVED or an ERROR_SAVING error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the request fails
                    // with no playlist ID in the error broadcast.
                    playlistId = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (Radio93381_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent
                        .getStringExtra(Radio93381_PlaylistManager.EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (Radio93381_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the file through a fresh PlaylistLoader kept in the loader field, so cancel and
     * onDestroy can reach it. Returns a playlist only when the load succeeds and passes the age
     * check; every other outcome returns null with the reason left in the status.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the load so that time spent reading does not add to the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or error
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long age = now - loader.timestamp;
                    // For example, with now = 100,000,000 and a timestamp of 10,000,000 the age is
                    // 90,000,000. That is above the default 86,400,000, so the result is STALE. A
                    // timestamp later than now gives a negative age, which is stale too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a load error. This catch
                // must come before the IOException one because FileNotFoundException is a subclass
                // of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it, held in the loader field so
     * onDestroy sees the save in progress under status SAVING. Any failure, including a null
     * playlist or an empty filename, ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saveStatus = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // Set only after save returns, so an IOException leaves saveStatus false and
                    // falls through to the error branch.
                    saveStatus = true;
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast intent to indicate that the playlist has been
                    // saved
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saveStatus) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status extra is read from the field, so callers must set the failure status first;
     * filename and playlist ID are added only when known.
     */
    private void broadcastError(String filename, final String playlistId) {
        // Broadcast intent to report the error
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio93381_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(Radio93381_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(Radio93381_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

}
