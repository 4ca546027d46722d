/*
 * Loads, expands and saves a Playlist in the background in response to LOAD, EXPAND and SAVE
 * intents, and reports each outcome as a local broadcast. onHandleIntent handles queued intents
 * one at a time on IntentService's worker thread. CANCEL is acted on earlier, in onStartCommand on
 * the main thread, which flags the current loader and expander; the volatile fields carry that
 * hand-off between threads. The current PlaylistStatus is kept both in a field and in a private
 * SharedPreferences file, so activities can poll it through readStatus and the is... helpers. The
 * working playlist lives in the static loadedPlaylist: EXPAND and SAVE read it, LOAD and EXPAND
 * replace it, and AudioService is told of each new loaded or expanded playlist before its
 * broadcast is sent.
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
 * IntentService runs intents one after another, so a LOAD sent while an EXPAND is running waits
 * for it to finish; only CANCEL acts at once, in onStartCommand.
 */
public class Radio93452_PlaylistManager extends IntentService {

    /**
     * Every action name and every broadcast name starts with this prefix, because BROADCAST_PREFIX
     * is built from it too.
     */
    private static final String ACTION_PREFIX =
            "com.pridetia.britishradio.Radio93452.PlaylistManager.";
    /**
     * SharedPreferences file that holds only the STATUS key; setStatus writes it and readStatus
     * reads it from any component with a ContextWrapper.
     */
    private static final String PREFS_NAME =
            "com.pridetia.britishradio.Radio93452.PlaylistManager";
    // Extras use a prefix without "Radio93452".
    private static final String EXTRA_PREFIX =
            "com.pridetia.britishradio.PlaylistManager.";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action." + "LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action." + "SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action." + "EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action." + "CANCEL";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra." + "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra." + "PLAYLIST_ID";
    /**
     * Maximum playlist age in milliseconds for LOAD; zero or less turns the stale check off in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra." + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra." + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra." + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra." + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra." + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra." + "FILENAME";
    /**
     * Boolean extra for EXPAND; when it is true and a filename is given, the expanded playlist is
     * saved to EXTRA_FILENAME after the EXPANDED broadcast.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra." + "SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Sent for load, expand and save failures and for cancellations, carrying the status name plus
     * the filename or playlist id when known.
     */
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    private static final String PREF_STATUS = "STATUS";

