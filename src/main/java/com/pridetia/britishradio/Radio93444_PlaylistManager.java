/*
 * Runs playlist loading, expansion and saving as an IntentService, so each request is handled in
 * turn on one worker thread and each outcome goes out as a local broadcast. The current step is
 * kept in the volatile status field and copied to shared preferences, so other components can read
 * it with readStatus, isLoading, isSaving and isExpanding without binding to the service. The
 * static currentPlaylist ties the actions together: a load sets it from the saved file, an expand
 * reads it and replaces it, and a save writes it out. A cancel request is caught in onStartCommand
 * on the main thread while work may still be running. It sets the cancelled flag, stops any loader
 * or expander and then calls stopSelf.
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

public class Radio93444_PlaylistManager extends IntentService {

    /**
     * Actions handled by this service.
     */
    private static final String ACTION_PREFIX = "com.pridetia.britishradio.Radio93444.PlaylistManager.";
    /**
     * onHandleIntent and onStartCommand match these with equals, so an intent whose action differs
     * in any character falls through every branch and does nothing.
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcasts.
     */
    private static final String BROADCAST_PREFIX = "com.pridetia.britishradio.Radio93444.PlaylistManager.";
    /**
     * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this app's process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "broadcast.ERROR";

    /**
     * Extra parameter names.
     */
    private static final String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.";
    /**
     * The four resource id extras are read with a default of 0 when they are absent.
     */
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    /**
     * Status
     */
    private static final String SHARED_PREFS_FILE = "com.pridetia.britishradio.Radio93444.PlaylistManager";
    /**
     * Holds PlaylistStatus.name(), and readStatus turns it back into the enum with valueOf.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Written only by setStatus, which copies each value to shared preferences. The broadcasts
     * read this field to fill EXTRA_STATUS, so it must be set before each broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds an explicit intent for this service. Because the max age is 0, a load started this
     * way never reports STALE.
     */
    static Intent loadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio93444_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // a max age of 0 accepts the saved copy whatever its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** The playlist most recently loaded or expanded, shared with other components. */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Assigned in onCreate, which the service lifecycle runs before any onHandleIntent, so every
     * broadcast path can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Reads the persisted value, not the instance field, so it works from any context whether or
     * not the service is running. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                SHARED_PREFS_FILE, MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
            currentStatus = PlaylistStatus.valueOf(
                sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }
    /**
     * The field is set first, and commit() then writes the preference synchronously on the worker
     * thread. By the time the broadcast that follows is sent, readStatus in another component
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(KEY_STATUS, newStatus.name());
                spe.commit();
            }
        }
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** See loadPlaylist params */
    private static final long DEFAULT_MAX_AGE_PLAYLIST_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours

    /** whether a cancel request has arrived */
    private volatile boolean cancelled;

    /**
     * Each operation replaces these. savePlaylist also puts its writer into loader, so after a
     * save the field no longer holds the last reader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio93444_PlaylistManager() {
        super("Radio93444_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load that is running or pending is cancelled unless a save is under way. A save uses
        // the same loader field and must not be cut off, while the expander is cancelled in every
        // case.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to the 24-hour default only when the extra is missing; loadIntent
                // always passes 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_PLAYLIST_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist sets the status itself (STALE, FRESH, NOT_FOUND or
                    // ERROR_LOADING) and returns null for every outcome but FRESH.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // safe ways out
                    if (cancelled) {
                        // The cancel checks come before the success check. A cancel therefore wins
                        // even when a playlist was read; that playlist is dropped and
                        // currentPlaylist stays unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loader != null && loader.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so a receiver
                            // that calls getCurrentPlaylist gets the new object.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // error, not found etc.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist left behind: STALE when the saved copy
                        // is too old, NOT_FOUND, or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING also counts as loading and saving for isLoading() and isSaving()
                setStatus(PlaylistStatus.EXPANDING);
                // The shared playlist is copied into a local once, so the whole expansion works on
                // one object even if setCurrentPlaylist is called meanwhile.
                Playlist initialPlaylist = currentPlaylist;
                if (initialPlaylist != null) {
                    // Kept so that the cancel and error broadcasts further down can still name the
                    // playlist.
                    String initialPlaylistId = initialPlaylist.id;
                    boolean completedExpanding = false;
                    Playlist expandedPlaylist = null;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // still passes this test, because "".equals(null) is false; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion began is reported here. The expansion
                    // is skipped, and the status check further down stops a second report.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                    } else if (initialPlaylist != null) {
                        // get the PlaylistExpander to do the parsing
                        final Resources resources = getResources();
                        if (resources != null) {

                            expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);

                            if (expander != null) {
                                // read the files, titles, descriptions and track types into the parallel arrays
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the id and name only, so the remaining
                                // metadata is copied across so that the expanded playlist keeps
                                // it.
                                expander.creator = initialPlaylist.creator;
                                expander.info = initialPlaylist.info;
                                expander.annotation = initialPlaylist.annotation;
                                expander.image = initialPlaylist.image;
                                // The four arrays are parallel, one entry per track. Expansion
                                // counts as complete only when build() returns a playlist.
                                expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                                completedExpanding = expandedPlaylist != null;
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancel was already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    } else if (completedExpanding) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before currentPlaylist
                        // is replaced and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // update to reflect new object
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // This runs after the EXPANDED broadcast. The status then moves on to
                        // SAVING and ends as SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding) {
                            // save the expanded playlist
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    }
                } else {
                    // Nothing has been loaded yet, so there is nothing to expand; no filename or
                    // id is available to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Placeholder.  Currently dealt with in onStartCommand calling stopSelf()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // switch off any loader or expander:
                if (loader != null) {
                    // The loader is stopped by setting its state directly, whereas the expander is
                    // stopped through cancel().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // A cancel intent is still passed to super and so reaches onHandleIntent, where its branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Loads the locally saved playlist.
     * @param playlistFilename file the playlist was saved to
     * @param maxAgeMillisecs maximum age of the saved copy; 0 or less accepts any age
     * @return the loaded playlist, or null if it is stale, missing or could not be read
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist thatPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the file is read, so reading time does not count toward
                // the saved copy's age.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With a max age of 86,400,000 ms and a copy saved 25 hours ago, the age is
                    // 90,000,000 ms, so the copy is STALE and null is returned. A timestamp in the
                    // future gives a negative age, which is also STALE. With a max age of 0 or
                    // less, any age is accepted.
                    long age_in_millisecs = nowMillisecs - loader.timestamp;
                    if (maxAgeMillisecs > 0 &&
                            (age_in_millisecs < 0 || age_in_millisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        thatPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(thatPlaylist);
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
        return thatPlaylist;
    }

    /** Broadcast unsuccessful attempt to load, save or expand playlist
     * @param filename the playlist file, if any
     * @param playlistId the playlist's id, if any */

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all fall through to
     * ERROR_SAVING and an error broadcast. Only a completed save returns early after the SAVED
     * broadcast.
     */
    private void savePlaylist(Playlist thatPlaylist, String filename) {
        if (thatPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The writer is stored in the shared loader field so that onDestroy, seeing status
            // SAVING, leaves it running.
            loader = new Playlist.PlaylistLoader(thatPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // followed by the broadcast
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
