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

/**
 * Background worker that loads, expands and saves playlists one intent at a time; its progress is
 * mirrored into shared preferences so other components can query it without binding.
 */
public class Radio93275_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service; the EXPAND and SAVE actions work on whatever
     * playlist was last stored here.
     */
    private static Playlist loadedPlaylist = null;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Written from onStartCommand on the main thread and read on the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio93275_PlaylistManager() {
        super("Radio93275_PlaylistManager");
    }

    static Intent createLoadIntent(Context paramContext,
            String paramString) {
        Intent localIntent = new Intent("com.pridetia.britishradio.Radio93275.PlaylistManager.action.LOAD",null,paramContext,Radio93275_PlaylistManager.class);
        localIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",paramString);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so this intent always
        // accepts the saved file however old it is.
        localIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);
        return localIntent;
    }

 /**
  * Returns null when the loader is cancelled or fails, when the file is stale, missing or
  * unreadable; in each of those cases except cancellation the status records which.
  */
 private Playlist loadPlaylist(String filename, long paramLong)
  {
    Playlist localObject2;
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (this.loader.isCancelled() || this.loader.hasFailed()) {
          if (this.loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }

        long l2 = this.loader.timestamp;
        // Age of the saved file, e.g. now 1,000,000 and timestamp 400,000 gives 600,000 ms; a
        // negative age means the timestamp lies in the future.
        long l3 = l1 - l2;
        // A positive maximum age rejects playlists saved too long ago (or in the future)
        if ((paramLong > 0L) && ((l3 < 0L) || (l3 > paramLong))) {
          setStatus(PlaylistStatus.STALE);
        } else {
          localObject2 = this.loader.createPlaylist(this);


          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before the caller publishes the playlist and sends its broadcast.
          AudioService.onPlaylistLoaded(localObject2);
            playlist = localObject2;
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet; a stored name that does not match a
     * PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences = contextWrapper.getSharedPreferences("com.pridetia.britishradio.Radio93275.PlaylistManager",Context.MODE_PRIVATE);
        if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
            localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS",localPlaylistStatus.name()));
        }
        return localPlaylistStatus;
    }

    public static String getActionPrefix() {
        return "com.pridetia.britishradio.Radio93275.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

/**
 * A null playlist or a null or empty filename skips writing and goes straight to the ERROR_SAVING
 * path.
 */
private void savePlaylist(Playlist paramPlaylist, String filename)
  {
    if ((paramPlaylist != null) && ((filename != null) && (!"".equals(filename))))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.pridetia.britishradio.Radio93275.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        // The success path returns here so the error status and broadcast below only run on
        // invalid input or an IOException.
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

    /**
     * commit() writes synchronously, so a caller of getStatus on another component sees the new
     * value as soon as this returns.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus) {
        this.status = paramPlaylistStatus;
        SharedPreferences localSharedPreferences = getSharedPreferences("com.pridetia.britishradio.Radio93275.PlaylistManager",Context.MODE_PRIVATE);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("STATUS",paramPlaylistStatus.name());
                localEditor.commit();
            }
        }
    }

    private void broadcastError(String paramString1, String paramString2) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.pridetia.britishradio.Radio93275.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // Uses the status already set by the caller, so setStatus must come before broadcastError.
        localIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS",this.status.name());
        if (paramString1 != null) {
            localIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",paramString1);
        }
        if (paramString2 != null) {
            localIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID",paramString2);
        }
        this.broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper paramContextWrapper) {
        boolean expanding;
        if (getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING) {
            expanding = true;
        } else {
            expanding = false;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus localPlaylistStatus = getStatus(contextWrapper);
        boolean loadingOrExpanding;
        if ((localPlaylistStatus != PlaylistStatus.LOADING) && (localPlaylistStatus != PlaylistStatus.EXPANDING))
            loadingOrExpanding = false;
        else
            loadingOrExpanding = true;
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
        boolean savingOrExpanding;
        if ((localPlaylistStatus != PlaylistStatus.SAVING) && (localPlaylistStatus != PlaylistStatus.EXPANDING))
            savingOrExpanding = false;
        else
            savingOrExpanding = true;
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file is not cut short; only reads or writes
        // of other kinds are marked cancelled.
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

    @Override
    protected void onHandleIntent(Intent paramIntent) {
        if (paramIntent != null) {
            String action = paramIntent.getAction();
            if ("com.pridetia.britishradio.Radio93275.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String extraParamFilename = paramIntent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age defaults to one day; createLoadIntent always
                // supplies 0.
                long extraParamMaxAgeMillisecs = paramIntent.getLongExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
                if ((extraParamFilename != null) && (!"".equals(extraParamFilename))) {
                    Playlist playlist = loadPlaylist(extraParamFilename,extraParamMaxAgeMillisecs);
                    // Cancellation is checked after loading, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read.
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
                            // The static playlist is replaced only on success, so a failed load
                            // keeps the previous one.
                            loadedPlaylist = playlist;
                            intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", extraParamFilename);
                            intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(intent);
                        }
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.pridetia.britishradio.Radio93275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing loaded.
                    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS",this.status.name());
                    intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",extraParamFilename);
                    this.broadcastManager.sendBroadcast(intent);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(extraParamFilename,null);
                return;
            }
            if ("com.pridetia.britishradio.Radio93275.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist1 = loadedPlaylist;
                if (loadedPlaylist1 != null) {
                    Playlist localPlaylist1 = null;
                    // Kept so the cancel and error broadcasts below still carry an id even when
                    // expansion produces nothing.
                    String playlistId = loadedPlaylist1.id;
                    int saveAfterExpanding = 0;
                    // A resource id of 0 is passed to getStringArray unchanged when an extra is
                    // missing.
                    int extraParamFilesResId = paramIntent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int extraParamTitlesResId = paramIntent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int extraParamDescriptionsResId = paramIntent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int extraParamTrackTypesResId = paramIntent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String extraParamFilename = paramIntent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs both the flag and a non-empty filename; a null
                    // filename still enables it and is rejected later by savePlaylist.
                    if (("".equals(extraParamFilename)) || (!paramIntent.getBooleanExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                        saveAfterExpanding = 0;
                    else
                        saveAfterExpanding = 1;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist1.id);
                        return;
                    } else if (loadedPlaylist1 != null) {
                        Resources localResources = getResources();
                        if (localResources != null) {
                            this.expander = new Playlist.PlaylistExpander(loadedPlaylist1.id, loadedPlaylist1.name);
                            if (this.expander != null) {
                                String[] files = localResources.getStringArray(extraParamFilesResId);
                                String[] titles = localResources.getStringArray(extraParamTitlesResId);
                                String[] descriptions = localResources.getStringArray(extraParamDescriptionsResId);
                                String[] trackTypes = localResources.getStringArray(extraParamTrackTypesResId);
                                this.expander.description = loadedPlaylist1.description;
                                this.expander.source = loadedPlaylist1.source;
                                this.expander.category = loadedPlaylist1.category;
                                this.expander.imageUrl = loadedPlaylist1.imageUrl;
                                localPlaylist1 = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (localPlaylist1 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded result.
                        AudioService.onPlaylistExpanded(localPlaylist1);
                        if (localPlaylist1 != null) {
                            Intent localIntent4 = new Intent();
                            localIntent4.setAction("com.pridetia.britishradio.Radio93275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent4.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the static one before the broadcast
                            // is sent, so receivers reading getLoadedPlaylist see the new version.
                            loadedPlaylist = localPlaylist1;
                            localIntent4.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
                            this.broadcastManager.sendBroadcast(localIntent4);
                        }
                        if (saveAfterExpanding != 0) {
                            savePlaylist(localPlaylist1, extraParamFilename);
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
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, paramIntent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        // CANCEL is handled here on the main thread because onHandleIntent runs queued intents one
        // by one and would not reach it until the current work ends.
        if ((paramIntent != null) && ("com.pridetia.britishradio.Radio93275.PlaylistManager.action.CANCEL".equals(paramIntent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service also runs onDestroy, which cancels the loader and expander
            // again unless a save is in progress.
            stopSelf();
        }
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}
