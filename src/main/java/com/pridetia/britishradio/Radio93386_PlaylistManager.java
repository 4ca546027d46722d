/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intents, and reports results as local broadcasts. onHandleIntent
 * dispatches each action: a load reads a file through PlaylistLoader and checks its age, an expand
 * rebuilds the static current playlist from four resource string arrays through PlaylistExpander
 * and can go on to save it, and a save writes the current playlist through PlaylistLoader. Every
 * status change goes through setStatus, which also writes the status to shared preferences, so the
 * static helpers such as readStatus and isLoadingOrExpanding can query it from other components.
 * Cancel requests are handled in onStartCommand on the main thread, before the intent is queued,
 * so the volatile flag and the loader and expander fields are shared between the two threads.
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
import com.pridetia.britishradio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Radio93386_PlaylistManager extends IntentService {

    /**
     * Prefix for every action and broadcast name in this class; getActionPrefix returns it.
     */
    private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93386.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX
            + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX
            + "action.EXPAND";

    static final String ACTION_SAVE = ACTION_PREFIX
            + "action.SAVE";

    static final String ACTION_CANCEL = ACTION_PREFIX
            + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent when a load finishes without being cancelled but yields no playlist; its EXTRA_STATUS
     * holds the status loadPlaylist left, such as STALE or NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Error broadcasts carry EXTRA_STATUS, plus the file name or playlist ID when the caller
     * passes one.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";

    /**
     * Name of the shared preferences file in which setStatus stores the status under STATUS_KEY.
     */
    private static final String PLAYLIST_NAME = "com.pridetia.britishradio.Radio93386.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

    /**
     * A value of zero or less turns the age check off; if the extra is absent, onHandleIntent uses
     * 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The 'current' playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * If 'cancelled' is true this means the currently-executing tasks have
     * been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each load and each save; volatile because onStartCommand and onDestroy set its
     * state to CANCELLED from the main thread while the worker may be using it.
     */
    private volatile PlaylistLoader playlistLoader;

    /**
     * Created only by an expand and kept afterwards, so a cancelled expander also makes a later
     * load on this instance end as CANCELLED_LOADING.
     */
    private volatile PlaylistExpander playlistExpander;

    /**
     * Set in onCreate; every reply goes through it, so only receivers registered with
     * LocalBroadcastManager in this process get the replies.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Android creates services through this no-argument constructor; the name passed to
     * IntentService becomes the worker thread's name.
     */
    @SuppressWarnings("unused")
    public Radio93386_PlaylistManager() {
        super(Radio93386_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that loads the playlist from a file, without any
     * limit on the age of the saved playlist.
     *
     * @param context  the context the intent is created for
     * @param filename the file name
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit intent aimed at this service class, so the action string only selects the
        // branch in onHandleIntent.
        Intent result = new Intent(
                Radio93386_PlaylistManager.ACTION_LOAD, null, context, Radio93386_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // zero disables the age check
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Loads the playlist from a file, rejecting it if it is too old.
     *
     * @param filename        the filename
     * @param maxAgeMillisecs maximum age (in milliseconds) that we tolerate
     *                        -- pass zero to disable
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {

        // Stays null on every failure path; the status set here tells the caller which failure it
        // was.
        Playlist result = null;

        // Stored in the field before loading starts, so a cancel request arriving during the load
        // can reach this loader.
        playlistLoader = new PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The clock is read before the load, so the age is measured from when loading
                // started.
                final long currentMilliSecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load returns null without changing the status, which stays
                // LOADING as set by onHandleIntent.
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.hasFailed()) {
                        // we got the playlist: check its age
                        final long playlistAge = currentMilliSecs
                                - playlistLoader.timestamp;
                        // Example: with a limit of 86,400,000 ms (24 hours), a playlist whose
                        // timestamp is 90,000,000 ms old is STALE; a timestamp in the future gives
                        // a negative age and is also STALE unless the check is off.
                        if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {

                            // age was acceptable
                            result = playlistLoader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);

                            // AudioService gets the playlist here, before onHandleIntent sends the
                            // loaded broadcast.
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            // age was unacceptable
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Gets the current status (this is how the last state is persisted).
     *
     * @param context the context
     * @return the status (returns PlaylistStatus.UNKNOWN if none is stored)
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Static, so activities can read the last status without a service instance; valueOf
        // throws if the stored text is not the name of a PlaylistStatus constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null
                && sharedPreferences.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(
                    STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to a file.
     *
     * @param playlist the playlist
     * @param filename the filename
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // A null playlist or a null or empty file name fails at once with ERROR_SAVING, and
        // nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set again because the expand path arrives here with status EXPANDED, and
            // onDestroy leaves the loader alone only while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist for writing; this replaces any loader left over from an earlier
            // load.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    // The saved broadcast carries only the file name.
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the status and updates the persisted value.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, because broadcastError reads it; commit then writes the
        // preferences synchronously on the calling thread.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                PLAYLIST_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts that an error has occurred.
     *
     * @param filename   the filename -- pass null if not needed
     * @param playlistId the playlist ID  -- pass null if not needed
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Takes the status from the field as it is at call time, so every caller sets the status
        // before calling this.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the 'current' playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether we are expanding.
     *
     * @param context the context
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, so it reflects the last value written even when no service
        // instance is running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether we are loading or expanding.
     *
     * @param context the context
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // True for LOADING or EXPANDING as last stored by setStatus.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether we are saving or expanding.
     *
     * @param context the context
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        // True for SAVING or EXPANDING as last stored by setStatus.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent reaches onHandleIntent, so every broadcast in this class has a
        // manager to send through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled; otherwise a pending or running load is
        // marked CANCELLED. The expander is cancelled in either case, before super.onDestroy runs.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the single worker thread, one intent at a time, in the order they arrive.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so isLoadingOrExpanding is
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is missing; createLoadIntent
                // always puts 0.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, TimeUnit.HOURS.toMillis(24));
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename,
                            maxAgeMillisecs);
                    // Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
                    // even when a playlist was returned; currentPlaylist then stays unchanged,
                    // although loadPlaylist may already have passed the playlist to AudioService.
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader
                            .isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result without cancellation means loadPlaylist set STALE,
                        // NOT_FOUND or ERROR_LOADING, or the loader produced no playlist.
                        if (playlist == null) {
                            Intent reply = new Intent();
                            reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            reply.putExtra(EXTRA_STATUS, status.name());
                            reply.putExtra(EXTRA_FILENAME, filename);

                            // send a reply to the broadcast intent receiver,
                            // informing them it wasn't loaded
                            broadcastManager.sendBroadcast(reply);
                        } else {
                            if (playlist != null) {
                                // send a reply to the broadcast intent
                                // receiver, informing them it has been loaded
                                Intent reply = new Intent();
                                reply.setAction(BROADCAST_PLAYLIST_LOADED);
                                reply.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a successful load, so later
                                // EXPAND and SAVE intents work on this playlist.
                                currentPlaylist = playlist;
                                reply.putExtra(EXTRA_FILENAME, filename);
                                reply.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(reply);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs a current playlist from an earlier load or from setCurrentPlaylist;
                // without one, the else branch at the end reports ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                playlist = currentPlaylist;
                if (playlist != null) {
                    final Playlist existingPlaylist = playlist;
                    String existingPlaylistId = playlist.id;
                    // Missing resource IDs default to 0, and getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty file name turns the save off here; a null name with the flag
                    // set still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // stop here if cancellation was requested
                    if (cancelled) {
                        // This path returns early, so the cancel check after the expansion is
                        // never reached for a request cancelled before expanding began.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, existingPlaylistId);
                        return;
                    } else {
                        if (playlist != null) {

                            final Resources resources = getResources();
                            if (resources == null) {
                                playlist = null;
                            } else {

                                // expand the playlist from the resource
                                // arrays

                                playlistExpander = new PlaylistExpander(
                                        playlist.id,
                                        playlist.title);
                                if (playlistExpander != null) {
                                    String[] fileNames = resources
                                            .getStringArray(filesResId);
                                    String[] titles = resources
                                            .getStringArray(titlesResId);

                                    String[] descriptions = resources
                                            .getStringArray(descriptionsResId);

                                    String[] trackTypes = resources
                                            .getStringArray(trackTypesResId);
                                    playlistExpander.creator = playlist.creator;
                                    playlistExpander.image = playlist.image;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.info = playlist.info;
                                    // build produces a new Playlist from the four resource arrays;
                                    // the existing playlist object is not changed here.
                                    playlist = playlistExpander
                                            .expand(fileNames, titles,
                                                    descriptions,
                                                    trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A cancel during the expansion overrides any result: the status becomes
                    // CANCELLED_EXPANDING and the error broadcast carries the old playlist ID.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, existingPlaylistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and receivers of the
                        // broadcast get the expanded playlist's ID.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent reply = new Intent();
                            reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the optional
                            // save, so the save and any later SAVE intent write the expanded
                            // version.
                            currentPlaylist = playlist;
                            reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(reply);
                        }
                        // The save runs in the same intent, after the expanded broadcast, and
                        // moves the status on to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // we can pass null for playlist ID because
                    // we know we don't have a playlist
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE always writes the static current playlist; if none is set, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread while the worker may still be busy with an earlier intent; it sets
     * the flags that the worker and the loader and expander check.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        // respond to cancellation request
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing sets this back to false, so it stays true for the rest of this
                // instance's life.
                cancelled = true;
                if (playlistLoader != null) {
                    // Same direct state change as in onDestroy; the running loadPlaylist then sees
                    // isCancelled and returns null.
                    playlistLoader.state = LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service; super.onStartCommand is still called afterwards with the
                // cancel intent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
