/*
 * Shows a radio station playlist in a RecyclerView and drives a bound AudioService with start
 * intents for play, pause, stop, previous and next. Radio93244_PlaylistManager loads, expands and
 * saves the playlist. It hands results back through its static current playlist and through local
 * broadcasts that PlaylistManagerReceiver handles, while AudioServiceReceiver keeps the buttons,
 * title, seek bar and time view in step with the player. onCreate builds the views and starts
 * loading, onStart binds AudioService and AudioCacheService and registers the receivers, and
 * onStop undoes both. Long presses open a track context menu for info dialogs, sharing, setting a
 * ringtone after permission checks, and cache actions.
 */
package com.pridetia.britishradio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and the adapter's item-click and context-menu callbacks, so
 * the list rows and the control buttons all report back into this one activity.
 */
public class Radio93244 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * A single checker shared by every instance; isParentReachable asks it, with the material
     * style name, whether the parent screen can be opened.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate fills it from ThemeColors.getAccentColor; both share paths pass it
     * to ThemeColors.getColorName to build fallback text when there is no track text.
     */
    int fallbackTitle = -1;
    /**
     * The context-menu group (1 ringtone, 2 notification, 3 alarm) that is waiting on a permission
     * step; -1 means no request is pending. It is set together with pendingRingtoneType, and both
     * go back to -1 when the flow finishes, is declined or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the track index that the pending permission flow will act on, as stored by
     * setTrackSoundChecked and requestWriteSettingsPermission; -1 means none.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so a new status message replaces the text of
     * the toast already on screen instead of queuing another one.
     */
    private Toast statusToast = null;
    /**
     * Toolbar background colour from onToolbarSwatchReady, which also paints it onto the music
     * controls; it stays unset until that callback runs with a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop images and for the title and time text; applyThemeColors
     * replaces this starting value with the colour it is given or with the toolbar theme's primary
     * colour.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Derived in applyThemeColors from the toolbar theme, and equal to themeColor when the theme
     * attribute does not resolve.
     */
    private int accentColor = 0xdfffffff;
    /**
     * True when the track resources need the playlist manager service; the list is then loaded,
     * expanded and saved through that service, onRestart refreshes it, and onStop saves it.
     * Carried across recreation in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; whichever of
     * onServiceConnected or refreshPlaylistView acts on it first clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * True from onServiceConnected until onServiceDisconnected, or until onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while the first
     * connection is still pending; onStop clears it together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * Each of the three receivers is non-null only while registered with localBroadcast, from
     * onStart to onStop; the null checks in onStart keep them from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * These flags gate the ringtone, notification and alarm entries of the track context menu and
     * their handlers; they start false here, while sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with an icon; when
     * false it removes the item.
     */
    private boolean shareMenuVisible = true;
    /**
     * Set in onCreate; onStart and onStop register and unregister every receiver through it, so it
     * must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Display rotation recorded when the activity was created; -1 until then.
     */
    private int lastRotation = -1;

    // The UI.
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner should be showing. It stays true while the menu item does
     * not exist yet, so onCreateOptionsMenu can start the spinner later, and it is saved in the
     * instance state.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable, and
     * saved in the instance state.
     */
    private boolean needRefresh;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Phase of the blink: the next run shows the time view when true and hides it when false, then
     * flips.
     */
    private boolean blinkOn = false;
    /**
     * Created together with the activity on the main thread, so its posts run there; the track
     * info callbacks use it to change dialogs.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView;
    /**
     * Last title passed to setTrackTitle, kept even when the view is missing. It is saved and
     * restored so the title survives recreation, and it is compared with the no_track string to
     * decide whether a stop clears the title.
     */
    private String statusText;

    // The player.
    private AudioService audioService;

    // The playlist.
    private Playlist playlist;
    /**
     * Track index requested by the launch intent's AutoPlayTrack extra; -1 means none. It takes
     * precedence over autoPlayOnStart and is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;

    // The audio cache service.
    private AudioCacheService cacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession cacheSession;

    // Set while a configuration change is being retained.
    private boolean configRetained;

    // The blinker.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each run flips currentTimeView between visible and invisible, so a timer calling it
        // repeatedly makes the time blink while paused; stopBlinking sets the view back to
        // visible, so a stop does not leave the time hidden.
        @Override
        public void run() {
            // Nothing happens until setCurrentTime or a lookup has found the time view.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seekbar and timer view.
    private Runnable progressUpdater = new Runnable() {
        // Polls the service and reposts itself after 1000 ms only while isPlaying holds, so the
        // polling ends by itself once playback stops. updatePlaybackUi removes any pending post
        // before adding one, which keeps a single chain running.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int sliderPos = audioService.getPosition();
                    // -1 means the service reports no position; the text then falls back to 0:00.
                    if (sliderPos != -1) {
                        seekBar.setProgress(sliderPos);
                        setCurrentTime(formatTime(sliderPos));
                    } else {
                        seekBar.setProgress(sliderPos);
                        setCurrentTime("0:00");
                    }
                    // Only a playing service keeps the chain alive; after a pause or stop no new
                    // post is made until updatePlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // With no seek bar in the layout only the time text is refreshed, using the
                    // same -1 fallback and the same repost rule.
                    showsCurrentTime();
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTime(formatTime(pos));
                    } else { setCurrentTime("0:00"); }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Connects to the audio service.
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs once bindService from onStart or playTrack has connected. It stores the service,
        // syncs the controls, decides which playlist object the service and the screen share, and
        // finally acts on any pending auto-play request.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the running service instance, and every later step
            // reads it through audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            showsCurrentTime();

            // Sync the UI with the running service state.
            updatePlaybackUi();

            // If paused, make the time remaining view blink.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A service that is already paused on this list blinks the time, just as a Paused
                // broadcast would.
                startBlinking();
            }

            // See if user is trying to start us up with a different playlist.
            if (playlist != null && audioService != null) {

                // If this is a different playlist, replace the one in the service.
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list or an empty list takes this screen's list as it is.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                } else {
                    // When both lists have the same content, the screen adopts the service's
                    // object, so the current index and playback state are shared, and the adapter
                    // is pointed at it. A list with different content stays with the service, and
                    // the screen keeps its own.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        // Refresh the list view.
                        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                isCacheEnabled();

                // Auto-play only starts when the service is stopped, or paused on another list.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play must not override a session paused on this very list. A stopped
                // service gives true and a service paused on another list gives true; a service
                // paused on the same list or still playing gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);

                // If an autoPlayTrack was specified, set that track.
                if (autoPlayTrack >= 0) {
                    // A requested track takes precedence over starting from track 0.
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both requests are cleared even when playing was not allowed, so a later
                    // reconnect does not replay them.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {

                    // Start the first track of the newly-loaded playlist.
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Called when the service goes away unexpectedly; only the flag drops, and audioService
        // keeps its last reference until a new connection or onDestroy replaces it.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // Connects to the cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The binder carries the running AudioCacheService, which the context-menu cache actions
        // and CacheSyncTask then call directly instead of sending intents.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Select the shared cache file and merge & delete this activity's old cache file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio93244_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The session belongs to the lost service, so it is dropped together with the flag.
            cacheBound = false;
            cacheSession = null;
            isCacheEnabled();
        }
    };

    // Whether the duration is displayed.
    private static boolean showsDuration() {
        // Fixed answers like this one switch display features for this screen; duration display is
        // off here.
        return false;
    }

    // Whether the current time is displayed.
    private static boolean showsCurrentTime() {
        // Current time display is on for this screen.
        return true;
    }

    // Whether the now playing text is displayed.
    private static boolean showsNowPlayingText() {
        // Now-playing text display is on for this screen.
        return true;
    }

    // Whether the audio cache is used.
    private static boolean isCacheEnabled() {
        // The audio cache is off for this screen.
        return false;
    }

    // Default repeat mode of the playlist.
    private static Playlist.RepeatMode defaultRepeatMode() {
        // Lists installed by the playlist receiver start with repeat OFF, whatever mode was in use
        // before.
        return Playlist.RepeatMode.OFF;
    }

    // Formats a time position.
    private static String formatTime(int position) {
        // Delegates to TimeFormatter, so polled positions and broadcast positions are shown in the
        // same format.
        return TimeFormatter.format(position);
    }

    // Returns true if the cached file exists.
    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service is not bound, when the name is null or empty, or when no
        // file exists at the path the cache service gives for that name; true only when every
        // check passes.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Stops the blinking of the time view.
    private void stopBlinking() {
        // Acts only once the time view exists; forcing VISIBLE keeps an interrupted blink from
        // leaving the time hidden.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts the blinking of the time view.
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    // Resets the seekbar and the time view.
    private void resetSeekBar() {
        // The seek bar is looked up lazily; when the layout has none, only the time text resets.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands the given playlist to the audio service, keeping the current track in step.
    private void syncWithService(Playlist newPlaylist) {
        // Does nothing unless both the service and the new list exist. When the service already
        // holds a list, its current track and playback state are carried over to the new list
        // before the new list is handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing a list with different content keeps that list, and the new
                    // list is not handed over at all.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Starts from the service list's own index, but trusts it only when that slot
                    // still holds the item the service is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the new list is searched for the playing item, first as an item
                    // and then by URI. Example: the playing item is not at the service list's
                    // index 4, but sits at 6 in the new list, so the search yields 6. No playing
                    // item, or no match, gives -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state, so the new list reports the same playing or
                // paused state as the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // PlaylistManager broadcast receiver.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's five broadcasts. Loaded and expanded both install
         * Radio93244_PlaylistManager.getCurrentPlaylist as the screen's list; not-loaded falls
         * back to expanding from the resources; saved has no effect; errors matter only for
         * expansion, where they stop the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Sync loaded playlist with playlist from service.
                boolean serviceAttached = false;
                // Decided before the list is replaced: the service counts as attached when it has
                // no list or plays the same content as the old list, and only then does it get the
                // new object directly.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                        serviceAttached = true;
                }

                // Set repeat and shuffle modes.
                final Playlist.RepeatMode repeatMode = defaultRepeatMode();
                // Repeat restarts at OFF, while shuffle follows getPlaylistMode, so a saved
                // shuffle choice survives reloading.
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Try to set the given playlist.
                Playlist loadedPlaylist = Radio93244_PlaylistManager.getCurrentPlaylist();
                // The loaded list is read from the manager's static current playlist; a null there
                // leaves the screen unchanged.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync runs before the view refresh, so the list shows the current index
                    // carried over from the service.
                    syncWithService(playlist);

                    // Display new playlist in view.
                    refreshPlaylistView();

                    // Save expanded playlist.
                    savePlaylist();

                    // Re-attach to audio service.
                    if (serviceAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Resume playing, if appropriate.
                    showsDuration();
                    showsCurrentTime();
                    updatePlaybackUi();
                    // A paused service that is playing this list makes the time blink, as after
                    // connecting.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            } else if ("com.pridetia.britishradio.Radio93244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no list was loaded, the list is rebuilt by
                // expanding it from the track resources, which ends in a PLAYLIST_EXPANDED or
                // ERROR broadcast.
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Sync expanded playlist with playlist from service.
                boolean serviceAttached = false;
                // Same attachment test as for a loaded list, again taken before the list is
                // replaced.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                        serviceAttached = true;
                }

                // Set repeat and shuffle modes.
                final Playlist.RepeatMode repeatMode = defaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Try to set the given playlist.
                Playlist loadedPlaylist = Radio93244_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);

                    // Display expanded playlist in view.
                    refreshPlaylistView();

                    // Re-attach to audio service.
                    if (serviceAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // The expansion has ended, so the refresh spinner stops whether or not a list came
                // back.
                hideRefreshItem();
            } else if ("com.pridetia.britishradio.Radio93244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.britishradio.Radio93244.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name the enum does not
                    // define; of the known statuses only ERROR_EXPANDING has an effect, stopping
                    // the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // AudioService broadcast receiver.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from the audio service's broadcasts: state changes, position ticks,
         * now-playing text and errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's list, so playback
            // of another list does not change these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show the pause button and stop the blink, Stopped resets
                // the time and shows the play button, and Paused shows the play button and starts
                // the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:

                        // Update the playing title.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Set the play/pause state.
                        setPlayingState(true);

                        // When preparing, stop the blinking and display zeros.
                        stopBlinking();
                        // While preparing, the time shows 0:00 until the first position arrives.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:

                        // Reset the seekbar and show zeros for the time view.
                        resetSeekBar();

                        // Set the play indicator.
                        setPlayingState(false);

                        // Cancel the blink timer.
                        stopBlinking();
                        // A stop clears the title, except when the title shows the no_track text,
                        // which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:

                        // Populate the UI.
                        showsDuration();
                        showsCurrentTime();
                        updatePlaybackUi();

                        // Set the play/pause state.
                        setPlayingState(true);

                        // Cancel the blink timer.
                        stopBlinking();
                        break;

                    case Paused:

                        // Set the play/pause state.
                        setPlayingState(false);

                        // Make the display blink.
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Refresh the list view.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Every state change rebinds all rows, so the list reflects the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {

                // If we're displaying a seek bar and time, update it.
                if (seekBar != null) {

                    // Update the seek bar and time display together.
                    int pos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    // The broadcast position, 0 when the extra is missing, is formatted the same
                    // way as polled positions, and the seek bar moves with it.
                    seekBar.setProgress(pos);
                    setCurrentTime(formatTime(pos));
                } else {

                    // Just update the time display.
                    showsCurrentTime();
                    int pos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setCurrentTime(formatTime(pos));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();

                // Get the now playing string and display it.
                String nowPlaying = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no_track string. Non-empty text is blanked
                // while the service is stopped, unless the title already shows no_track. Example:
                // a stopped service sends a title while the view shows a station name, so the
                // title is set to empty.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {

                // Show an error.
                String error = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                // An error message replaces the title text; a missing message leaves the title as
                // it is.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // AudioCacheService broadcast receiver.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    // SetRingtoneService broadcast receiver.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Formats the currently playing text.
    private String formatTrackText(AudioItem audioItem) {
        // Builds share text from the title, then artist, album and year in brackets separated by
        // commas, then the URI for remote items. Example: title Morning, artist Host and year 2001
        // give Morning (Host, 2001). The result is wrapped in the listening_to string.
        String currentTrack = "";
        if (audioItem != null) {
            String ribbonText = audioItem.title;
            if (ribbonText != null && ribbonText.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    ribbonText += " (";
                    if (hasArtist) {
                        ribbonText += trackArtist;
                        if (hasAlbum) {
                            ribbonText += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            ribbonText += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        ribbonText += trackAlbum;
                        if (hasYear) {
                            ribbonText += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        ribbonText += trackYear;
                    }
                    ribbonText += ")";
                }
                // Remote items append their URI after a space, so the shared text carries the
                // stream address.
                if (audioItem.isRemote()) {
                    if (ribbonText.length() > 0) {
                        ribbonText += " ";
                    }
                    ribbonText += audioItem.uri;
                }
                currentTrack = ribbonText;
            } else {
                // Without a title the URI stands alone, with no bracketed details; a null item or
                // one without title and URI leaves the text empty.
                String assetName = audioItem.uri;
                if (assetName != null && assetName.length() > 0) {
                    currentTrack = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, currentTrack);
    }

    // Gets the analytics event name.
    private static String analyticsEventName() {
        // Yields radio_event, the same string on each call.
        return "Radio".toLowerCase() + "_event";
    }

    // Expands the playlist.
    private void expandPlaylist() {
        // Rebuilds the list from the track resource arrays in the manager service. The builder's
        // list is stored as the manager's current playlist before the EXPAND intent starts, and
        // the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast. Saving after expanding
        // is requested; the spinner starts here and stops in the receiver.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93244.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93244_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio93244/radio_playlist_461289_504518_93244";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        // Repeat starts at OFF while shuffle keeps the user's saved choice.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio93244_PlaylistManager.setCurrentPlaylist(builder.build());

        // Specify the playlist.
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93244_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93244_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93244_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93244_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93244_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    // Refresh the playlist view.
    private void refreshPlaylistView() {
        // Nothing is shown before onCreate has found the RecyclerView.
        if (playlistView == null) {
            return;
        }
        // The adapter is built once, with this activity as its click and context-menu listener;
        // later calls only swap the playlist it shows.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93244));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // See if there's a saved scroll pos.
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        // Restores the row that savePlaybackState stored under listIndex; 0 when none was stored.
        if (sharedPref != null) {
            int listIndex = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Continue playing song automatically, if requested.
        if (playlist != null && audioService != null) {
            // Same auto-play rule as on service connection: a requested track, or track 0, plays
            // only when the service is stopped or paused on another list. Without a bound service
            // the requests wait for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no request pending there is nothing more to do.
                return;
            }
            // Cleared after either branch, so auto-play from the start is acted on once.
            autoPlayOnStart = false;
        }
    }

    // Gets the preferences.
    private SharedPreferences getPrefs() {
        // A named preferences file holding the shuffle and repeat choices, separate from
        // getPreferences, which holds the scroll row and the track.
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
    }

    // Gets the playlist's shuffle mode.
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        // Order of preference: the saved choice, then the screen's list, then the service's
        // setting, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
        // throw.
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode retVal = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (retVal == null) {
            if (playlist != null) {

                // See if playlist is non-null.
                return playlist.shuffleMode;
            }
            if (audioService != null) {

                // Otherwise, use the service's setting.
                return audioService.getShuffleMode();
            }
            retVal = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return retVal;
    }

    // Save the player state.
    private void savePlaybackState() {

        // Save the index of the current playlist view position.
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as when no row is laid out,
            // becomes 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) { pos = 0; }
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    // And, the current track.
                    if (playlist != null) {
                        // With a playlist, the playback state name and the current index are saved
                        // too.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    // Returns true if the audio service is playing the list.
    private boolean isPlayingPlaylist() {
        // True only when the service holds a list with the same content as this screen's list;
        // receivers and buttons use it to tell this screen's playback from any other.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    // Returns true if we can write settings on this system.
    private boolean canWriteSettings() {
        // Before API level M no runtime grant is needed to write system settings, so only M and
        // later ask Settings.System.canWrite.
        boolean bRing = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            bRing = Settings.System.canWrite(this);
        }
        return bRing;
    }

    // Set the play state.
    private void setPlayingState(boolean bPlaying) {
        // The pause button shows only when playing and the service holds this list; in every other
        // case the play button shows instead. The buttons are looked up lazily if onCreate did not
        // find them.
        boolean bShowPlay = (bPlaying && isPlayingPlaylist());

        // Swap the play/pause buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (bShowPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (bShowPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Show a toast.
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once and reused, so quick changes update one toast instead of stacking
            // several.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    // Applies the theme colors to the view.
    private void applyThemeColors(int toolbarColor) {

        // Configure the theme.
        if (toolbarColor == -1) {
            // -1 means no colour was given: the toolbar theme's primary colour is used when the
            // theme attribute resolves, otherwise themeColor keeps its earlier value.
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
                themeColor = toolbarColor;
            }
        } else {
            themeColor = toolbarColor;
        }
        accentColor = themeColor;
        // The accent is re-derived from the toolbar theme with themeColor as its base, or stays
        // equal to themeColor when the attribute does not resolve.
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeId), themeColor);
        }

        // Show colors for the playback controls.
        ImageView button = (ImageView) findViewById(R.id.play);
        // The play, pause and stop images and the title and time text all take themeColor; SRC_IN
        // keeps each image's shape and replaces its colour.
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the ribbon track title and time view colors.
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Update the playback UI components from the service.
    private void updatePlaybackUi() {

        // Does nothing unless the service is playing this screen's list.
        if (audioService != null && isPlayingPlaylist()) {
            // Update the seekbar and time view.
            if (audioService.hasCurrentTrack()) {

                // Update the playing title.
                if (trackTitleView == null) {
                    // The title is refreshed only while trackTitleView is unset; playTrack and
                    // onStop clear that field to force a fresh title here.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update infrequently with a Runnable.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single progress chain even when this runs
                    // repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }

            // Update the play/pause button.
            setPlayingState(audioService.isPlaying());
        }
    }

    // Save the playlist.
    private void savePlaylist() {
        // Hands the current list to the manager through its static slot and asks it to write
        // Radio93244_playlist.json; the outcome arrives as PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93244.PlaylistManager.action.SAVE", null, this, Radio93244_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93244_playlist.json");
        Radio93244_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hide the refresh spinner.
    private void hideRefreshItem() {
        // collapseActionView ends the spinner shown in the action view; refreshSpinning is cleared
        // even when the menu item does not exist yet.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    // Update the refresh options menu item; if the menu isn't ready yet, spin once it is.
    private void updateRefreshItem() {
        boolean spinLater;
        // With a menu item the spinner starts now; without one refreshSpinning stays true, and
        // onCreateOptionsMenu starts the spinner once the menu exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            spinLater = false;
        } else {
            spinLater = true;
        }
        refreshSpinning = spinLater;
    }

    // Check phone.
    private boolean hasPhoneService() {

        // Are we a phone?
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE means
        // there is no phone service.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Saves a track with the specified ringtone type.
    private void setTrackSound(int trackId, int ringtoneType) {

        // Make sure the SD card is there.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Checks run in order: external storage mounted, playlist present, valid index, not a
            // live stream, and phone service for ringtones. Each failure shows its own long toast.
            // Only when every check passes does SetRingtoneService receive the item, the playlist
            // folder and the ringtone type.
            if (playlist != null) {

                // Get the audio item for the track.
                AudioItem item = null;
                // An out-of-range index leaves item null, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackId)) {
                    item = playlist.getItem(trackId);
                }

                // Make sure we can calculate the track id.
                if (item != null) {

                    // See if this is a live stream, if so display an error.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Check if device has a phone service (only for ringtone).
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Set the ringtone in a service.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Get the specified ringtone descriptor.
    private String soundTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display strings for toasts; any other type
        // throws IllegalArgumentException, and the callers in this class pass only those three.
        int retVal;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                retVal = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                retVal = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                retVal = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(retVal);
    }

    /**
     * Called when a request permissions dialog completes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 are the context-menu groups that setTrackSoundChecked passed to
        // requestPermissions, mapped to ringtone, notification and alarm. pendingRingtoneType
        // holds the parked track index and is passed as the track. A denied or empty result does
        // nothing, and both pending values reset afterwards in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    // Shows an alert for request to write to file.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

        // Ask the user for permission to save the file.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // One listener serves both buttons, and callers tell them apart by the which argument;
        // Back goes to the cancel listener instead.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // Requests write settings permission.
    private void requestWriteSettingsPermission(int eventType, final int trackId) {

        // Ask for permission to write system settings.
        pendingPermissionRequest = eventType;
        // The group and track are parked in the pending fields; they stay there until
        // onActivityResult with request code 50 resumes the flow, or until the dialog is declined
        // or cancelled.
        pendingRingtoneType = trackId;

        // Ask the user for permission to save the file.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Handle result.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // User granted permission.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system write-settings screen for this package; its
                                // return lands in onActivityResult with request code 50.
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                // User denied permission.
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // User pressed Back button.
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    // Sets a track sound. Checks for file write permission. If available, saves the file.
    private void setTrackSoundChecked(final int eventType, final int trackId) {

        // Start file write permissions process.
        pendingPermissionRequest = eventType;
        // Storage permission step. Without WRITE_EXTERNAL_STORAGE it either explains first, when
        // the system asks for a rationale, or requests at once with the group as the request code,
        // and then returns; the pending fields carry the work to onRequestPermissionsResult. With
        // the permission it acts now and clears them.
        pendingRingtoneType = trackId;

        // Ask for permission if required.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Ask for permission to save the file.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Handle result.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // User granted permission.
                                        ActivityCompat.requestPermissions(Radio93244.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        // pendingPermissionRequest still holds eventType here, so
                                        // the request code matches the group.
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:

                                        // User denied permission.
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // User pressed Back button.
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, eventType);
            return;
        }

        // Perform the action now.
        switch (eventType) {
            // Group 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; other values
            // do nothing before the reset.
            case 1:
                setTrackSound(trackId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackSound(trackId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    // List click handler required by AudioListAdapter.ItemClickListener.
    @Override
    public final void onItemClick(int trackId) {
        // Negative positions are ignored; any other position goes to playTrack, which does nothing
        // unless the adapter returns an item for it.
        if (trackId < 0) {
            return;
        }
        playTrack(trackId);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    // List context menu handler required by AudioListAdapter.ContextMenuListener.
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses its action as the group id and the row position as the item id, which is
        // how onContextItemSelected gets both back. Track info (group 6) appears only for a real
        // item; ringtone also needs phone service, and ringtone, notification, alarm and share
        // follow their allowed flags.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // <activity> lifecycle callback - called to create an options menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the menu from radio_list_options_menu, pins or removes share, keeps or removes
        // refresh, and then passes the menu to the base class.
        boolean superSuccess = false;

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // If we have share, add it to the action bar as an icon.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If we can't refresh, eliminate the refresh option.
        if (needRefresh) {
            // Holding the refresh item lets updateRefreshItem and hideRefreshItem toggle its
            // spinner later; a spin requested before the menu existed starts now.
            refreshItem = menu.findItem(R.id.refresh);

            // If we're refreshing, show it.
            if (refreshSpinning) {
                updateRefreshItem();
            }
        } else {
            // Without refresh the stored item is cleared, so the spinner helpers leave it alone.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        superSuccess = super.onCreateOptionsMenu(inflater, menu, false);
        return superSuccess;
    }

    // <activity> lifecycle callback - called when a context menu item is selected.
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position and the group id is the action, as set in
        // onCreateContextMenu; an id of -1 or an unknown group goes to the base class, and every
        // group handled here returns true.
        boolean retVal = true;
        final int trackId = item.getItemId();
        if (trackId != -1) {
            int section = item.getGroupId();
            switch (section) {
                case 6:
                    // Track info.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is parked in trackInfoItem and dialog 3, the progress
                            // dialog, is shown; onPrepareDialog then starts the fetch that ends in
                            // dialog 2.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Ringtone.
                    if (ringtoneAllowed) {
                        // Ringtone: with system-settings write access it goes straight to the
                        // storage permission step, otherwise it asks for write access first.
                        // Notification and alarm follow the same pattern.
                        if (canWriteSettings()) {
                            setTrackSoundChecked(1, trackId);
                        } else {
                            requestWriteSettingsPermission(1, trackId);
                        }
                    }
                    break;
                case 2:
                    // Notification sound.
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setTrackSoundChecked(2, trackId);
                        } else {
                            requestWriteSettingsPermission(2, trackId);
                        }
                    }
                    break;
                case 3:
                    // Alarm sound.
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setTrackSoundChecked(3, trackId);
                        } else {
                            requestWriteSettingsPermission(3, trackId);
                        }
                    }
                    break;
                case 4:
                    // Share.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackId);
                            // The share text comes from formatTrackText, and the theme colour name
                            // is the fallback when that text is empty; the plain-text ACTION_SEND
                            // intent starts only when an item was found.
                            if (audioItem != null) {

                                // Show an intent chooser for sharing.
                                String shareMessage = formatTrackText(audioItem);

                                // If no playing song, say "Listening to..."
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, ThemeColors.getColorName(this, fallbackTitle));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11:
                    // Cache the track and play it once it's downloaded.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackId);
                        // Only downloadable, non-live items are cached. A play intent for this
                        // track and list, carrying a PendingIntent that reloads
                        // Radio93244_playlist.json, is wrapped in a PendingIntent and handed to
                        // the cache as the auto-play action. A bound cache service takes it
                        // directly, otherwise a DOWNLOAD intent carries it.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent here gets a fresh request code from
                            // RequestCodes.next.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackId);
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93244_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio93244_PlaylistManager.createLoadIntent(this, "Radio93244_playlist.json");
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Queue the track in the cache.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Queues the file without auto-play: directly when the cache is bound,
                            // otherwise through a DOWNLOAD intent with AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {

                                // Queue the file through the cache service intent.
                                Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Download the track.
                    if (playlist != null && cacheService != null) {
                        // A download needs a bound cache service; without one nothing happens.
                        AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem != null) {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play the track.
                    playTrack(trackId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause the track.
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service holds this list and the chosen
                        // row is its current track; auto-play is switched off first, and the
                        // action goes out as a bare start intent.
                        boolean isPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId));
                        if (isPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // A pause uses startService. (Send it an intent with just the action.)
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop the track.
                    if (audioService != null && playlist != null) {
                        boolean isPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId));
                        if (isPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // A stop uses startService. (Send it an intent with just the action.)
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Resume the track.
                    boolean bResumed = false;
                    if (audioService != null && playlist != null) {
                        // For the current track of this list, playback stops and the cached
                        // progress resets to 0 if the cache is bound; the rows redraw either way.
                        // For any other track both the reset and the redraw need the bound cache.
                        boolean isPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId));
                        if (isPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(trackId), 0);
                            }
                            bResumed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(trackId), 0);
                                bResumed = true;
                            }
                        }
                        if (bResumed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the cached track.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem != null) {
                            // Deletes the cached copy directly when the cache is bound, otherwise
                            // through a DELETE intent.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    retVal = super.onContextItemSelected(item);
                    break;
            }
        } else {
            retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }

    // <activity> lifecycle callback - handles the selected item in the options menu.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items set bHandled; anything left false, including the shuffle items, also goes
        // to the base class.
        boolean bHandled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they fall through to the base class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    bHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    bHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    bHandled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                bHandled = true;
                break;
            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bHandled = true;
                break;
            case R.id.share:
                String currentTrack = "";
                // Share text prefers the service: its now-playing text, unless it is no_track,
                // wrapped in listening_to, plus the URI for remote items. Without a current
                // service track it uses the list's current item, and failing both the theme colour
                // name.
                if (audioService != null && audioService.hasCurrentTrack()) {

                    // Get the current track text.
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
                        currentTrack = getString(R.string.listening_to, trackText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        currentTrack += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentTrack = formatTrackText(playlist.getCurrentItem());
                }

                // If no playing song, say "Listening to..."
                if (currentTrack.length() == 0) {
                    currentTrack = getString(R.string.listening_to, ThemeColors.getColorName(this, fallbackTitle));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrack);
                startActivity(intent);
                bHandled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before the expansion replaces the list, so
                // refreshPlaylistView can restore it afterwards.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                bHandled = true;
                break;
            default:
                break;
        }
        if (!bHandled) {
            bHandled = super.onOptionsItemSelected(item);
        }
        return bHandled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // <activity> callback - called when the write settings screen returns.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the system write-settings screen. If write access is now granted
        // and a request is parked, the flow resumes at the storage permission step; otherwise the
        // pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    setTrackSoundChecked(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // <activity> lifecycle callback - called when the instance state is saved.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the track info dialog state, the refresh flags and the title so onCreate can
        // rebuild them. The dialog's scroll offset is read live from its scroll view, and only
        // while the dialog is showing.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // <activity> lifecycle callback - called when the instance state is restored.
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // The saved state is read back in onCreate, so nothing more is done here.
        super.onRestoreInstanceState(inState);
    }

    // <activity> lifecycle callback - called when we're restarting.
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart: a stored EXPANDED status expands again,
        // and a SAVED status reloads the file with an age limit of 86400000 ms (24 hours). Other
        // statuses leave the list alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93244_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    // <activity> lifecycle callback - called when we're resuming.
    @Override
    protected void onResume() {
        super.onResume();
    }

    // Called when the configuration is retained across a change.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is carrying state over; onPause clears the mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // <activity> lifecycle callback - called when we're pausing.
    @Override
    protected void onPause() {
        super.onPause();
        // Saving the scroll row and the track on each pause keeps them current for
        // refreshPlaylistView and later runs.
        savePlaybackState();
        configRetained = false;
    }

    // <activity> lifecycle callback - called when we're stopping.
    @Override
    protected void onStop() {
        super.onStop();
        // Undoes onStart. It saves the list unless the manager is already saving or expanding,
        // cancels the cache task, unbinds both services, unregisters the receivers, and stops the
        // progress and blink timers.
        if (playlistExpandable && !Radio93244_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stop the progress updates and the paused blink; onServiceConnected starts them again once
        // onStart binds.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        // Dropping the cached views makes setTrackTitle and resetSeekBar look them up again, and
        // makes updatePlaybackUi refresh the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    // <activity> lifecycle callback - called when we're starting.
    @Override
    protected void onStart() {
        super.onStart();
        // Reads the stored player type, binds the services, registers the three receivers, and
        // syncs the controls with whatever the service is doing.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the audio service unless it is already bound or a bind is pending; the start
        // action and player type ride on the binding intent. The cache service is bound on every
        // start.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Create a broadcast receiver for audio service notices; register with the broadcast service.
        if (audioReceiver == null) {
            // Each receiver is registered once per start with the local broadcast manager, for the
            // actions its sender broadcasts.
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        // Create a broadcast receiver for ringtone service notices; register with the broadcast service.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create a broadcast receiver for playlist service notices; register with the broadcast service.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93244.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the playback user interface.
        updatePlaybackUi();
    }

    // <activity> lifecycle callback - called when we're destroying ourselves.
    @Override
    protected void onDestroy() {
        // Cancels any running track info fetch and drops the parked item and the service reference
        // before the base class tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        // Clear out the service reference.
        audioService = null;
        super.onDestroy();
    }

    // <activity> callback - called when the user leaves the activity.
    @Override
    protected void onUserLeaveHint() {
    }

    // AndromoActivity overrides.
    @Override
    protected String getActivityTypeForAnalytics() {
        // Analytics labels this screen by the type Radio and by its activity title string.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93244_activity_title);
    }

    // <AndromoActivity> override - sets the activity's content view.
    @Override
    protected void setContentView() {
        // audio_main supplies the RecyclerView, the content ad area and the music_controls stub
        // that onCreate fills in.
        setContentView(R.layout.audio_main);
    }

    // <AndromoActivity> override - determines whether toolbar should be the action bar (default) or not.
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // <AndromoActivity> override - not a detail activity.
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // AndromoActivity override.
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // AndromoActivity override.
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // <activity> lifecycle callback - return whether the parent is reachable.
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // <AndromoActivity> override - called when the toolbar colors are known.
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls alone; the text colour goes to applyThemeColors,
        // where -1 means falling back to the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    // <AndromoActivity> override - called during the creation of the Activity.
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Always call the superclass first.
        super.onCreate(savedInstanceState);

        // Order matters: the broadcast manager and views are set up before state is restored, and
        // loading starts only after the saved flags and auto-play requests are known.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93244_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by radio_controls; with no inflated id the new root keeps the
            // id from its own layout. A failed inflate hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            boolean inflated = stub.inflate() != null;
            if (!inflated) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up once and report their clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Configure the RecyclerView.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again when rows change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Recover state.
        if (fallbackTitle == -1) {
            fallbackTitle = ThemeColors.getAccentColor(this);
        }
        boolean hasTrackInfo = false;
        // Restores the track info dialog state, the title, the refresh flags and expandability
        // from onSaveInstanceState; a saved title is shown at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A requested track counts only on a fresh launch; after recreation autoPlayTrack is
            // -1, so the track is not started again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play from the start likewise needs a fresh launch that did not come from a
        // notification.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // Playlist: check for work in progress in the playlist manager.
        if (!Radio93244_PlaylistManager.isLoadingOrExpanding(this)) {

            // Playlist: see how we can display the current playlist (expandable, load from file, or expand from asset).
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93244_track_types, R.array.Radio93244_track_files);
            // With the manager idle, an expandable list loads from its saved file with needRefresh
            // set, and otherwise the list is built here from the resource arrays and shown at
            // once. With the manager busy, its broadcasts deliver the list later.
            if (playlistExpandable) {

                // Load the playlist in a separate service.
                needRefresh = true;
                // The age limit is 0 when a track info dialog was pending or showing, and 86400000
                // ms otherwise.
                loadPlaylist(hasTrackInfo || showingTrackInfo ? 0L : 86400000L);
            } else {

                // Expand the playlist here, for eventual display.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio93244/radio_playlist_461289_504518_93244";
                builder = builder.withResources(this, R.array.Radio93244_track_files, R.array.Radio93244_track_titles, R.array.Radio93244_track_descriptions, R.array.Radio93244_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Update the view.
                refreshPlaylistView();
            }
        } else {

            // Load for expandability.
            if (savedInstanceState == null) {
                // Expandability is recomputed only on a fresh launch; after recreation the saved
                // flags stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio93244_track_types, R.array.Radio93244_track_files);
                needRefresh = playlistExpandable;
            }

            // Show the refresh spinner while an expansion is running.
            if (Radio93244_PlaylistManager.isExpanding(this)) {
                // A running expansion shows the spinner, deferred until the menu exists if needed.
                updateRefreshItem();
            }
        }

        // Set the volume of the music stream to be controllable by the hardware volume buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // See if we're running to display ads.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the current rotation in lastRotation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors use the toolbar theme until onToolbarSwatchReady supplies a
        // real colour.
        applyThemeColors(-1);
    }

    // AndromoActivity override - called when an asynchronous ad load has completed.
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // <activity> lifecycle callback - called the first time a dialog is requested.
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info from the trackInfo fields, and both of its exits clear
        // showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it stops the
        // fetch and removes the dialog so it is built again next time.
        switch (id) {
            case 2:
                // Track info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackInfoDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                return trackInfoDialogBuilder.setIcon(R.drawable.ic_note_dark).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
                }).create();

            case 3:
                // Track info progress dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // callback when a user cancels the connection
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    // <activity> lifecycle callback - called each time a dialog is shown; used to configure the dialog and request info.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section (artist, album, year, stream and description) shows its heading, line
            // and text when its value is non-empty and hides all three otherwise; the title falls
            // back to track_has_no_title.
            case 2:

                // Fills the dialog with data.
                if (showingTrackInfo && trackInfoView != null) {

                    // Show the title.
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View ribbon = trackInfoView.findViewById(R.id.artist_heading);
                    View ribbonText = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (ribbon != null) {
                            ribbon.setVisibility(View.VISIBLE);
                        }
                        if (ribbonText != null) {
                            ribbonText.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (ribbon != null) {
                            ribbon.setVisibility(View.GONE);
                        }
                        if (ribbonText != null) {
                            ribbonText.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    ribbon = trackInfoView.findViewById(R.id.album_heading);
                    ribbonText = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (ribbon != null) {
                            ribbon.setVisibility(View.VISIBLE);
                        }
                        if (ribbonText != null) {
                            ribbonText.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (ribbon != null) {
                            ribbon.setVisibility(View.GONE);
                        }
                        if (ribbonText != null) {
                            ribbonText.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    ribbon = trackInfoView.findViewById(R.id.year_heading);
                    ribbonText = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (ribbon != null) {
                            ribbon.setVisibility(View.VISIBLE);
                        }
                        if (ribbonText != null) {
                            ribbonText.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (ribbon != null) {
                            ribbon.setVisibility(View.GONE);
                        }
                        if (ribbonText != null) {
                            ribbonText.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    ribbon = trackInfoView.findViewById(R.id.shoutcast_heading);
                    ribbonText = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (ribbon != null) {
                            ribbon.setVisibility(View.VISIBLE);
                        }
                        if (ribbonText != null) {
                            ribbonText.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (ribbon != null) {
                            ribbon.setVisibility(View.GONE);
                        }
                        if (ribbonText != null) {
                            ribbonText.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    ribbon = trackInfoView.findViewById(R.id.description_heading);
                    ribbonText = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (ribbon != null) {
                            ribbon.setVisibility(View.VISIBLE);
                        }
                        if (ribbonText != null) {
                            ribbonText.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the scroll position of the dialog body.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting waits until the scroll view has laid out its new text,
                                // so the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (ribbon != null) {
                            ribbon.setVisibility(View.GONE);
                        }
                        if (ribbonText != null) {
                            ribbonText.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:

                // Launch the async task to get the stream info.
                final AudioItem item = trackInfoItem;
                // Starts the fetch for the parked item: live streams get stream metadata, assets
                // are read through a file descriptor, and other items go through StreamInfoTask.
                // Every path ends by removing dialog 3 and showing dialog 2.
                if (item != null) {
                    // A stream URL that failed last time is not fetched again; its dialog shows
                    // with empty metadata.
                    if (item.type.isLiveStream()) {
                        final String urlString = item.uri;

                        // See if the URL is new.
                        if (isNewHtml(urlString)) {
                            trackInfoItem = item;
                            StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
                                    // Bad HTML means the page could not be read as metadata;
                                    // onError remembers the URL so the next request skips the
                                    // fetch.
                                    if (badHtml != null) {
                                        onError(badHtml);
                                    } else {
                                        onInfoReady(info);
                                    }
                                }

                                public void onInfoReady(final ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                public void onError(String error) {
                                    showTrackInfo(item, ShoutcastInfo.empty());

                                    // Remember the URL.
                                    lastBadHtml = urlString;
                                }
                            };

                            // Go get the Shoutcast info.
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            infoTask = task;
                            task.execute(new String[]{urlString});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(AudioItem details) {
                                if (details == null) {
                                    onError(null);
                                } else {
                                    onInfoReady(details);
                                }
                            }

                            public void onInfoReady(final AudioItem info) {
                                // Task callbacks post through handler, so the dialog changes run
                                // on the main thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // The title and description come from the playlist item;
                                        // artist, album and year come from the fetched details.
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = info.album;
                                        trackInfoArtist = info.artist;
                                        trackInfoYear = info.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }

                            public void onError(final String error) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        // On error the fetched fields are blanked, but the dialog
                                        // still opens with the title and description.
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String urlString = item.uri;
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder stations and file a.mp3 open stations/a.mp3.
                                final String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    urlString = folder + "/" + urlString;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(urlString);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // An unreadable asset clears the task and the parked item and
                                // shows the dialog with the basic fields only.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no parked item the progress dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    // Task fetching the track info.
    TrackInfoTask infoTask;

    // Fields for track info dialog.
    private View trackInfoView;
    /**
     * Values shown in dialog 2, kept as fields so onSaveInstanceState can carry them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    /**
     * Stream metadata text assembled by setTrackInfo; blank for items that are not live streams.
     */
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is saved, and after
     * recreation it makes onCreate load the list with age limit 0.
     */
    AudioItem trackInfoItem;
    /**
     * True while dialog 2 should be visible; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog body, saved while the dialog is showing and applied on the next
     * prepare.
     */
    int trackInfoScrollY;

    // Last stream URL whose info could not be fetched.
    volatile String lastBadHtml;

    // Loads the saved playlist in the background.
    private void loadPlaylist(long fileAgeLimit) {
        // Asks the manager to load Radio93244_playlist.json, passing fileAgeLimit as the maximum
        // age in milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93244.PlaylistManager.action.LOAD", null, this, Radio93244_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93244_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", fileAgeLimit);
        startService(intent);
    }

    // Launches the audio service at the given track.
    private void playTrack(int trackId) {

        // Set the track index in the playlist.
        if (playlist != null) {
            // The index is set on the screen's list first, so the service receives the list
            // already pointing at the track.
            playlist.setCurrentIndex(trackId);
        }

        // Get the audio item.
        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter; without an item nothing is played.
            item = adapter.getItem(trackId);
        }
        if (item != null) {
            // Without a service reference nothing is started.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Auto-play is off for explicit plays, and the play action carries the track
                // index.
                audioService.setAutoPlay(false);

                // Start playing.
                Intent intent;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackId);
                startService(intent);

                // Update the display.
                trackTitleView = null;
                // If not yet bound, the play intent doubles as the bind intent and
                // onServiceConnected refreshes the UI; if bound, the UI refreshes now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    // Fills the track info fields from the item and its stream metadata.
    private void setTrackInfo(AudioItem metadataItem, ShoutcastInfo metadataInfo) {
        String metadata;
        // With real metadata the title gains the current song after two line breaks, and a
        // five-line block lists online status, listeners, peak, maximum and bitrate. Example:
        // title Station and song Tune give Station, a blank line, then Tune. Without metadata only
        // the item title is used, and artist, album and year are blanked in both cases.
        if (metadataInfo != null && metadataInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadataInfo.getSongTitle().length() > 0 ? metadataItem.title + newline + newline + metadataInfo.getSongTitle() : metadataItem.title;
            // A status of 0 reads as offline; any other value reads as online.
            metadata = getString(metadataInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, metadataInfo.currentListeners, metadataInfo.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, metadataInfo.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, metadataInfo.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, metadataInfo.bitrate);
        } else {
            trackInfoTitle = metadataItem.title;
            metadata = "";
        }
        trackInfoShoutcast = metadata;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = metadataItem.description;
    }

    // Shows the track info dialog.
    private void showTrackInfo(AudioItem item, ShoutcastInfo icyInfo) {
        // Clearing the task and the parked item first means a later cancel of the progress dialog
        // finds nothing to stop.
        infoTask = null;
        trackInfoItem = null;

        // Show the metadata.
        if (handler != null) {
            final AudioItem metadataItem = item;
            final ShoutcastInfo metadataInfo = icyInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 goes away before dialog 2 is filled from the new fields, which also
                    // stay ready for rotation.
                    removeDialog(3);

                    // Save the current values in case we are rotated so that they can be restored.
                    setTrackInfo(metadataItem, metadataInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(metadataItem.uri);
                }
            });
        }
    }

    // Handle button presses.
    @Override
    public void onClick(final View v) {
        if (v != null) {
            switch (v.getId()) {

                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        // Play starts the current index of the screen's list, or 0 when there is
                        // no list, and hands the list to the service first.
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        // Specify which track to start with.
                        int trackId = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackId);
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.prev:
                    // Previous and next go to the service only when it plays this list; otherwise
                    // only the screen's list moves and the rows redraw, with no sound started.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {

                        // Update the UI so it's in step with the audio service.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from
                    // getPlaylistMode, and toasts the new state.
                    Playlist.ShuffleMode current = getPlaylistMode();
                    if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // The cycle goes OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
                    // back to OFF, starting from the playlist's current mode.
                    Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Sets the repeat mode.
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        // Applies the mode to the service and to the screen's list, stores its name under
        // REPEAT_MODE, and shows the status as a toast when one is given.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    // Sets the shuffle (playlist) mode.
    private void setPlaylistMode(Playlist.ShuffleMode mode, String status) {
        // Shuffle goes onto the screen's list and onto the service's list, which may be separate
        // objects, and is stored under PLAYLIST_MODE, where getPlaylistMode reads it first.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    // Set the track title text.
    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so the title still reaches the saved
        // state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Returns true if the URL differs from the last one whose info could not be fetched.
    private boolean isNewHtml(String url) {
        // A null URL counts as not new; any other URL is new unless it equals lastBadHtml.
        boolean isNew = false;
        if (url != null && !url.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    // Sets the track's time display.
    private void setCurrentTime(String currentTime) {
        // Looked up lazily, and skipped when the layout has no time view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    // Brings the cache states of the playlist items in step with the cache files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reads everything through activity, which must be set before execute. In the background
         * it walks each playlist item, matching cache flags with files on disk and cache states
         * with the player, and returns whether anything changed.
         */
        Radio93244 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageReadable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item is taken only when the service plays this list; otherwise
                    // AudioItem.empty() is used instead.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag without a readable file is cleared.
                                    if (!(storageReadable && activity.isCachedFileAvailable(uri))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download gets its cached flag when the file is
                                    // readable, and otherwise falls back to state NONE.
                                    if (storageReadable && activity.isCachedFileAvailable(uri)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto-download is allowed; an
                                // item still marked playing or streaming that is not the current
                                // item of this list becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state mirrors the player: streaming or playing,
                            // paused, or left untouched when the player is neither.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the flag and file checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReadable && activity.isCachedFileAvailable(uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFileAvailable(uri)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result is boxed, since this AsyncTask is untyped.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows redraw only when the task finished without being cancelled and changed
            // something.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
