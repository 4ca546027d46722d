/*
 * A background IntentService that runs three playlist jobs, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. The finished playlist is kept in a
 * static field that outlives each service instance, and other code reads or replaces it through
 * the static accessors. Every step records its progress through setStatus, which keeps it in
 * memory and commits it to private shared preferences, so the static readStatus, isLoading,
 * isSaving and isExpanding helpers can report it from any context. Results go out as local
 * broadcasts (loaded, not loaded, expanded, saved or error). A CANCEL intent is handled in
 * onStartCommand on the main thread, so it can flag the running loader or expander while a job is
 * still in progress.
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

public class Radio93481_PlaylistManager extends IntentService {
    /**
     * Shared prefix of this service's action and broadcast names; the literals below spell out the
     * full names rather than building them from this method.
     */
    public static String actionPrefix() {
        return "com.pridetia.britishradio.Radio93481.PlaylistManager.";
    }

    /**
     * Last playlist that was loaded or expanded. It is written on the worker thread by LOAD and
     * EXPAND and read by EXPAND and SAVE as their source.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio93481_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Builds an explicit LOAD intent for this service. Its max-age extra is 0, and loadPlaylist
     * checks age only when the limit is above 0, so a load started this way accepts a file of any
     * age. An intent without the extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93481.PlaylistManager.action.LOAD",
                null,
                context,
                Radio93481_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Reads the status last committed by setStatus from the same private preferences file and key,
     * and returns UNKNOWN when nothing has been stored yet. The stored text must be a
     * PlaylistStatus constant name, because valueOf throws IllegalArgumentException for any other
     * string.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.pridetia.britishradio.Radio93481.PlaylistManager",
                Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            final String statusString = preferences.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so a caller that checks
     * either one sees an expansion as busy.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Set by a CANCEL intent on the main thread and read on the worker thread, hence volatile. It
     * stays true for the rest of this instance's life, and the LOAD and EXPAND branches check it
     * to report a cancelled result.
     */
    private volatile boolean cancelled;
    /**
     * Expander and loader of the job in progress. They are kept in fields so onStartCommand and
     * onDestroy can reach them from the main thread. During SAVE, loader holds the saving loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status passed to setStatus. onDestroy and the broadcasts read it
     * from here instead of going back to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio93481_PlaylistManager() {
        // The name given to IntentService becomes the name of its worker thread.
        super(Radio93481_PlaylistManager.class.getSimpleName());
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect while an earlier
     * job is still running on the worker thread. Cancelling sets the loader's state directly, asks
     * the expander to stop, and then requests a stop. The intent is still passed to super, which
     * queues it, but onHandleIntent has no branch for that action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.pridetia.britishradio.Radio93481.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a SAVE is in progress, the loader field holds the saver, and it is left alone.
        // Only a loading job that is running or pending has its state set to CANCELLED.
        if (status == PlaylistStatus.SAVING) {
            //--DO NOT stop loader when saving
        } else if (loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whenever it is still running or pending, whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread for one intent at a time, in arrival order, so LOAD,
     * EXPAND and SAVE jobs never overlap. Intents with any other action are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.pridetia.britishradio.Radio93481.PlaylistManager.action.LOAD".equals(action)) {
                // The status becomes LOADING before any check, so isLoading reports true as soon
                // as the job starts.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                // A missing max-age extra means one day, 86400000 ms. Intents from
                // createLoadIntent carry 0, which turns the age check off.
                final long maxPlaylistAgeMillisecs =
                        intent.getLongExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                // A missing or empty file name ends the job with ERROR_LOADING. The error
                // broadcast includes the file name only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist =
                        loadPlaylist(filename, maxPlaylistAgeMillisecs);

                // Cancellation is checked after loading. Whatever loadPlaylist returned is
                // discarded, and CANCELLED_LOADING replaces the status it set.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A loaded playlist becomes the current one before PLAYLIST_LOADED goes out, so
                // receivers that call getCurrentPlaylist see it.
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction("com.pridetia.britishradio.Radio93481.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        //--Update current playlist
                        currentPlaylist = playlist;

                        resultIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                        resultIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    // Reaching here with no playlist leaves the status that loadPlaylist set, such
                    // as STALE, NOT_FOUND or ERROR_LOADING. That status goes in the STATUS extra
                    // so receivers can tell why nothing was loaded.
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction("com.pridetia.britishradio.Radio93481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    resultIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
                    resultIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(resultIntent);
                }
            } else if ("com.pridetia.britishradio.Radio93481.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a current playlist from an earlier LOAD, EXPAND or
                // setCurrentPlaylist. Without one it ends with ERROR_EXPANDING and an error
                // broadcast that carries neither file name nor id.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                final String sourcePlaylistId = sourcePlaylist.id;

                // The four resource ids name string arrays that are handed to the expander. A
                // missing extra gives 0, which getStringArray rejects with
                // Resources.NotFoundException, so callers must supply all four.
                final int fileNamesResourceId =
                        intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResourceId =
                        intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int subtitlesResourceId =
                        intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResourceId =
                        intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                //--Leave it blank if not to save after expanding
                final String filename =
                        intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");

                // Saving after expansion needs a non-empty file name and the SAVE_AFTER_EXPANDING
                // flag. A null name passes this test, but savePlaylist then ends with
                // ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename)
                                && intent.getBooleanExtra(
                                "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                // A cancel that arrived before this point ends the job before anything is built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                } else {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // The expander is stored in the field before expand runs, so a CANCEL or
                        // onDestroy can stop it partway through. It starts from the source
                        // playlist's id and name, and the lines below copy the source's dates,
                        // description and category into it.
                        expander =
                                new Playlist.PlaylistExpander(
                                        sourcePlaylist.id,
                                        sourcePlaylist.name);

                        if (expander != null) {
                            final String[] fileNames = resources.getStringArray(fileNamesResourceId);
                            final String[] titles = resources.getStringArray(titlesResourceId);
                            final String[] subtitles = resources.getStringArray(subtitlesResourceId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            expander.createdAt = sourcePlaylist.createdAt;
                            expander.updatedAt = sourcePlaylist.updatedAt;
                            expander.description = sourcePlaylist.description;
                            expander.category = sourcePlaylist.category;

                            playlist =
                                    expander.expand(
                                            fileNames,
                                            titles,
                                            subtitles,
                                            trackTypes)
                                            .build();
                        }
                    }
                }

                // An expander cancelled during expand overrides any result: the playlist is
                // dropped and the status becomes CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else {
                    if (playlist != null) {
                        // On success the status becomes EXPANDED and AudioService is told first.
                        // The playlist then replaces the current one, and PLAYLIST_EXPANDED
                        // carries its id.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction("com.pridetia.britishradio.Radio93481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            //--Update current playlist
                            currentPlaylist = playlist;

                            resultIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(resultIntent);
                        }

                        // Saving here moves the status on to SAVING and then to SAVED or
                        // ERROR_SAVING, so EXPANDED is the final status only when no save is
                        // requested.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // A null result without cancellation, for example when getResources
                        // returned null, ends with ERROR_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93481.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current when the job runs. savePlaylist reports
                // ERROR_SAVING when there is no current playlist or the file name is missing.
                setStatus(PlaylistStatus.SAVING);

                String filename =
                        intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                final Playlist playlist = currentPlaylist;

                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Reads the file through a new PlaylistLoader and returns a playlist only when the load
     * succeeded and the file is fresh enough. Every other outcome returns null and leaves the
     * reason in the status. The loader is kept in the field so a cancel can reach it during load.
     * FileNotFoundException is caught before IOException because it is a subclass, which gives
     * NOT_FOUND instead of ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                final long loadTimestamp = System.currentTimeMillis();

                loader.load(this, filename);

                // A loader that was cancelled without failing skips both branches and leaves the
                // status at LOADING. The cancel check in onHandleIntent then reports it as
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is the load start time minus the loader's timestamp. With the one-day
                    // limit, a timestamp 90,000,000 ms earlier gives an age above 86,400,000, so
                    // the result is STALE and no playlist. A timestamp later than the load gives a
                    // negative age, which is also STALE. With a limit of 0 the check is skipped
                    // and any age is accepted.
                    final long playlistAge = loadTimestamp - loader.timestamp;

                    if (maxPlaylistAgeMillisecs > 0
                            && (playlistAge < 0
                            || playlistAge > maxPlaylistAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is built and handed to AudioService.
                        // onHandleIntent makes it current afterwards unless it sees a cancel.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist to the file through a PlaylistLoader built around it. The loader is held
     * in the field, so onDestroy sees the SAVING status and leaves the write running. Success
     * sends PLAYLIST_SAVED with the file name. Missing arguments or an IOException during the
     * write send an ERROR broadcast with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again because the EXPAND branch calls this method while the status is EXPANDED.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                //--Notify subscribers
                final Intent resultIntent = new Intent();
                resultIntent.setAction("com.pridetia.britishradio.Radio93481.PlaylistManager.broadcast.PLAYLIST_SAVED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                resultIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(resultIntent);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory status and commits the constant's name under the preferences file and
     * key that readStatus uses. commit writes synchronously on the calling thread, so the static
     * status checks see the new value before the job moves on.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences preferences = getSharedPreferences(
                "com.pridetia.britishradio.Radio93481.PlaylistManager",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends a local ERROR broadcast carrying the current status name. The file name and playlist
     * id are added only when non-null, and callers set the status first so receivers can tell
     * which failure it was.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction("com.pridetia.britishradio.Radio93481.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        resultIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            resultIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            resultIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(resultIntent);
    }
}
