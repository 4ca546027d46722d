/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the step from the intent action built on getActionPrefix. Each step records its
 * progress in the volatile status field and mirrors it to a private SharedPreferences entry, so
 * other components can call readStatus, isLoading, isSaving or isExpanding without binding to the
 * service. The last loaded or expanded playlist is kept in a static field that the EXPAND and SAVE
 * actions read as their input. Results go out as local broadcasts carrying filename, playlist id
 * or status extras. A CANCEL action is handled in onStartCommand so it can flag the running loader
 * or expander before the queue reaches it.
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

public class Radio93480_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name in this class is this prefix plus a suffix such as
     * action.LOAD or broadcast.ERROR, so senders and receivers must build names the same way to
     * match.
     */
    public static String getActionPrefix() {
        final String BASENAME = "com.pridetia.britishradio.Radio93480";
        final String PACKAGE_PREFIX = BASENAME + ".PlaylistManager.";
        return PACKAGE_PREFIX;
    }

    public Radio93480_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio93480_PlaylistManager");
    }

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread; it stays UNKNOWN until the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader for the current load or save, replaced by each loadPlaylist and savePlaylist call;
     * onStartCommand and onDestroy set its state to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL action and never reset in this class, so a later LOAD or EXPAND handled by
     * the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;  // message broadcasting to other components

    /**
     * Saved reference to the current playlist, or null if there
     * isn't a current playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Static, so the playlist outlives each service instance; onHandleIntent replaces it after a
     * successful load or expansion.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        // The preferences name and the STATUS key must match the ones setStatus writes.
        SharedPreferences sp = context.getSharedPreferences("com.pridetia.britishradio.Radio93480.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
     * during an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request runs, since every broadcast path in this class sends
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker, so CANCEL is acted on here to reach the running loader or expander at once
            // instead of after the queue drains.
            if( (getActionPrefix() + "action.CANCEL").equals( action ) ) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on to super here, and onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone so its write is not marked cancelled;
        // otherwise a loader that is still loading or saving is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The in-memory status is set first, then commit writes it synchronously, so a readStatus call
     * from another component sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.pridetia.britishradio.Radio93480.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Builds an explicit LOAD intent for this service. MAX_AGE_MILLISECS is 0, so loadPlaylist
     * skips the staleness check; an intent without that extra gets the one-day default read in
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final String BASENAME = "com.pridetia.britishradio.Radio93480";
        final String PACKAGE_PREFIX = BASENAME + ".PlaylistManager.";

        final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";

        Intent intentLoad = new Intent(ACTION_LOAD, null, context, Radio93480_PlaylistManager.class);
        intentLoad.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        intentLoad.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intentLoad;
    }

    /**
     * Reads the file through a new loader kept in playlistFile so a cancel can reach it, and
     * returns the built playlist or null. Every null outcome leaves a status that explains it,
     * except a cancelled load, which onHandleIntent detects on its own.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist retPlaylist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            do {
                try {
                    // Captured before the load, so the file age is measured from the moment the
                    // read began.
                    long now = System.currentTimeMillis();

                    playlistFile.load(this, filename);
                    if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                        if (playlistFile.hasFailed()) {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                        break;
                    }

                    // Example: with the one-day default of 86400000 ms, a file stamped 25 hours
                    // before now gives fileAge 90000000 and is STALE; a timestamp in the future
                    // gives a negative age and is also STALE.
                    long fileAge = now - playlistFile.timestamp;
                    if (maxAgeMillis > 0L) {
                        if (fileAge < 0L || fileAge > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            break;
                        }
                    }

                    retPlaylist = playlistFile.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent updates
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(retPlaylist);
                } catch (FileNotFoundException e) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } while (false);
        }

        return retPlaylist;
    }

    /**
     * Writes the playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast;
     * the success path returns from inside the try, so only failures reach the code after the
     * loop.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";  // for sendBroadcast
        Intent intent;

        do {
            if (playlist == null || filename == null || "".equals(filename)) {
                break;
            }

            setStatus(PlaylistStatus.SAVING);

            // Kept in the shared field so onDestroy can see the loader while it is saving.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast an intent to let users know that the file has been saved.
                intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(CATEGORY_DEFAULT);
                intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } while (false);

        // Did not exit method from success block so error while saving
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends broadcast.ERROR with the current status name so receivers can tell which step failed;
     * filename and playlist id are added only when non-null. Callers must call setStatus first,
     * because the status is read here.
     */
    private void broadcastError(String filename, String playlistId) {
        final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
        final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";  // for sendBroadcast
        Intent intent;
        intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                // Intents without this extra fall back to one day; the 0 set by createLoadIntent
                // turns the age check off.
                final long maxAgeMillis = intent.getLongExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                do {
                    // Try to load a playlist from a file if the filename extra is not empty
                    Playlist playlist = null;
                    // A missing or empty filename is reported as ERROR_LOADING without touching
                    // the disk.
                    if (filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                        break;
                    }

                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if loadPlaylist returned a playlist.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        break;
                    }

                    if (playlist != null) {
                        // Loaded playlist successfully; let any listeners know
                        if (playlist != null) {
                            final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
                            final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";  // for sendBroadcast
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(CATEGORY_DEFAULT);
                            // currentPlaylist is updated before the broadcast so that receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // did not load anything
                        final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
                        final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";  // for sendBroadcast
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(CATEGORY_DEFAULT);
                        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } while (false);
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
                final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";  // for sendBroadcast
                Intent i;

                String parentId = null;
                Playlist parentPlaylist = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                Playlist playlist = null;

                do {    // not actually a loop, but done so that break can be used to exit the logic block
                    int filesResId;
                    int titlesResId;
                    int descriptionsResId;
                    int trackTypesResId;
                    String[] files;

                    // Expansion builds on the current playlist, so a LOAD or an earlier EXPAND
                    // must have set it; without one the step ends with ERROR_EXPANDING.
                    parentPlaylist = getCurrentPlaylist();

                    if (parentPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        break;
                    }
                    parentId = parentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // throws Resources.NotFoundException for an id that does not exist.
                    filesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                    // Saving follows only when the flag is set and filename is not empty; a null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylist.id);
                        break;
                    } else if (parentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.name);
                            if (playlistExpander != null) {
                                files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the parent's own lists; expand receives
                                // the four resource arrays and build returns the child playlist.
                                playlistExpander.files = parentPlaylist.files;
                                playlistExpander.titles = parentPlaylist.titles;
                                playlistExpander.descriptions = parentPlaylist.descriptions;
                                playlistExpander.trackTypes = parentPlaylist.trackTypes;
                                playlist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel that arrives from onStartCommand
                    // during the expansion reports CANCELLED_EXPANDING instead of a result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentId);
                        break;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService hears of the new playlist before the EXPANDED broadcast and
                        // before any save.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save runs on this same worker thread, so status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING before the next queued
                        // intent runs.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Could not determine child playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parentId);
                    }
                } while(false);

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever getCurrentPlaylist holds; when that is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
}