    /**
     * The action and broadcast constants are private, so other classes get their shared prefix
     * through this method.
     */
    public static String getActionPrefix() {
        return Radio93452_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Holds the loader of the current LOAD or SAVE; it is volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand; it is checked after a load and before an expansion.
     */
    private volatile boolean cancelRequested;

    // The playlist last loaded or expanded, handed to callers through
    // getLoadedPlaylist().
    private static Playlist loadedPlaylist;

    /**
     * In-memory copy of the last status set; broadcastError and onDestroy read this field rather
     * than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent,
     * so every broadcast below can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio93452_PlaylistManager() {
        super("Radio93452_PlaylistManager");
    }

    // The Intent that loads the named playlist file in the background.
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent addressed to this service class, with ACTION_LOAD so that onHandleIntent
        // takes the load branch.
        Intent intent =
                new Intent(ACTION_LOAD, null, context,
                           Radio93452_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // Zero disables the age check when loading
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    // Return the value of the saved "STATUS" preference setting or
    // PlaylistStatus.UNKNOWN when no value has been saved.
    static PlaylistStatus readStatus(ContextWrapper activity) {
        // Returned when no STATUS key exists, that is before setStatus has ever been called.
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences settings =
                activity.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null && settings.contains(PREF_STATUS)) {
            // The stored value is an enum name written by setStatus, so valueOf turns it back into
            // the same constant.
            returnStatus =
                    PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
                                                              PlaylistStatus.
                                                              UNKNOWN.
                                                              name()));
        }

        return returnStatus;
    }

    // Is PlaylistManager currently loading or expanding a playlist?
    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    // Is PlaylistManager currently expanding a playlist?
    static boolean isExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);

        return (status == PlaylistStatus.EXPANDING);
    }

    // Is PlaylistManager currently saving or expanding a playlist?
    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    // Store the argument Playlist as a static variable of the
    // Service.
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        // Lets another component supply the playlist that a later SAVE or EXPAND will read from
        // this static field.
        Radio93452_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    // Return the Playlist loaded by the Service.
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader (unless saving) and the expander if they
        // are in progress.
        if (status != PlaylistStatus.SAVING &&
            playlistFile != null &&
            (playlistFile.isPending() || playlistFile.isRunning())) {

            // Reached only when status is not SAVING, so a running save is not flagged; a CANCEL
            // in onStartCommand, by contrast, flags the loader whatever the status.
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // Called last so that the flags are set before IntentService stops its worker.
        super.onDestroy();
    }

    // Load the argument Playlist persistence file. If the Playlist is
    // too old and maxAgeMillis is greater than zero return a null
    // playlist with the status set to PlaylistStatus.STALE.
    private Playlist loadPlaylist(
        String filename,
        long maxAgeMillis) {

        Playlist loadedPlaylist = null;

        // A new loader for each load, kept in the field so onStartCommand and onDestroy can flag
        // this particular load as cancelled.
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                // Taken before reading, so the age includes the
                // reading time.
                long nowMillis = System.currentTimeMillis();

                playlistFile.load(this,
                                  filename);

                // A load that was cancelled but did not fail leaves the status at LOADING here;
                // onHandleIntent then replaces it with CANCELLED_LOADING.
                if (playlistFile.isCancelled() == true ||
                    playlistFile.hasFailed() == true) {

                    loadedPlaylist = null;

                    if (playlistFile.hasFailed() == true) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // The playlist is stale if maxAgeMillis > 0 and
                    // its age is negative or greater than
                    // maxAgeMillis.
                    long ageMillis = nowMillis - playlistFile.timestamp;
                    // With maxAgeMillis 86,400000 (one day): a file stamped two hours ago gives an
                    // age of 7,200,000 and is fresh; one stamped 25 hours ago gives 90,000,000 and
                    // is stale; a timestamp in the future gives a negative age and is also stale.
                    // With maxAgeMillis 0, all three are accepted.
                    boolean stale =
                        (maxAgeMillis > 0 &&
                         (ageMillis < 0 || ageMillis > maxAgeMillis));

                    if (stale) {
                        loadedPlaylist = null;

                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only the fresh path builds the Playlist and notifies AudioService;
                        // onHandleIntent stores the playlist in loadedPlaylist afterwards.
                        loadedPlaylist = playlistFile.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Java requires this catch to come before the IOException one, since
                // FileNotFoundException extends IOException; a missing file therefore reports
                // NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // A null result means cancellation, failure, staleness or a missing file, and the status
        // set above tells these cases apart.
        return loadedPlaylist;
    }

    // Save a Playlist to the specified filename. This method does not
    // modify the static variable holding the loaded Playlist in the
    // manager Service.
    private void savePlaylist(Playlist playlistToSave,
                              String saveToFilename) {
        // Failure is assumed from the start; only the success path returns before this value is
        // applied.
        PlaylistStatus saveStatus = PlaylistStatus.ERROR_SAVING;

        // A null playlist or a null or empty filename goes straight to the error path without
        // setting SAVING here.
        if (playlistToSave != null &&
            saveToFilename != null &&
            !"".equals(saveToFilename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces playlistFile, so a CANCEL in onStartCommand flags this saver, while
            // onDestroy leaves it alone because the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlistToSave);

            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this,
                                   saveToFilename);

                // SAVED is set before the broadcast, so receivers that call readStatus already see
                // it.
                setStatus(PlaylistStatus.SAVED);

                // Broadcast the result to interested components.
                {
                    Intent sentIntent = new Intent();

                    sentIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sentIntent.putExtra(EXTRA_FILENAME,
                                        saveToFilename);

                    broadcastManager.sendBroadcast(sentIntent);
                }

                // Successfully saved the playlist - done.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If we didn't hit the 'return' after a successful save
        // above, we failed to save the playlist. Set the status to
        // reflect this fact.
        setStatus(saveStatus);

        // Broadcast the appropriate error message.
        broadcastError(saveToFilename,
                       null);
    }

    // Update the saved "STATUS" preference setting of the Service
    // according to the argument status.
    private void setStatus(PlaylistStatus setToStatus) {
        // Keep a copy of the status in a member variable.
        status = setToStatus;

        SharedPreferences settings =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();

            if (settingsEditor != null) {
                settingsEditor.
                    putString(PREF_STATUS,
                              setToStatus.name());

                // commit() writes synchronously on the calling thread, which for every call in
                // this class is the worker thread of onHandleIntent.
                settingsEditor.commit();
            }
        }
    }

    // Broadcast a LocalBroadcastManager message with action
    // BROADCAST_ERROR.
    private void broadcastError(
        String filename,
        String playlistId) {

        Intent sentIntent = new Intent();

        sentIntent.setAction(BROADCAST_ERROR);
        sentIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status extra comes from the field, so each caller sets the failure status first, and
        // every call site here does so.
        sentIntent.putExtra(EXTRA_STATUS, status.name());

        // A null filename or playlist id is left out, so receivers must treat both extras as
        // optional.
        if (filename != null) {
            sentIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            sentIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(sentIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // A CANCEL intent also arrives here after onStartCommand, but no branch does any
            // further work for it.
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Status will be set to CANCELLED_LOADING if the user
                // cancelled while the Playlist was loading.
                setStatus(PlaylistStatus.LOADING);

                final String loadFromFilename =
                    intent.getStringExtra(EXTRA_FILENAME);

                // The default, 60*60*24*1000 = 86,400,000 ms (one day), applies only when the
                // extra is missing; createLoadIntent always sets 0, which turns the age check off.
                final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        (60l /* seconds */ *
                                         60l /* minutes */ *
                                         24l /* hours */ *
                                         1000l /* milliseconds */));

                Playlist playlist = null;

                // Fails before any loader is created; with a null name, the error broadcast
                // carries no filename extra.
                if (loadFromFilename == null ||
                    "".equals(loadFromFilename)) {

                    // There is no filename specified.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(loadFromFilename,
                                   null);

                    return;
                } else {
                    playlist = loadPlaylist(loadFromFilename,
                                                 maxAgeMillis);
                }

                // OK, load is being interrupted
                if (cancelRequested == true ||
                    (playlistFile != null && playlistFile.isCancelled() == true) ||
                    (expander != null && expander.isCancelled() == true)) {

                    // Cancellation overrides any result: even a playlist that was loaded and
                    // passed to AudioService is dropped here, and loadedPlaylist is not updated.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(loadFromFilename,
                                   null);

                    return;
                }

                // Here loadPlaylist produced nothing, and the status it set, such as STALE or
                // NOT_FOUND, is sent as the reason.
                if (playlist == null) {
                    Intent sentIntent =
                        new Intent();

                    sentIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sentIntent.putExtra(EXTRA_STATUS,
                                        status.name());
                    sentIntent.putExtra(EXTRA_FILENAME,
                                        loadFromFilename);

                    // Broadcast the message ...
                    broadcastManager.sendBroadcast(sentIntent);
                } else {
                    // Construct a broadcast message to indicate
                    // that a Playlist was loaded.
                    Intent sentIntent =
                        new Intent();

                    sentIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before sending, so a receiver can fetch the playlist
                    // with getLoadedPlaylist at once; the broadcast itself carries only the
                    // filename and id.
                    loadedPlaylist = playlist;
                    sentIntent.putExtra(EXTRA_FILENAME,
                                        loadFromFilename);
                    sentIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);

                    // Broadcast the message ...
                    broadcastManager.sendBroadcast(sentIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion reads the static loadedPlaylist, set by an earlier LOAD, EXPAND or
                // setLoadedPlaylist; if it is null, the final else branch reports ERROR_EXPANDING
                // with no extras.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandingPlaylist = loadedPlaylist;

                if (expandingPlaylist != null) {
                    // The id is kept here so that cancellation and error broadcasts can name the
                    // source playlist even when no expanded playlist exists.
                    String expandingPlaylistId = expandingPlaylist.id;
                    Playlist expandedPlaylist = null;

                    // Each of the four array resource ids reads as 0 if its extra is missing.
                    final int urlsResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID,
                                           0);

                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                           0);

                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                           0);

                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                           0);

                    final String expandToFilename =
                        intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename turns saving off; a null one passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        (!"".equals(expandToFilename) &&
                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                false));

                    // OK, expand is being interrupted
                    if (cancelRequested == true) {
                        // Only a CANCEL that has already been received stops the expansion before
                        // it starts; a later one is detected through the expander's isCancelled
                        // check after expand returns.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null,
                                       expandingPlaylist.id);

                        return;
                    } else {
                        final Resources res = getResources();

                        if (res != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // while expand runs on this thread.
                            this.expander =
                                new Playlist.PlaylistExpander(expandingPlaylist.id,
                                                              expandingPlaylist.name);

                            // Get the String arrays for the specific
                            // expansion to perform, and expand the
                            // Playlist elements.
                            if (expander != null) {
                                final String[] urls =
                                    res.getStringArray(urlsResId);

                                final String[] titles =
                                    res.getStringArray(titlesResId);

                                final String[] descriptions =
                                    res.getStringArray(descriptionsResId);

                                final String[] trackTypes =
                                    res.getStringArray(trackTypesResId);

                                // Set the expansion parameters in the
                                // PlaylistExpander.
                                this.expander.description =
                                        expandingPlaylist.description;

                                this.expander.pageUrl =
                                        expandingPlaylist.pageUrl;

                                this.expander.imageUrl =
                                        expandingPlaylist.imageUrl;

                                this.expander.category =
                                        expandingPlaylist.category;

                                expandedPlaylist =
                                        expander.
                                            expand(urls,
                                                   titles,
                                                   descriptions,
                                                   trackTypes).
                                            build();
                            }
                        }
                    }

                    // Checked before the null test, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build() still returned a playlist.
                    if (this.expander != null && this.expander.isCancelled() == true) {
                        // User cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null,
                                       expandingPlaylistId);

                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService learns of the expanded playlist before the static field is
                        // replaced and before the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast the result to interested
                        // components.
                        {
                            Intent sentIntent = new Intent();

                            sentIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, SAVE and any further EXPAND work on the expanded
                            // playlist instead of the source.
                            loadedPlaylist = expandedPlaylist;
                            sentIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                expandedPlaylist.id);

                            // Broadcast the message ...
                            broadcastManager.sendBroadcast(sentIntent);
                        }

                        // Save the expanded Playlist when requested.
                        if (saveAfterExpanding == true) {
                            // Runs after the EXPANDED broadcast, so the status then moves on to
                            // SAVING and ends with either a SAVED or an ERROR broadcast.
                            savePlaylist(expandedPlaylist,
                                         expandToFilename);
                        }
                    } else {
                        // An error of some kind occurred when
                        // expanding the Playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null,
                                       expandingPlaylistId);
                    }
                } else {
                    // There is no loaded Playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null,
                                   null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid; setting it here as
                // well means even a rejected save passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String saveToFilename =
                    intent.getStringExtra(EXTRA_FILENAME);

                // Saves the static playlist; if none is loaded, savePlaylist reports ERROR_SAVING
                // with the given filename.
                savePlaylist(loadedPlaylist,
                             saveToFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {

        // Runs on the main thread as soon as the intent is delivered, unlike onHandleIntent, which
        // waits for queued work; this lets CANCEL take effect while an earlier LOAD or EXPAND is
        // still running.
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {

            // Set the flag indicating that the user has cancelled.
            cancelRequested = true;

            // Flags whatever loader is current, which may be a saver; unlike onDestroy, this path
            // does not check the status.
            if (playlistFile != null) {
                // Flag the loader as cancelled.
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // The stop request leads to onDestroy, which repeats the loader and expander
            // cancellation.
            this.stopSelf();
        }

        // The CANCEL intent is still passed to IntentService, whose onHandleIntent has no work for
        // it.
        return super.onStartCommand(intent,
                                    flags,
                                    startId);
    }
}
