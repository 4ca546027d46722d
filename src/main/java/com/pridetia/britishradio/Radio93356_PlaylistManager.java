/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * picking the job from the intent's action, and reports each outcome as a local broadcast. Each
 * job moves a PlaylistStatus through updateStatus, which keeps it in a field and in shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read it without the
 * service. The loaded or expanded playlist is kept in the static currentPlaylist. EXPAND uses it
 * as its source and SAVE writes it out, so both need an earlier successful LOAD or a
 * setCurrentPlaylist call. A CANCEL intent is handled in onStartCommand on the main thread, where
 * it flags the running loader or expander; onHandleIntent checks those flags after each job.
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

/**
 * An {@link IntentService} subclass for handling asynchronous load, loadExpand
 * and saving requests in a service on a separate handler thread.
 */
public class Radio93356_PlaylistManager extends IntentService {

    /**
     * These hold the job now running so that onStartCommand and onDestroy, which run on the main
     * thread, can cancel it; volatile makes those writes visible to the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This is the last status written by updateStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy its name, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent in onStartCommand sets this, and nothing in this class clears it, so it
     * stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * It is static, so it outlives each service instance and is shared with getCurrentPlaylist,
     * setCurrentPlaylist and the EXPAND and SAVE actions.
     */
    private static Playlist currentPlaylist;

	public Radio93356_PlaylistManager() {
		super("Radio93356_PlaylistManager");
	}

    /**
     * Returns an Intent that can be used to execute a loadPlaylist() from a file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action matches the LOAD branch of onHandleIntent, and the class argument makes the
        // intent explicit for this service.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93356.PlaylistManager.action.LOAD", null, context,
                Radio93356_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        // No default maxAge
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale data or I/O error; every path except cancel of the
     * read records a status first.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The loader is stored in the field before loading, so a CANCEL that arrives mid-read can
        // flag it.
        loader = new Playlist.PlaylistLoader();
        
        if (loader == null) {
            return null;
        }

        Playlist pl = null;        
        PlaylistStatus failStatus;

        try {
            // The time is taken before the read, so age is measured from when loading began.
            long currentMillis = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled read returns without recording a status; onHandleIntent then sees
            // loader.isCancelled() and records CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            long age = currentMillis - loader.timestamp;

            // Does maxage of loaded playlist fall within maxAgeMillis (if any specified)?
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                updateStatus(PlaylistStatus.STALE);
                return null;
            }
            
            pl = loader.createPlaylist(this);
            
            updateStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(pl);
            return pl;
        } catch (FileNotFoundException e) {
            failStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            failStatus = PlaylistStatus.ERROR_LOADING;
        }
        updateStatus(failStatus);
        return pl;
    }

    /**
     * Returns the status persisted by updateStatus, or UNKNOWN if none is stored. Enum.valueOf
     * throws if the stored string names no constant, but updateStatus only stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.pridetia.britishradio.Radio93356.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * This prefix is shared by the action and broadcast names below, but not by the extra keys,
     * which lack the Radio93356 segment.
     */
    public static String getActionPrefix() {
        return "com.pridetia.britishradio.Radio93356.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it. On success it records SAVED and
     * broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or
     * an IOException records ERROR_SAVING and broadcasts ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.pridetia.britishradio.Radio93356.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call from another component sees the new
     * value as soon as this returns.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.pridetia.britishradio.Radio93356.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS carries the current status field, so every caller records the failure status first.
     * FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String currentPlaylistId){
        Intent intent = new Intent();
        intent.setAction("com.pridetia.britishradio.Radio93356.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) { 
            intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (currentPlaylistId != null) {
            intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so all three checks return true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // It is created here because every broadcast path in onHandleIntent and savePlaylist uses
        // it, and onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for saving is left alone, so a save in progress is not marked cancelled.
        // Any other running or pending loader, and any running or pending expander, is cancelled
        // as the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
	 * This method does work in a worker thread. Intents are queued on a work queue, and
	 * onHandleIntent(Intent) is invoked on this worker thread to do the work. After all the
	 * incoming Intents have been handled, the service stops itself.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93356.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                // The one-day default applies only to intents that lack this extra;
                // createLoadIntent always sets it to 0.
                long maxage = intent.getLongExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L /* One day */);
                // A null or empty filename fails before any read; when it is null, the ERROR
                // broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxage);
                // Cancellation is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING through ERROR rather than through PLAYLIST_NOT_LOADED.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {  
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pridetia.britishradio.Radio93356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status loadPlaylist recorded, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        // Only broadcast it if it exists...
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pridetia.britishradio.Radio93356.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before broadcasting, so receivers that
                        // call getCurrentPlaylist see the new one.
                        Radio93356_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                return;
            }
            if ("com.pridetia.britishradio.Radio93356.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND works on the static current playlist, so a LOAD or setCurrentPlaylist
                // must come first; without one it reports ERROR_EXPANDING.
                Playlist originalPlaylist = Radio93356_PlaylistManager.currentPlaylist;
                if (originalPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalPlaylistId = originalPlaylist.id;
                // All four string-array ids must be supplied. An absent extra becomes 0, which
                // names no resource, and getStringArray then throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descsResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId =intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                String[] filenames, titles, descs, trackTypes;
                // A null filename passes this check, so when SAVE_AFTER_EXPANDING is true,
                // savePlaylist is still called and records ERROR_SAVING.
                boolean save = !"".equals(filename)
                        && intent.getBooleanExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    playlist = null;
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else {
                    if (originalPlaylist == null) {
                        playlist = null;
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            playlist = null;
                        } else {
                            // The expanded playlist keeps the original id and name, plus the
                            // creator, info, annotation and image copied below.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander == null) {
                                playlist = null;
                            } else {
                                filenames = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descs = res.getStringArray(descsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                expander.creator = originalPlaylist.creator;
                                expander.info = originalPlaylist.info;
                                expander.annotation = originalPlaylist.annotation;
                                expander.image = originalPlaylist.image;
                                playlist = expander.expand(filenames, titles, descs, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel can arrive from onStartCommand while expand runs, so the expander is
                // checked before the result is used.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told and currentPlaylist is replaced before
                    // PLAYLIST_EXPANDED is sent. The optional save runs afterwards, so its SAVED
                    // or ERROR broadcast follows.
                    AudioService.onPlaylistExpanded(playlist);                    
                    if (playlist != null) {
                        // Only broadcast it if it exists...
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pridetia.britishradio.Radio93356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio93356_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                }
                return;
            }
            if ("com.pridetia.britishradio.Radio93356.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and then records SAVED or ERROR_SAVING; a null
                // currentPlaylist counts as an error.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                savePlaylist(Radio93356_PlaylistManager.currentPlaylist, filename);
                return;
            }
            if ("com.pridetia.britishradio.Radio93356.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand().
                return;
            }
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches the job
        // already running on the worker thread. The intent still goes to super, so it is queued
        // and later ignored by onHandleIntent.
        if (intent != null
                && "com.pridetia.britishradio.Radio93356.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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

}
