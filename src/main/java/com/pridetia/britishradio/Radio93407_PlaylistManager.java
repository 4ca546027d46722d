/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * the volatile field and in private SharedPreferences, so the static query methods can read
 * progress from any context without a service instance. A successfully loaded or expanded playlist
 * is kept in a static field, which EXPAND takes as its input and SAVE writes out, so both need a
 * prior successful LOAD or a setLoadedPlaylist call. A CANCEL intent is acted on in onStartCommand
 * on the main thread, marking the work in progress as cancelled.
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

public class Radio93407_PlaylistManager extends IntentService {
    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread; broadcastError and the not-loaded broadcast copy its name into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives this service instance and stays available to
     * getLoadedPlaylist callers for as long as the process lives.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set only by a CANCEL in onStartCommand and not cleared in the shown code, so later LOAD and
     * EXPAND requests handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load or save on the worker thread, and read from the main thread by
     * onStartCommand and onDestroy to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    public Radio93407_PlaylistManager() {
        super("Radio93407_PlaylistManager");
    }

    /**
     * Creates and returns an Intent that loads the playlist from the given file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93407.PlaylistManager.action.LOAD", null, context, Radio93407_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        // A zero max age turns off the staleness check in loadPlaylist, whereas an intent without
        // this extra gets the one-day default read in onHandleIntent.
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        // Returns null on staleness, failure, cancellation or a missing file; only the FRESH path
        // builds a playlist and notifies AudioService, and errors are collected in errorStatus and
        // stored once after the try block.
        Playlist result = null;
        PlaylistStatus errorStatus = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The clock is read before load, so the time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long loadedAt = playlistLoader.timestamp;
                    final long age = (now - loadedAt);
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // the age exceeds the limit and the result is STALE with no playlist; a
                    // timestamp later than now gives a negative age and is also stale, while a
                    // maxAgeMillis of zero or less skips the check.
                    if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistLoader.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (final FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }

        return result;
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
                context.getSharedPreferences("com.pridetia.britishradio.Radio93407.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for any stored string that is not a
                // PlaylistStatus constant name.
                result = PlaylistStatus.valueOf(prefs.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Matches the start of the action and broadcast names used here, but not the extra keys, which
     * lack the Radio93407 segment.
     */
    public static String getPrefix() {
        return "com.pridetia.britishradio.Radio93407.PlaylistManager.";
    }

    /**
     * Lets code outside the service supply the playlist that EXPAND and SAVE act on, replacing
     * whatever a LOAD stored.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING, and so does an
     * IOException from save; success stores SAVED and broadcasts PLAYLIST_SAVED with the filename,
     * returning before the error path.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction("com.pridetia.britishradio.Radio93407.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);

                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs =
                getSharedPreferences("com.pridetia.britishradio.Radio93407.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so by the time any following broadcast goes out,
                // the status that getStatus reads already matches.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers set the status first; filename and playlist id
     * extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.pridetia.britishradio.Radio93407.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they reflect the last state
     * written by any instance, including one already destroyed.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final boolean result = (getStatus(context) == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        final boolean result =
                (status == PlaylistStatus.LOADING ||
                        status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        final boolean result =
                (status == PlaylistStatus.SAVING ||
                        status == PlaylistStatus.EXPANDING);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast this service sends goes through this manager, and IntentService calls
        // onCreate before onHandleIntent, so it is set in time.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, so a save in progress is
        // left to finish; the expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93407.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is validated, so isLoadingOrExpanding
                // reports true from the start of every LOAD.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");

                // Without the extra the limit is 86400000 ms, which is one day; createLoadIntent
                // always sends 0 to disable it.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Checks the service-wide flag and the loader's own state, since a CANCEL may
                    // arrive while load runs; a cancelled expander left by an earlier EXPAND in
                    // this instance also turns this load into CANCELLED_LOADING.
                    if (!cancelled &&
                            (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.pridetia.britishradio.Radio93407.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static field is set before broadcasting, so receivers that
                                // call getLoadedPlaylist see the new playlist.
                                Radio93407_PlaylistManager.loadedPlaylist = newPlaylist;
                                loadedIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // The STATUS extra tells receivers why nothing loaded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, or LOADING when the loader was cancelled
                            // without failing.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.pridetia.britishradio.Radio93407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93407.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // With no stored playlist, EXPAND ends as ERROR_EXPANDING and the error broadcast
                // carries neither filename nor playlist id.
                final Playlist oldPlaylist = getLoadedPlaylist();
                if (oldPlaylist != null) {
                    Playlist newPlaylist = null;

                    final String playlistId = oldPlaylist.id;

                    // All four resource ids default to 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; callers must send
                    // every id.
                    final int filesResId = intent.getIntExtra(
                            "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                    // equals on "" is false for null, so a missing filename with the flag set
                    // still requests a save, which then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra(
                                            "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Context context = this;
                        final Resources res = context.getResources();
                        if (res != null) {
                            playlistExpander =
                                    new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                            if (playlistExpander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the old playlist's creation time, count, update time and
                                // checksum into the expander before expand runs, so build works
                                // with them.
                                playlistExpander.created = oldPlaylist.created;
                                playlistExpander.count = oldPlaylist.count;
                                playlistExpander.updated = oldPlaylist.updated;
                                playlistExpander.checksum = oldPlaylist.checksum;
                                newPlaylist = playlistExpander.expand(
                                        filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Only the expander's own state is checked here; the cancelled flag was
                    // already tested before expanding.
                    if (!(playlistExpander != null && playlistExpander.isCancelled())) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(newPlaylist);

                            if (newPlaylist != null) {
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.pridetia.britishradio.Radio93407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                Radio93407_PlaylistManager.loadedPlaylist = newPlaylist;
                                expandedIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // The save runs on the same worker thread after PLAYLIST_EXPANDED is
                            // sent, so its SAVING, SAVED or ERROR_SAVING status replaces EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ("com.pridetia.britishradio.Radio93407.PlaylistManager.action.SAVE".equals(action)) {
                // Stored before savePlaylist checks its arguments, so with no loaded playlist the
                // status moves from SAVING straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio93407_PlaylistManager.getLoadedPlaylist(),
                        intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME"));
            } else if ("com.pridetia.britishradio.Radio93407.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService runs onStartCommand on the main thread and only queues intents for the
            // worker, so handling CANCEL here takes effect at once instead of waiting behind the
            // request in progress.
            if ("com.pridetia.britishradio.Radio93407.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf asks the service to stop whatever requests are still queued, and
                // onDestroy then cancels the loader and expander again.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
