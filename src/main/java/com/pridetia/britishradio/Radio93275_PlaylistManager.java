/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. The current phase is kept as a
 * PlaylistStatus in a field and in private shared preferences, so the static helpers can query it.
 * A load reads a named file through Playlist.PlaylistLoader, rejects it when stale, and stores the
 * result in the static loadedPlaylist. An expand builds a new playlist from that one plus four
 * string-array resources, and a save writes loadedPlaylist to a file, so both depend on an earlier
 * successful load or setLoadedPlaylist in the same process. A CANCEL intent is intercepted in
 * onStartCommand on the main thread, where it flags the running loader or expander and stops the
 * service.
 */
package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio93275_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any single service instance; it is the playlist that EXPAND and SAVE
     * act on, and it stays null until a load or expand succeeds or setLoadedPlaylist is called.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; setStatus mirrors every change into shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in a field so a CANCEL request or onDestroy can set its state to CANCELLED from the
     * main thread while a load or save runs.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared here, so it lasts for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every result of this service is sent through it, so broadcasts stay
     * inside the app.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio93275_PlaylistManager() {
        super("Radio93275_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for startService. The maximum age of 0 turns off the staleness check in
     * loadPlaylist, so this load accepts a file of any age. A LOAD intent without that extra falls
     * back to one day instead.
     */
    static Intent createLoadIntent(Context context,
            String filename) {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93275.PlaylistManager.action.LOAD",null,context,Radio93275_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",filename);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);
        return intent;
    }

 /**
  * Returns null when the loader is cancelled or fails, when the file is stale, missing or
  * unreadable; in each of those cases except cancellation the status records which.
  */
 private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist createdPlaylist;
    Playlist playlist = null;
    // A fresh loader per call replaces the previous one, so a cancel request reaches the current
    // job.
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        // The age is measured from the moment loading began, not from when reading finished.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        // On cancellation no status is set here and LOADING stays in place; onHandleIntent then
        // sees the cancelled loader and records CANCELLED_LOADING.
        if (this.loader.isCancelled() || this.loader.hasFailed()) {
          if (this.loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }

        long timestamp = this.loader.timestamp;
        // Example: with maxAgeMillis of one day (86,400,000) and a file saved 25 hours earlier,
        // age is 90,000,000, which exceeds the limit, so the result is STALE and null. With
        // maxAgeMillis of 0 the test is skipped and any age passes.
        long age = now - timestamp;
        // A positive maximum age rejects playlists saved too long ago (or in the future)
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
          setStatus(PlaylistStatus.STALE);
        } else {
          createdPlaylist = this.loader.createPlaylist(this);


          setStatus(PlaylistStatus.FRESH);
          // AudioService gets the playlist here, before onHandleIntent stores it in loadedPlaylist
          // and sends PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(createdPlaylist);
            playlist = createdPlaylist;
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is an IOException, so it must be caught first to report NOT_FOUND
        // rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

    /**
     * Reads the persisted status rather than the field, so callers can query it with just a
     * ContextWrapper; UNKNOWN is returned when nothing has been stored yet. The stored value is
     * always an enum name() written by setStatus, which valueOf parses back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.pridetia.britishradio.Radio93275.PlaylistManager",Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",status.name()));
        }
        return status;
    }

    /**
     * All action and broadcast strings in this class start with this prefix; the extra keys use a
     * different prefix without Radio93275.
     */
    public static String getActionPrefix() {
        return "com.pridetia.britishradio.Radio93275.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

/**
 * Needs a non-null playlist and a non-empty filename. On success it sends PLAYLIST_SAVED and
 * returns early; a bad argument or an IOException falls through to ERROR_SAVING and an ERROR
 * broadcast carrying the filename when it is non-null.
 */
private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && ((filename != null) && (!"".equals(filename))))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader wraps the playlist to write and is kept in the field like a load's loader, but
      // onDestroy does not cancel it while the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.pridetia.britishradio.Radio93275.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

    /**
     * commit() writes synchronously on the worker thread, so the static status queries see the new
     * value before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.pridetia.britishradio.Radio93275.PlaylistManager",Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS",newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name so receivers can tell which failure or
     * cancellation happened. The filename and playlist-id extras are added only when non-null, so
     * callers pass null for whichever does not apply.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.pridetia.britishradio.Radio93275.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        // Reads the field, so callers must call setStatus before broadcastError.
        errorIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS",this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID",playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Read from preferences, so the answer reflects the last recorded phase even when no job is
     * running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding;
        if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            expanding = true;
        } else {
            expanding = false;
        }
        return expanding;
    }

    /**
     * True only for LOADING or EXPANDING; every other status, including UNKNOWN, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        boolean loadingOrExpanding;
        if ((status != PlaylistStatus.LOADING) && (status != PlaylistStatus.EXPANDING))
            loadingOrExpanding = false;
        else
            loadingOrExpanding = true;
        return loadingOrExpanding;
    }

    /**
     * True only for SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        boolean savingOrExpanding;
        if ((status != PlaylistStatus.SAVING) && (status != PlaylistStatus.EXPANDING))
            savingOrExpanding = false;
        else
            savingOrExpanding = true;
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any onHandleIntent call, since every job ends by broadcasting through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone; otherwise a loader that is still
        // loading or saving is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if ((this.loader.isLoading()) || (this.loader.isSaving())) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if ((this.expander.isRunning()) || (this.expander.isRunning()))
                this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread and dispatches on the action; a null intent or an unmatched action
     * does nothing. CANCEL intents also arrive here but match none of the branches.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            String action = workIntent.getAction();
            if ("com.pridetia.britishradio.Radio93275.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String extraParamFilename = workIntent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent.
                long extraParamMaxAgeMillisecs = workIntent.getLongExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
                if ((extraParamFilename != null) && (!"".equals(extraParamFilename))) {
                    Playlist playlist = loadPlaylist(extraParamFilename,extraParamMaxAgeMillisecs);
                    // Checked after loadPlaylist returns because a CANCEL can arrive while it
                    // runs. It overrides whatever status the load set, even FRESH, and then the
                    // playlist is neither stored nor broadcast, although AudioService has already
                    // received it.
                    if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(extraParamFilename,null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent intent = new Intent();
                            intent.setAction("com.pridetia.britishradio.Radio93275.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent.addCategory("android.intent.category.DEFAULT");
                            loadedPlaylist = playlist;
                            intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", extraParamFilename);
                            intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(intent);
                        }
                        return;
                    }
                    // A null result without cancellation means loadPlaylist already set STALE,
                    // NOT_FOUND or ERROR_LOADING, and that status is sent so receivers can tell
                    // which.
                    Intent intent = new Intent();
                    intent.setAction("com.pridetia.britishradio.Radio93275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS",this.status.name());
                    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",extraParamFilename);
                    this.broadcastManager.sendBroadcast(intent);
                    return;
                }
                // Reached when the filename extra is missing or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(extraParamFilename,null);
                return;
            }
            if ("com.pridetia.britishradio.Radio93275.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist from an earlier load; when there is none, the job ends with
                // ERROR_EXPANDING and an ERROR broadcast carrying neither filename nor id.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    int saveAfterExpanding = 0;
                    // Each extra names a string-array resource and defaults to 0 when absent; the
                    // four arrays are passed to expand in this order.
                    int extraParamFilesResId = workIntent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int extraParamTitlesResId = workIntent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int extraParamDescriptionsResId = workIntent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int extraParamTrackTypesResId = workIntent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String extraParamFilename = workIntent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                    // Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not empty; a null filename passes this test and then ends in ERROR_SAVING
                    // inside savePlaylist.
                    if (("".equals(extraParamFilename)) || (!workIntent.getBooleanExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                        saveAfterExpanding = 0;
                    else
                        saveAfterExpanding = 1;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the id and name, then description, source,
                            // category and imageUrl from the loaded playlist, so the expanded
                            // playlist keeps that metadata.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(extraParamFilesResId);
                                String[] titles = resources.getStringArray(extraParamTitlesResId);
                                String[] descriptions = resources.getStringArray(extraParamDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(extraParamTrackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.source = playlist.source;
                                this.expander.category = playlist.category;
                                this.expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns; cancellation wins even over a successfully
                    // built playlist.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded result.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.pridetia.britishradio.Radio93275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // Replaces the loaded playlist, so a later EXPAND or SAVE works on the
                            // expanded one.
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding != 0) {
                            // savePlaylist then moves the status on from EXPANDED to SAVING and
                            // then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, extraParamFilename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ("com.pridetia.britishradio.Radio93275.PlaylistManager.action.SAVE".equals(action)) {
                // With no loaded playlist or no filename, savePlaylist records ERROR_SAVING and
                // broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, workIntent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so CANCEL can
     * reach a job already running instead of waiting behind it. The CANCEL intent is still passed
     * to super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.pridetia.britishradio.Radio93275.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
