/*
 * Runs playlist work on the IntentService worker thread, one request at a time. A load request
 * reads a saved playlist through Playlist.PlaylistLoader and keeps it only if it is young enough.
 * An expand request rebuilds the current playlist from four string-array resources through
 * Playlist.PlaylistExpander and may then save it, and a save request writes the current playlist
 * to a file. Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences, so the static readStatus helpers can poll it. Results go out as local broadcasts,
 * while cancel intents are acted on in onStartCommand on the main thread so they can reach a task
 * that is still running.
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

//  IntentService to manage loading, expanding and saving of playlists of audio content
public class Radio93417_PlaylistManager extends IntentService {
    /**
     * Every request action and every broadcast action starts with this prefix, and getActionPrefix
     * exposes it to code outside the class.
     */
    private static final String ACTION_PREFIX
                                = "com.pridetia.britishradio.Radio93417.PlaylistManager.";
    /**
     * Extra keys use their own prefix, which differs from ACTION_PREFIX, so senders and receivers
     * must build keys from this one.
     */
    private static final String EXTRA_PREFIX
                                = "com.pridetia.britishradio.PlaylistManager.";
    // Cancel any load, expand or save in progress
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Load a named playlist that has been saved earlier
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // Save the current playlist under the given file name
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    // Expand the current playlist from resource arrays
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // Broadcast messages
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Each broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered with that manager in this process get it.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Extras
    private static final String EXTRA_PARAM_PLAYLIST_ID
                                = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * The four resource-id extras are read with a default of 0 during expand, so a caller must
     * supply all of them.
     */
    private static final String EXTRA_PARAM_FILES_RES_ID
                                = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID
                                = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID
                                = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID
								= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_FILENAME
                                = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * This flag is honoured only when the filename extra is not empty.
     */
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING
								= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * The value is read as a long and defaults to 86400000 when absent; a value of zero or less
     * turns the age check off entirely.
     */
    private static final String EXTRA_PARAM_MAX_AGE_MS
                                = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * The value is a PlaylistStatus constant's name() string, not its ordinal.
     */
    private static final String EXTRA_PARAM_STATUS
                                = EXTRA_PREFIX + "extra.STATUS";
    // Shared preferences
    private static final String PREF_NAME_PLAYLIST_STATUS
                                = "com.pridetia.britishradio.Radio93417.PlaylistManager";
    /**
     * The status is stored as the enum constant's name so that readStatus can turn it back into a
     * constant with valueOf.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * This is volatile because the worker thread writes it and onDestroy reads it on the main
     * thread. Each new service instance starts at UNKNOWN, while the copy in preferences survives
     * between instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * onStartCommand sets this on the main thread, and onHandleIntent reads it on the worker
     * thread.
     */
    private volatile boolean cancelled;

    /**
     * This is static, so it outlives the service instance. Load and expand replace it, save reads
     * it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The field holds whichever loader is active. loadPlaylist creates one, and savePlaylist
     * replaces it with one that wraps the playlist being written.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * It is set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The string passed to super names the worker thread.
     */
    public Radio93417_PlaylistManager() { super("Radio93417_PlaylistManager"); }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state field directly, while the
                    // expander offers a cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels anything still running or
                // pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone so the write is not cut off; in any
        // other status a running or pending loader is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if ((loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // When the extra is absent the default limit applies; createLoadIntent always
                // sends 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MS,
                                        86400000L);
                Playlist playlist = null;
                // A null or empty filename skips loading and reports ERROR_LOADING through an
                // error broadcast that carries no filename.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before success, so a playlist that finished loading
                    // just as a cancel arrived is still discarded and reported as
                    // CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                                  || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            //  Broadcast the fact that the playlist has been loaded
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            bIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                            bIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bIntent);
                        }
                    } else {
                        //  Broadcast the fact that the playlist has not been loaded
                        Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist set: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        bIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                        bIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                        broadcastManager.sendBroadcast(bIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from a snapshot of the current playlist; when there is none the
                // result is ERROR_EXPANDING with neither a filename nor an id.
                final Playlist original = currentPlaylist;
                String playlistId = null;
                Playlist playlist = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] files = null;
                String[] trackTypes = null;
                boolean save = false;
                if (original != null) {
                    playlistId = original.id;
                    final int filesResId, titlesResId, decriptionsResId, typesResId;
                    filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    decriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion started ends the request here without
                    // touching resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        playlist = null;
                        return;
                    } else if (original != null && ((resources = getResources()) != null)) {
                        // The expander gets the original id and name, and the lines below copy the
                        // description, type, category and flags so the expanded playlist keeps
                        // them.
                        expander = new Playlist.PlaylistExpander(original.id,
                                                                 original.name);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(decriptionsResId);
                            trackTypes = resources.getStringArray(typesResId);
                            expander.description = original.description;
                            expander.type = original.type;
                            expander.category = original.category;
                            expander.flags = original.flags;
                            playlist = expander.expand(files, titles,
                                                   descriptions,
                                                   trackTypes).build();
                        }
                    }
                    // Cancellation is checked first, so an expansion that was cancelled is not
                    // published even if build() returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears about the new playlist before it is broadcast and
                        // before it replaces currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            //  Broadcast the fact that the playlist has been expanded
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bIntent);
                        }
                        // The save runs on the same worker thread after the expand broadcast, so
                        // the status goes from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Whatever playlist is current is saved; a null playlist or an empty filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //  Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the load succeeds and the playlist is young enough. For example, with
     * maxAge 86400000 and a timestamp 3600000 ms old, age is 3600000, so the status becomes FRESH.
     * With maxAge 0 any age is accepted, and with a positive maxAge a timestamp in the future
     * (negative age) gives STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        final ContextWrapper context = this;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent loading does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                loader.load(context, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // On cancellation the status stays LOADING, and the caller detects the cancel
                    // itself.
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;        //  Cancelled or stopped
                }
                final long age = now - loader.timestamp;
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = loader.createPlaylist(context);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else
                    setStatus(PlaylistStatus.STALE);
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come first for a
                // missing file to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    //  Saves the playlist under the given file name and broadcasts the outcome
    private void savePlaylist(Playlist playlist, String filename) {
        final Context context = this;

        // Any null input or an empty filename falls through to the ERROR_SAVING tail.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces any loader left from an earlier load, and onDestroy does not
            // cancel it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(context, filename);
                    setStatus(PlaylistStatus.SAVED);
                    //  Broadcast the fact that the playlist has been saved
                    Intent bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                    broadcastManager.sendBroadcast(bIntent);
                    // Returning here skips the error tail; an IOException falls through to it.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus aStatus) {
        // The field is set first because broadcastError reads it, and commit() writes
        // synchronously on the worker thread, so the stored status is current before any broadcast
        // follows.
        status = aStatus;
        SharedPreferences prefs
                = getSharedPreferences(PREF_NAME_PLAYLIST_STATUS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String val = aStatus.name();
                editor.putString(PREF_KEY_STATUS, val);
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has ever been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs
                = context.getSharedPreferences(PREF_NAME_PLAYLIST_STATUS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            final String statusStr = prefs.getString(PREF_KEY_STATUS,
                                                        PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    private void broadcastError(String filename, String playlistId) {
        //  Broadcast any error conditions
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller sets the status before calling this.
        bIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null)
            bIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        if (playlistId != null)
            bIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bIntent);
    }

    /**
     * Static accessors for the shared playlist, usable without a service instance.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving here too, since an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   Radio93417_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        // A max age of 0 turns the freshness check off, so any saved playlist that loads is
        // accepted.
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MS, 0L);
        return intent;
    }

}
