/*
 * Runs playlist work as a background intent service, one request at a time: it loads a playlist
 * file, expands the current playlist from string-array resources, and saves a playlist. Each step
 * sets a status that is also committed to shared preferences under "STATUS", so the static
 * readStatus and is... helpers can report progress from any context without a service instance.
 * Outcomes go out as local broadcasts. A loaded or expanded playlist is kept in a static field and
 * also passed to AudioService. A cancel intent is caught in onStartCommand on the main thread
 * while the worker thread is still busy; it flags the active loader and expander so the running
 * request ends with a cancelled status.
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
import java.util.concurrent.TimeUnit;

public class Radio93351_PlaylistManager extends IntentService {

        public Radio93351_PlaylistManager() {
                super("Radio93351_PlaylistManager");
        }
        
        /**
         * Last status passed to setStatus. It is written on the worker thread and read in
         * onDestroy on the main thread, hence volatile. broadcastError and the not-loaded
         * broadcast send its name so receivers can tell outcomes apart.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        private LocalBroadcastManager mBroadcastManager;
        /**
         * Set on the main thread by onStartCommand and read by onHandleIntent on the worker
         * thread. This code never clears it, so it stays true for the rest of this service
         * instance.
         */
        private volatile boolean cancelled;
        
        // Most recently loaded or expanded playlist, shared through the static accessors.
        private static Playlist currentPlaylist;
        

        /**
         * Current worker objects, replaced on each request. They are stored in fields rather than
         * locals so onStartCommand and onDestroy can reach and cancel them while the worker thread
         * is still using them.
         */
        private volatile Playlist.PlaylistLoader loader;
        private volatile Playlist.PlaylistExpander expander;
        
        /**
         * Action names share getPrefix(). Because they are compared with equals in onHandleIntent
         * and onStartCommand, callers must build intents with these exact strings.
         */
        private static final String ACTION_LOAD       = getPrefix() + "action.LOAD";
        private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
        private static final String ACTION_SAVE   = getPrefix() + "action.SAVE";
        private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

        /**
         * Creates an intent that makes this service load the given playlist file,
         * regardless of its age.
         */
        static Intent createLoadIntent(Context context, String filename) {
                // The explicit component makes the intent reach this service only.
                Intent intent = new Intent(ACTION_LOAD, null, context,
                        Radio93351_PlaylistManager.class);
                intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                // The value is stored as a long so getLongExtra finds it. A value of 0 disables
                // the age check in loadPlaylist, whereas an absent extra defaults to one day.
                intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
                return intent;
        }

        /**
         * Returns the parsed playlist, or null when the load is cancelled, fails, the file is
         * missing or the file is older than maxAgeMilliSec. Status is set on every outcome except
         * cancellation, which leaves the caller to decide.
         */
        private Playlist loadPlaylist(
                String filename,
                long maxAgeMilliSec) {
                Playlist playlist = null;
                // The loader is stored in the field before loading begins, so a cancel arriving
                // mid-load can mark it CANCELLED.
                loader = new Playlist.PlaylistLoader();
                if(null == loader){
                        return playlist;
                }
                try {
                        // Time is sampled before the load, so the file's age is measured from when
                        // the request started.
                        long currentTimeMilliSec = System.currentTimeMillis();
                        loader.load(this, filename);
                        // For a cancelled load, no status is set here; onHandleIntent records
                        // CANCELLED_LOADING after this method returns.
                        if(loader.isCancelled() || loader.hasFailed()){
                                if(!loader.isCancelled()){
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                }
                                return playlist;
                        }
                        long playlistAgeMilliSec = currentTimeMilliSec - loader.timestamp;
                        // Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms
                        // old, the age exceeds the limit and the result is STALE. A negative age,
                        // meaning a timestamp in the future, is also stale. A maxAge of 0 or less
                        // accepts any age.
                        boolean goodAge = !(maxAgeMilliSec > 0
                                && (playlistAgeMilliSec < 0 || playlistAgeMilliSec > maxAgeMilliSec));
                        if(!goodAge){
                                setStatus(PlaylistStatus.STALE);
                                return playlist;
                        }
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                } catch(FileNotFoundException e) {
                        setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                        e.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
        }
        
        /**
         * Returns UNKNOWN when nothing has been stored yet. The stored string must match an enum
         * constant name, or valueOf throws IllegalArgumentException.
         */
        static PlaylistStatus readStatus(ContextWrapper context) {
                PlaylistStatus status = PlaylistStatus.UNKNOWN;
                SharedPreferences pref =
                        context.getSharedPreferences("com.pridetia.britishradio.Radio93351.PlaylistManager", Context.MODE_PRIVATE);
                if (pref != null && pref.contains("STATUS")) {
                        status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
                }
                return status;
        }
        
        /**
         * Shared prefix for the action and broadcast names. Extra keys are spelled out in full
         * separately.
         */
        public static String getPrefix() {
                return "com.pridetia.britishradio.Radio93351.PlaylistManager.";
        }

        /**
         * Lets other classes seed the playlist that EXPAND and SAVE requests work on.
         */
        static void setCurrentPlaylist(Playlist playlist) {
                currentPlaylist = playlist;
        }

        /**
         * Needs a non-null playlist and a non-empty filename. If either is missing, or the save
         * throws IOException, control reaches the error lines at the end. Only a successful save
         * returns early with PLAYLIST_SAVED.
         */
        private void savePlaylist(Playlist playlist, String filename) {
                if(null != playlist && null != filename && !"".equals(filename)) {
                        setStatus(PlaylistStatus.SAVING);
                        // While the status is SAVING, onDestroy leaves this loader alone so an
                        // in-progress write is not cancelled.
                        loader = new Playlist.PlaylistLoader(playlist);

                        if(null == loader) {
                                return;
                        }

                        try {
                                loader.save(this, filename);
                                setStatus(PlaylistStatus.SAVED);

                                // Broadcast the result
                                Intent i = new Intent();
                                i.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                                mBroadcastManager.sendBroadcast(i);
                                return;

                        } catch (IOException e) {
                                e.printStackTrace();
                        }
                }
                // An empty or null filename still reaches here. broadcastError adds the filename
                // extra only when it is non-null.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
        }


        /**
         * Updates the field first, then commits synchronously so a readStatus call that follows
         * sees the new value at once. Because commit blocks on disk, calls from onHandleIntent
         * keep that wait on the worker thread.
         */
        private void setStatus(PlaylistStatus st) {
                status = st;
                SharedPreferences pref = getSharedPreferences("com.pridetia.britishradio.Radio93351.PlaylistManager", Context.MODE_PRIVATE);
                if (pref != null) {
                        SharedPreferences.Editor e = pref.edit();
                        if (e != null) {
                                e.putString("STATUS", status.name());
                                e.commit();
                        }
                }
        }

                /**
                 * Sends broadcast.ERROR with the current status name, which tells receivers which
                 * step failed or was cancelled. The filename and playlist id extras are added only
                 * when non-null.
                 */
                private void broadcastError(
                String filenameIn,
                String playlistIdIn) {

                Intent i = new Intent();
                i.setAction(getPrefix() + "broadcast.ERROR");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
                if (null != filenameIn) {
                        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filenameIn);
                }
                if (null != playlistIdIn) {
                        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlistIdIn);
                }
                mBroadcastManager.sendBroadcast(i);
        }

        static Playlist getCurrentPlaylist(){
                return currentPlaylist;
        }

        /**
         * These helpers read the persisted status rather than the field. The value keeps whatever
         * setStatus last committed, even after the service stops.
         */
        static boolean isExpanding(ContextWrapper context) {
                PlaylistStatus status = readStatus(context);
                return status == PlaylistStatus.EXPANDING ? true : false;
        }

        static boolean isLoadingOrExpanding(ContextWrapper context) {
                PlaylistStatus status = readStatus(context);
                return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ? true : false;
        }

        static boolean isSavingOrExpanding(ContextWrapper context) {
                PlaylistStatus status = readStatus(context);
                return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ? true : false;
        }
        
        @Override
        public void onCreate() {
                super.onCreate();
                // Created here because every broadcast in onHandleIntent and savePlaylist needs
                // it. onCreate runs before any intent is handled.
                mBroadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {
                // A running or pending load is cancelled by setting its state directly. A save is
                // left to finish.
                if (status != PlaylistStatus.SAVING &&
                        null != loader && (loader.isRunning() || loader.isPending())) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(null != expander) {
                        if (expander.isRunning() || expander.isPending()){
                                expander.cancel();
                        }
                }
                super.onDestroy();
        }
        
        @Override
        protected void onHandleIntent(Intent intent) {
                if (intent != null) {
                        final String action = intent.getAction();
                        if (ACTION_LOAD.equals(action)) {
                                setStatus(PlaylistStatus.LOADING);
                                final String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                                // Defaults to one day when the extra is absent. createLoadIntent
                                // passes 0 to skip the age check.
                                long maxAgeMilliSec = intent.getLongExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                        TimeUnit.DAYS.toMillis(1));

                                // An empty or null filename is rejected before any loader is
                                // created.
                                if (null == filename || "".equals(filename)) {
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        broadcastError(filename, null);
                                        return;
                                }

                                Playlist playlist = loadPlaylist(filename, maxAgeMilliSec);

                                // Handle cancel requests.
                                if (cancelled ||
                                        (null != loader && loader.isCancelled()) ||
                                        (null != expander && expander.isCancelled())){
                                        // Any cancel flag overrides the status loadPlaylist set,
                                        // since the cancel may have arrived after loading
                                        // finished.
                                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                                        broadcastError(filename, null);
                                        return;
                                }

                                // A null result carries the status loadPlaylist left (STALE,
                                // NOT_FOUND or ERROR_LOADING), so receivers learn why nothing was
                                // loaded.
                                if(playlist == null )
                                {
                                        // Broadcast the failure together with the status.
                                        Intent i = new Intent();
                                        i.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                                        i.addCategory(Intent.CATEGORY_DEFAULT);
                                        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
                                        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                                        mBroadcastManager.sendBroadcast(i);

                                        return;
                                }

                                if(null != playlist) {
                                                // Broadcast the result and if successful, store the playlist.
                                                Intent i = new Intent();
                                                i.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                                // The static playlist is stored before the
                                                // broadcast, so receivers calling getCurrentPlaylist
                                                // see the new one.
                                                currentPlaylist = playlist;
                                                i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
                                                i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                                                mBroadcastManager.sendBroadcast(i);
                                }

                                return;


                        } else if (ACTION_EXPAND.equals(action)) {
                                setStatus(PlaylistStatus.EXPANDING);
                                // Expansion works on the static current playlist, so a successful
                                // LOAD or a call to setCurrentPlaylist must come first.
                                Playlist basePlaylist = currentPlaylist;
                                if(null == basePlaylist){
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError((String)null, null);
                                        return;
                                }

                                String playlistId = basePlaylist.id;
                                Playlist expandedPlaylist = null;
                                // Callers must supply all four resource ids. The default 0 is not
                                // a valid resource id, and getStringArray would throw for it.
                                final int filesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
                                final int titlesResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                                final int descResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                                final int trackTypeResId = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                                final String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
                                boolean saveResultPlaylist = intent.getBooleanExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                                // Saving happens only when the flag is set and the filename is not
                                // empty. A null filename passes this check, but savePlaylist then
                                // reports ERROR_SAVING.
                                saveResultPlaylist = (!"".equals(filename) && saveResultPlaylist);

                                // Checking here avoids reading resources and expanding when a
                                // cancel came in first.
                                if (cancelled) {
                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError((String)null, playlistId);
                                        return;
                                } else if (null != basePlaylist) {
                                        Resources resources = getResources();
                                        if(null != resources) {
                                                expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                                        basePlaylist.name);

                                                if(null != expander) {
                                                        String [] fullPlaylistFiles = resources.getStringArray(filesResId);
                                                        String [] fullPlaylistTitles = resources.getStringArray(titlesResId);
                                                        String [] fullPlaylistDescriptions = resources.getStringArray(descResId);
                                                        String [] fullPlaylistTrackTypes = resources.getStringArray(trackTypeResId);

                                                        // The expander gets the base playlist's item totals
                                                        // and track-type data before expand runs.
                                                        expander.totalPlaylistItems = basePlaylist.playlistTotalItems;
                                                        expander.playlistItemsPerTrackType = basePlaylist.playlistTrackTypeDesc;
                                                        expander.totalTracksPerTrackType = basePlaylist.playlistTotalItemsPerTrackType;
                                                        expander.intTrackTypeCodes = basePlaylist.playlistIntTrackTypeCodes;

                                                        expandedPlaylist = expander.expand(
                                                                fullPlaylistFiles,
                                                                fullPlaylistTitles,
                                                                fullPlaylistDescriptions,
                                                                fullPlaylistTrackTypes)
                                                                        .build();
                                                }
                                        }
                                }

                                // the task was cancelled during playlist expansion
                                if(null != expander && expander.isCancelled()) {
                                        // This check runs before the null check, so a cancelled
                                        // expansion is reported as cancelled rather than as an
                                        // error.
                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError((String)null, playlistId);
                                        return;
                                }

                                // expansion failed
                                if(null == expandedPlaylist) {
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError((String)null, playlistId);
                                        return;
                                }

                                // Order: status, AudioService, static playlist, broadcast, then
                                // the optional save. The save moves the status on to SAVING and
                                // then SAVED or ERROR_SAVING.
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService receives the expanded result.
                                AudioService.onPlaylistExpanded(expandedPlaylist);

                                // Broadcast the result and store the expanded playlist.
                                        Intent i = new Intent();
                                        i.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                        i.addCategory(Intent.CATEGORY_DEFAULT);
                                        currentPlaylist = expandedPlaylist;
                                        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                                        mBroadcastManager.sendBroadcast(i);

                                if(saveResultPlaylist){
                                        savePlaylist(expandedPlaylist, filename);
                                }
                                return;

                        } else if (ACTION_SAVE.equals(action)) {
                                // Saves the static current playlist. savePlaylist sets SAVING
                                // again and handles a null playlist or filename as an error.
                                setStatus(PlaylistStatus.SAVING);
                                String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");

                                savePlaylist(currentPlaylist, filename);

                                return;

                        } else if (ACTION_CANCEL.equals(action)) {
                                // Cancellation is handled in onStartCommand.
                                return;
                        }
                }
        }

        /**
         * Runs on the main thread as each intent arrives, while onHandleIntent may still be busy
         * on the worker thread with an earlier request. That is why cancellation is handled here.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                if (intent != null) {
                        String action = intent.getAction();
                        // Runs before queued intents are handled, so a running task can be stopped.
                        if (ACTION_CANCEL.equals(action)) {
                                cancelled = true;
                                if(loader != null) {
                                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                                }
                                if(null != expander) {
                                        expander.cancel();
                                }
                                // After flagging the workers, the service asks to stop, and
                                // onDestroy cancels anything still running or pending.
                                stopSelf();
                        }
                }
                // Every intent, including the cancel, is passed on to be queued. The cancel branch
                // of onHandleIntent then just returns.
                return super.onStartCommand(intent, flags, startId);
        }
}
