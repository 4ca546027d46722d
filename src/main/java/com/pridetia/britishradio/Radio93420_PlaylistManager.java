/*
 * Runs playlist loading, expanding and saving as queued IntentService work, one intent at a time
 * on a worker thread, while CANCEL is acted on at once from onStartCommand through the volatile
 * cancelled flag and the loader and builder fields. Every status change goes through setStatus,
 * which persists the status name in SharedPreferences, so the static getStatus, isLoading,
 * isSaving and isExpanding can read it from any context. A successful LOAD or EXPAND stores its
 * playlist in the static currentPlaylist, which later EXPAND and SAVE intents work on, so one of
 * those must succeed first. Results reach listeners as local broadcasts, and AudioService is told
 * of each loaded or expanded playlist.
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

public class Radio93420_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service in the process; inside this class it is written only
     * by setCurrentPlaylist, after a successful load or expand or when called from elsewhere.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status passed to setStatus; onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the current builder and loader so onStartCommand and onDestroy, on the main thread, can
     * cancel work that onHandleIntent is running; each is replaced, never cleared, when the next
     * operation starts.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile boolean cancelled;

    /**
     * Serves both as the prefix for action and broadcast names and as the SharedPreferences file
     * that holds the persisted status.
     */
    private static final String PACKAGE_NAME = "com.pridetia.britishradio.Radio93420.PlaylistManager";
    public static String       getActionPrefix() {
        return PACKAGE_NAME + ".";
    }

    public Radio93420_PlaylistManager() {
        // The name is for debugging purpose only.
        super("Radio93420_PlaylistManager");
    }

    /**
     * LOAD, EXPAND and SAVE are handled in arrival order by onHandleIntent; CANCEL takes effect in
     * onStartCommand before it is queued.
     */
    private static class Action {
        private static final String LOAD = getActionPrefix() + "action.LOAD";

        private static final String EXPAND = getActionPrefix() + "action.EXPAND";

        private static final String SAVE = getActionPrefix() + "action.SAVE";

        private static final String CANCEL = getActionPrefix() + "action.CANCEL";
    }

    /**
     * PLAYLIST_NOT_LOADED and ERROR carry the status name in Extra.STATUS so receivers can tell
     * which failure occurred.
     */
    private static class Broadcast {
        private static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

        private static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

        private static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

        private static final String ERROR = getActionPrefix() + "broadcast.ERROR";

    }

    /**
     * The FILES, TITLES, DESCRIPTIONS and TRACK_TYPES resource id extras name string arrays read
     * by EXPAND; MAX_AGE_MILLISECS bounds how old a loaded file may be, with zero or less meaning
     * no limit.
     */
    private static class Extra {
        private static final String STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

        private static final String FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
        private static final String PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";

        private static final String SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        private static final String FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
        private static final String TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
        private static final String DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private static final String TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        private static final String MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }

    /*package*/static Intent     createLoadIntent(Context context, String fileName) {
        Intent serviceIntent;
        serviceIntent = new Intent(Action.LOAD, null, context, Radio93420_PlaylistManager.class);
        serviceIntent.putExtra(Extra.FILENAME, fileName);
        // A max age of 0 switches off the staleness check in loadPlaylist, so loads started from
        // this intent never end as STALE; without the extra, onHandleIntent would use its one-day
        // default.
        serviceIntent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Returns the playlist, or null when the loader was cancelled or failed or the file is stale,
     * missing or unreadable; each failure except cancellation records its own status, while a
     * cancelled load leaves LOADING for onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Stored in the field before loading starts so a CANCEL arriving meanwhile can mark this
        // loader cancelled.
        playlistLoader = new Playlist.PlaylistLoader();
        PlaylistStatus newStatus;
        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                // The clock is read before load, so age is measured from when loading began: with
                // maxAge 86,400,000 and a loader timestamp 25 hours earlier, age is 90,000,000,
                // above maxAge, so the result is STALE and null.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, fileName);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                    long age = currentTimeMillis - playlistLoader.timestamp;
                    // Zero or negative maxAge disables the check; otherwise a timestamp in the
                    // future, giving a negative age, is treated as stale too.
                    if (maxAge > 0L) {
                        // here we invalidate playlists that were stored more then maxAge ago...
                        if (age < 0L || age > maxAge) {
                            // pretend we never loaded
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist here, before onHandleIntent stores it as
                    // current or broadcasts it, and even if a cancellation arriving later makes
                    // onHandleIntent discard it.
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND apart from ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException ex) {
                ex.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    /*package*/static PlaylistStatus getStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status has been written; valueOf throws
        // IllegalArgumentException for a stored string that is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String name = PACKAGE_NAME;
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }


    /*package*/static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void              setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*package*/static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /*package*/static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expand both
        // methods return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*package*/static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it and
        // stays within the app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a CANCEL reaches the loader and
        // builder while an earlier intent is still in onHandleIntent; the cancel intent itself is
        // still passed to super and queued.
        if (intent != null) {
            final String action = intent.getAction();
            if (Action.CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running when the service is destroyed; in any other status an
        // unfinished load or save through the loader is marked cancelled.
        if ((status != PlaylistStatus.SAVING)) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Writes through a new loader wrapping the playlist; success gives SAVED and a PLAYLIST_SAVED
     * broadcast with the file name, while a null playlist, a null or empty file name or an
     * IOException gives ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        PlaylistStatus newStatus;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so onDestroy sees the save; the SAVING status set just before
            // keeps onDestroy from cancelling it.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, fileName);
                newStatus = PlaylistStatus.SAVED;
                setStatus(newStatus);

                Intent intent = new Intent();
                intent.setAction(Broadcast.PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Extra.FILENAME, fileName);

                broadcaster.sendBroadcast(intent);

                // Returning here keeps the success path from falling through to the error status
                // below.
                return;

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached both when the arguments are rejected and after an IOException.
        newStatus = PlaylistStatus.ERROR_SAVING;
        setStatus(newStatus);

        broadcastError(fileName, null);
    }

    /**
     * Updates the field, then persists the name with commit, which writes synchronously, so a
     * receiver of any broadcast sent afterwards already sees the new value through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failure status first; file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Broadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(Extra.FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(Extra.PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
     * never overlap within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Action.LOAD.equals(action)) {
                // LOADING is persisted before any check so isLoading reports true for the whole
                // attempt.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(Extra.FILENAME);
                // An absent extra defaults to one day, 1000*60*60*24 = 86,400,000 ms; the 0 put by
                // createLoadIntent turns the age check off.
                final long maxAge = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked after loading even when a playlist came back, so a
                    // CANCEL during the load discards the result and reports CANCELLED_LOADING; a
                    // cancelled builder left from an earlier EXPAND also counts.
                    if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistBuilder == null) || !playlistBuilder.isCancelled())) {
                        if (playlist != null) {

                            if (playlist != null) {

                                Intent intentresponse = new Intent();
                                intentresponse.setAction(Broadcast.PLAYLIST_LOADED);
                                intentresponse.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored as current before the broadcast, so receivers that call
                                // getCurrentPlaylist get this playlist.
                                setCurrentPlaylist(playlist);

                                intentresponse.putExtra(Extra.FILENAME, fileName);
                                intentresponse.putExtra(Extra.PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(intentresponse);
                            }
                        } else {
                            // A null result without cancellation; Extra.STATUS tells receivers
                            // whether it was NOT_FOUND, STALE or ERROR_LOADING.
                            Intent intentresponse = new Intent();
                            intentresponse.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                            intentresponse.addCategory(Intent.CATEGORY_DEFAULT);
                            intentresponse.putExtra(Extra.STATUS, status.name());
                            intentresponse.putExtra(Extra.FILENAME, fileName);

                            broadcaster.sendBroadcast(intentresponse);
                        }
                    } else {
                        PlaylistStatus newStatus = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(newStatus);
                        broadcastError(fileName, null);
                    }
                } else {
                    // Reached for a missing or empty file name, before any loader is created.
                    PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(newStatus);
                    broadcastError(fileName, null);
                }
            } else if (Action.EXPAND.equals(action)) {

                // EXPANDING is persisted first so isLoading, isSaving and isExpanding all report
                // true while the expand runs.
                PlaylistStatus newStatus = PlaylistStatus.EXPANDING;
                setStatus(newStatus);

                // Expansion works on the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist call; with none it fails as ERROR_EXPANDING with neither file
                // name nor id.
                final Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {
                    final String playlistToExpandID = playlistToExpand.id;
                    // These ids default to 0 when absent and must name string-array resources,
                    // since each is passed straight to getStringArray.
                    final int filesResID = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                    final String saveToFileName = intent.getStringExtra(Extra.FILENAME);
                    // Saving needs the flag and a file name other than the empty string; a null
                    // name passes this test and is then rejected by savePlaylist as ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveToFileName) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING,
                            false);

                    Playlist playlist = null;
                    // A CANCEL that arrived before this point stops the expand without building
                    // anything.
                    if (cancelled) {
                        newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(newStatus);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            Resources resources = getResources();
                            if (resources != null) {

                                // Stored in the field before the arrays are read so a CANCEL
                                // during the build can cancel it.
                                this.playlistBuilder = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                                if (this.playlistBuilder != null) {
                                    String[] files = resources.getStringArray(filesResID);
                                    String[] titles = resources.getStringArray(titlesResID);
                                    String[] descriptions = resources.getStringArray(descriptionsResID);
                                    String[] types = resources.getStringArray(trackTypesResID);

                                    // carry the original playlist's metadata over to the expanded one
                                    Playlist.PlaylistExpander expander = this.playlistBuilder;
                                    expander.metadata = playlistToExpand.metadata;
                                    expander.attributes = playlistToExpand.attributes;
                                    expander.properties = playlistToExpand.properties;
                                    expander.settings = playlistToExpand.settings;

                                    // chain the calls
                                    playlist = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // A cancelled builder wins over any playlist the build returned, so a late
                    // CANCEL still yields CANCELLED_EXPANDING.
                    if (this.playlistBuilder != null && playlistBuilder.isCancelled()) {
                        newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(newStatus);
                        broadcastError(null, playlistToExpandID);
                    } else if (playlist != null) {

                        newStatus = PlaylistStatus.EXPANDED;
                        setStatus(newStatus);

                        // AudioService is given the newly built playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            Intent intentresponse = new Intent();
                            intentresponse.setAction(Broadcast.PLAYLIST_EXPANDED);
                            intentresponse.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the expanded form.
                            setCurrentPlaylist(playlist);

                            intentresponse.putExtra(Extra.PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(intentresponse);

                        }

                        // Saving follows the EXPANDED broadcast, moving status on to SAVING and
                        // then SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveToFileName);
                        }
                    } else {
                        // playlistBuilder error

                        newStatus = PlaylistStatus.ERROR_EXPANDING;

                        // Reached when getResources returned null or the build produced no
                        // playlist.
                        setStatus(newStatus);
                        broadcastError(null, playlistToExpandID);
                    }
                } else {
                    newStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(newStatus);
                    broadcastError(null, null);
                }
            } else if (Action.SAVE.equals(action)) {
                PlaylistStatus newStatus = PlaylistStatus.SAVING;
                // savePlaylist sets SAVING again and saves whatever is current; with no current
                // playlist it reports ERROR_SAVING.
                setStatus(newStatus);

                final String fileName = intent.getStringExtra(Extra.FILENAME);
                final Playlist playlistToSave = getCurrentPlaylist();

                savePlaylist(playlistToSave, fileName);

            } else if (Action.CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

}
