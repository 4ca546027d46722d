/*
 * Runs playlist load, expand and save requests as a background intent service, one request at a
 * time on its worker thread, and reports each outcome through local broadcasts. Each step records
 * a PlaylistStatus both in a field and in private shared preferences, so other components can read
 * progress through the static getStatus helpers without holding the service. The current playlist
 * sits in a static field: LOAD and EXPAND replace it, SAVE writes it out, and EXPAND needs one
 * already stored there. A CANCEL intent is caught in onStartCommand on the main thread, which
 * flags the running loader or expander before the queued work checks it.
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

public class Radio93430_PlaylistManager extends IntentService {
    
    /**
     * Static, so it outlives a single service instance within the process; EXPAND reads it through
     * getLoadedPlaylist and SAVE reads it directly.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread; broadcastError and the not-loaded broadcast
     * copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Obtained in onCreate; every broadcast here goes through it, so the messages stay inside this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this same
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the most recent loader, used for both loading and saving, so that a cancel or
     * onDestroy on the main thread can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
   
    /**
     * Kept in a field for the same reason as the loader: so a cancel from the main thread can
     * reach an expansion in progress.
     */
    private volatile Playlist.PlaylistExpander expander;

    
    public Radio93430_PlaylistManager() {
        super("Radio93430_PlaylistManager");
    }

    /**
     * Sets a max age of zero, which turns off the age check in loadPlaylist, so an old saved
     * playlist is still accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio93430_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

        
    /**
     * Returns the built playlist, or null when the load was cancelled, failed, found no file or
     * was too old; in every null case but cancellation the status records why, and onHandleIntent
     * copies it into its broadcast. On success it marks the status FRESH and hands the playlist to
     * AudioService before returning.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            final long startMillisec = System.currentTimeMillis();
            try {
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // A cancelled load leaves the status at LOADING; onHandleIntent sees the
                    // cancel flag and sets CANCELLED_LOADING itself.
                    return playlist; 
                }
                // If max age was set, don't load the playlist if
                // its age is less than zero or greater than max age.
                final long ageMillisecs = startMillisec - loader.timestamp;
                // Example: with the one-day default of 86400000 ms, a file stamped 90000000 ms
                // before the start is too old, so the status becomes STALE and null is returned.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } 
                else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } 
            catch (final FileNotFoundException exc) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch (final IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

   
    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when nothing has been stored yet;
     * setStatus stores status.name(), which valueOf turns back into the constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.pridetia.britishradio.Radio93430.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
           status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    
    /**
     * Every action and broadcast name is built from this prefix, for example the prefix plus
     * action.LOAD, so senders and receivers must use it too.
     */
    public static String getActionPrefix() {
        return "com.pridetia.britishradio.Radio93430.PlaylistManager.";
    }

      static void setLoadedPlaylist(final Playlist playlist) {
        Radio93430_PlaylistManager.loadedPlaylist = playlist;
    }
      
    /**
     * On success it broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast carrying
     * the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist.PlaylistLoader pl = new Playlist.PlaylistLoader(playlist);
            // Stored in the shared loader field so that a CANCEL arriving during the write can
            // reach it.
            loader = pl;
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error status and the error broadcast that follow the
                // block.
                return;
            } 
            catch (IOException exc) {
                exc.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
  
    /**
     * Commits synchronously, so a getStatus call from another component right after this returns
     * sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.pridetia.britishradio.Radio93430.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }
    
  
    /**
     * The STATUS extra comes from the current status field, so callers set the failure status
     * first; filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        }  
        if (playlistId != null) {
            broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    

    /**
     * These helpers read the persisted status, so they work from any component holding a context,
     * even while the service is not running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
        
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    

    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen before any intent is handled, because every broadcast path uses this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    
    @Override
    public void onDestroy() {
        // A running save is left to finish, while a pending or running load is marked cancelled
        // when the service is torn down.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {    
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                // 86400000 ms is one day; it applies only when the extra is absent, and
                // createLoadIntent always sets zero instead.
                final long maxAgeMillisecs = intent.getLongExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails at once with an ERROR broadcast and no load
                // attempt.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } 
                else {
                    // Try to load the playlist.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // If the playlist was loaded successfully and not cancelled, broadcast it.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Loading was cancelled - broadcast error.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } 
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers calling getLoadedPlaylist get the new one.
                            setLoadedPlaylist(playlist);
                            broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } 
                    else {
                        // Covers stale, missing and failed loads; the STATUS extra set by
                        // loadPlaylist tells receivers which of these it was.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } 
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Works on the playlist in the static field; if none is stored, the request ends
                // in ERROR_EXPANDING with no ids in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = Radio93430_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Playlist expanded = null;
                    final String playlistId = loadedPlaylist.id;
                    // Each of the four ids names a string array resource, and the arrays are
                    // passed to the expander in the order files, titles, descriptions, types.
                    final int filesResId = intent.getIntExtra(
                            "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra(
                            "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                    // Saving needs the extra set to true and a filename that is not empty; a
                    // missing filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(filename) &&
                            intent.getBooleanExtra(
                                    "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        // Cancelled before expansion started.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } 
                    else if (loadedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the id and name here, and the description,
                            // author, genre and website below, from the loaded playlist.
                            final Playlist.PlaylistExpander ple = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            expander = ple;
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(typesResId);
                                expander.description = loadedPlaylist.description;
                                expander.author = loadedPlaylist.author;
                                expander.genre = loadedPlaylist.genre;
                                expander.website = loadedPlaylist.website;
                                expanded = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Only the early cancel above sets this status, so that case is not reported a
                    // second time.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancel was already reported above.
                    }
                    else if (expander == null || !expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, as do the static
                            // playlist and the broadcast id.
                            AudioService.onPlaylistExpanded(expanded);
                            // Broadcast playlist.
                            if (expanded != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the static playlist before broadcasting, so later SAVE
                                // and EXPAND requests use the expanded version.
                                setLoadedPlaylist(expanded);
                                broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Save playlist
                            if (saveAfterExpanding) {
                                // Runs on the same worker thread, so the save finishes before the
                                // next queued intent is handled.
                                savePlaylist(expanded, filename);
                            }
                        } 
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedPlaylist.id);
                        }
                    } 
                    else { // Cancelled during expansion.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } 
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } 
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; if nothing was loaded, the null playlist
                // yields ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(
                        "com.pridetia.britishradio.PlaylistManager.extra.FILENAME"));
            } 
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Do nothing. This is handled in onStartCommand().
            }
        }
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // Runs on the main thread as soon as the intent arrives, before it waits in the queue,
            // which is why a cancel can reach work in progress; the queued CANCEL intent itself
            // then does nothing in onHandleIntent.
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which repeats the cancel checks on the
                // loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
