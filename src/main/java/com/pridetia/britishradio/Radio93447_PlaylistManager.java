/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus both in
 * a field and in shared preferences, so the static readers can check it from any component. The
 * most recent playlist lives in a static field: a successful load or expansion sets it, and EXPAND
 * and SAVE both work on it, so a playlist must be loaded or set before either. CANCEL is handled
 * in onStartCommand, on the main thread, so it can flag the running loader or expander while
 * onHandleIntent is still busy.
 */
package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio93447_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; only a successful load, a successful expansion
     * or setLastPlaylist replaces it.
     */
    private static Playlist lastPlaylist;

    /**
     * Written by the worker thread and read from the main thread in onDestroy, hence volatile;
     * broadcastError sends its name as the reason for an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true only from onStartCommand on the main thread and read by the worker thread;
     * nothing here sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Holds whichever loader ran last, whether loading or saving, so cancellation can reach it
     * from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    private LocalBroadcastManager broadcastManager;


    public Radio93447_PlaylistManager() {
        super("Radio93447_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every result broadcast goes through this manager, so onHandleIntent depends on onCreate
        // having run first, which the service lifecycle provides.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save loader and is left to finish; in every
        // other status a running or pending load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
		    if (loader != null && (loader.isRunning() || loader.isPending())) {
			    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /*
     * Creates an intent for loading.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // A maximum age of 0 makes loadPlaylist skip the age check, unlike the one-day default
        // used when the extra is missing.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93447.PlaylistManager.action.LOAD", null, ctx, Radio93447_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 = infinite age
        return intent;
    }

    /*
     * Returns true if the stored status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the stored status rather than the field, so it works when the service is not
        // running and may still report what an earlier run left.
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /*
     * Returns true if the stored status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /*
     * Returns true if the stored status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /*
     * Returns the preference status if there is one, otherwise PlaylistStatus.UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same file and STATUS key that setStatus writes; valueOf expects one of the
        // enum's names, which is all setStatus ever stores.
        android.content.SharedPreferences prefs = ctx.getSharedPreferences("com.pridetia.britishradio.Radio93447.PlaylistManager", ctx.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /*
     * Returns the prefix of the playlist manager's action names.
     */
    public static String getActionPrefix() {
        // Action and broadcast names share this prefix, e.g. the LOAD action is this prefix plus
        // "action.LOAD"; extra names use a different prefix.
        return "com.pridetia.britishradio.Radio93447.PlaylistManager.";
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        String playlistId;
        long maxAgeMillis;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        boolean saveAfterExpanding;
        Playlist currentPlaylist;
        Playlist newPlaylist = null;
        String[] filePaths;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;
        Resources resources;
        Intent intentToTransmit;
        String action;

        if (intent == null) {
            return;
        }

        action = intent.getAction();

        if ("com.pridetia.britishradio.Radio93447.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename is checked, so for a bad request
            // isLoadingOrExpanding returns true until ERROR_LOADING replaces it.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
            // The default of 86400000 ms equals 24 h × 3600 s × 1000 ms, so a load intent without
            // this extra accepts files up to one day old.
            maxAgeMillis = intent.getLongExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                newPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading ends and overrides the result, so a
                // playlist loaded just before a cancel is dropped and lastPlaylist stays as it
                // was.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist == null) {
                    intentToTransmit = new Intent();
                    intentToTransmit.setAction("com.pridetia.britishradio.Radio93447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intentToTransmit.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    intentToTransmit.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
                    intentToTransmit.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intentToTransmit);
                } else {
                    if (newPlaylist != null) {
                        intentToTransmit = new Intent();
                        intentToTransmit.setAction("com.pridetia.britishradio.Radio93447.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intentToTransmit.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist changes only on success, so a failed load leaves the
                        // previous playlist available to EXPAND and SAVE.
                        lastPlaylist = newPlaylist;
                        intentToTransmit.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                        intentToTransmit.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(intentToTransmit);
                    }
                }
            }
        } else if ("com.pridetia.britishradio.Radio93447.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the last loaded or expanded playlist, not from anything
            // the intent carries.
            currentPlaylist = lastPlaylist;
            if (currentPlaylist != null) {
                playlistId = currentPlaylist.id;
                // A missing resource id falls back to 0, which is not a valid resource id, so
                // callers must pass all four ids for getStringArray to succeed.
                filesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                // An empty filename disables saving, but a null filename passes this test;
                // savePlaylist then rejects it and reports ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if (currentPlaylist != null) {
                    resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so that onStartCommand can cancel
                        // it while expand runs.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            filePaths = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander takes over the settings of the playlist being expanded
                            expander.trackType = currentPlaylist.trackType;
                            expander.readerType = currentPlaylist.readerType;
                            expander.orderTracks = currentPlaylist.orderTracks;
                            expander.timeshifted = currentPlaylist.timeshifted;
                            newPlaylist = expander.expand(filePaths, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Status can be CANCELLED_EXPANDING here only if it was set above, because it was
                // reset to EXPANDING at the start of this branch.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // The cancel was already reported above.
                } else if (expander != null && expander.isCancelled()) {
                    // A cancel that arrived during expand discards whatever expand built.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the new playlist before the broadcast goes
                        // out.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            intentToTransmit = new Intent();
                            intentToTransmit.setAction("com.pridetia.britishradio.Radio93447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentToTransmit.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = newPlaylist;
                            intentToTransmit.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(intentToTransmit);
                        }

                        // Saving runs after the expanded broadcast on the same thread, so the
                        // stored status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.pridetia.britishradio.Radio93447.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no last playlist or an empty filename, savePlaylist turns this SAVING status
            // into ERROR_SAVING and broadcasts the error.
            savePlaylist(lastPlaylist, intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME"));
        } else if ("com.pridetia.britishradio.Radio93447.PlaylistManager.action.CANCEL".equals(action)) {
            // This is already done from onStartCommand
        }
    }

    /*
     * Cancellation is handled here so that it takes effect while onHandleIntent is still busy
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the current job.
        if (intent != null && "com.pridetia.britishradio.Radio93447.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // Passing the intent on queues it, including CANCEL, for onHandleIntent, where the CANCEL
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);

    }

    /*
     * Loads the playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long currentTimeMillis;
        long lastModified;
        long age;
        Playlist newPlaylist = null;

        // A new loader for each call, kept in the field so a cancel can mark it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the load started.
                currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled without failing leaves status at LOADING and returns
                // null; the caller's cancel check then sets CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    lastModified = loader.timestamp;
                    // With the default one-day limit, a file written 2 h earlier gives age 7200000
                    // ≤ 86400000 and is FRESH, while one written 25 h earlier gives 90000000 and
                    // is STALE. A negative age, meaning a timestamp in the future, is also STALE.
                    age = currentTimeMillis - lastModified;
                    // Zero or a negative maximum means any age is accepted.
                    if (maxAgeMillis > 0L) {
                        if (age < 0L || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            newPlaylist = loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(newPlaylist);
                        }
                    } else {
                        newPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return newPlaylist;
    }

    /*
     * Sets the status and saves it to preferences
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first; commit() then writes synchronously, so readStatus sees the
        // new value as soon as this returns.
        status = newStatus;
        android.content.SharedPreferences prefs = getSharedPreferences("com.pridetia.britishradio.Radio93447.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The reason sent is the current status, so callers set the error status before calling; the
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String lastFilename, String playlistId) {
        Intent intentToTransmit = new Intent();
        intentToTransmit.setAction("com.pridetia.britishradio.Radio93447.PlaylistManager.broadcast.ERROR");
        intentToTransmit.addCategory(Intent.CATEGORY_DEFAULT);
        intentToTransmit.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
        if (lastFilename != null) {
            intentToTransmit.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", lastFilename);
        }
        if (playlistId != null) {
            intentToTransmit.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intentToTransmit);
    }

    /*
     * Saves the playlist to a file
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips the write and falls through to the
        // error report at the end.
        if (playlistToSave != null && filename != null && !("".equals(filename))) {

            setStatus(PlaylistStatus.SAVING);

            // Save the playlist
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus((saved ? PlaylistStatus.SAVED : PlaylistStatus.ERROR_SAVING));
                    if (saved) {
                        Intent intentToTransmit = new Intent();
                        intentToTransmit.setAction("com.pridetia.britishradio.Radio93447.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        intentToTransmit.addCategory(Intent.CATEGORY_DEFAULT);
                        intentToTransmit.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intentToTransmit);
                    }
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }

        // Covers both rejected input and a failed write with one error status and one error
        // broadcast.
        if (saved == false) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
