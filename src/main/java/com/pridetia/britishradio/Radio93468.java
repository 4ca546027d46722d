/*
 * Shows a radio playlist as a scrolling list with play, pause and stop controls, and drives a
 * bound background audio service that does the actual playback. onCreate builds the playlist
 * straight from resource arrays, or asks a playlist manager service to load or expand it; the
 * manager answers through local broadcasts. onStart binds the audio and cache services and
 * registers the receivers, and onStop undoes each of these steps. The playlist field, the
 * audioService reference and the auto-play flags are shared by the connection callbacks, the
 * receivers and refreshPlaylistView. The context menu opens track info dialogs filled by
 * background tasks, sets ringtones after a two-step permission flow, and shares track text.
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
 * Serves as the click listener, the row click listener and the context menu listener all at once.
 * refreshPlaylistView passes this activity to the adapter in all three roles, so row taps arrive
 * in onItemClick and long presses arrive in onCreateContextMenu.
 */
public class Radio93468 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /*
     * Fields
     */

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity. isParentReachable asks it whether a parent
     * activity can be reached, passing the string "material".
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    /**
     * Set once in onCreate from ThemeColors.getAccentColor, and only while it is still -1. When no
     * track text is available, both share paths turn it into a name with ThemeColors.getColorName.
     */
    int sourceId = -1;

    // Permissions
    private int pendingPermissionCode = -1;
    /**
     * Pairs with pendingPermissionCode to remember which ringtone kind (1 ringtone, 2
     * notification, 3 alarm) and which row to apply once a permission answer comes back. -1 in
     * either field means nothing is pending. Refusing, cancelling, a finished result, or a
     * completed set all reset both fields.
     */
    private int pendingTrackIndex = -1;

    // Playlist
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that the manager service has to expand. In
     * that case the list is loaded or expanded asynchronously, saved in onStop and refreshed in
     * onRestart. When false, onCreate builds the list at once. The flag is kept across recreation
     * in the instance state.
     */
    private boolean playlistExpandable;

    // Views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The seek bar is never looked up in onCreate. Only the Stopped broadcast finds it, and onStop
     * clears it again, so the progress code checks for null and updates only the time text when it
     * is missing.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * showToast reuses this single toast, so a new message replaces the text on screen instead of
     * queuing a second toast.
     */
    private Toast toast = null;

    // Colors
    private int currentColor = -536870913;
    /**
     * currentColor tints the control icons and texts, and applyToolbarColors replaces it.
     * accentColor is derived from the toolbar theme in that same method, starting from
     * currentColor.
     */
    private int accentColor = -536870913;
    /**
     * Background color of the music controls. onToolbarSwatchReady sets it only when the swatch
     * reports a color other than -1.
     */
    private int toolbarColor;

    // Context menu options
    private boolean ringtoneAllowed = false;
    /**
     * The ringtone, notification, alarm and share flags are checked twice: when building the
     * context menu and again when an entry is chosen. A disabled kind therefore neither appears in
     * the menu nor runs.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu to decide whether the toolbar share item is kept and forced into
     * the toolbar, or removed from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the blink shown while paused. Each blinkTimer tick flips it after applying it.
     */
    private boolean blinkOn = false;
    /**
     * Created along with the activity, so it posts to the main thread. Dialog changes requested
     * from task callbacks are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded near the end of onCreate.
     */
    private int displayRotationValue = -1;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and set to null in onStop. Each start and stop pair therefore registers a
     * receiver exactly once.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained first thing in onCreate. It has to exist before onStart registers the receivers
     * with it.
     */
    private LocalBroadcastManager broadcastManager;

    // Background service
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder's serviceRef in onServiceConnected. It stays null until the first
     * connection and becomes null again in onDestroy, so most uses check it first.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so that onStart does not bind a second time while a
     * connection is still pending. onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceBinding = false;
    /**
     * Once connected, hands the activity's playlist to the service or adopts the service's
     * matching one, refreshes the controls, and serves any auto-play request that
     * refreshPlaylistView could not serve yet because the service was not bound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder, and the object its serviceRef points to is cast
            // to AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlist handoff below. They therefore show
            // whatever the service already held for this list when the bind completed.
            updatePlaybackUi();
            // If the service is already paused on this playlist, the time blink starts again,
            // because onStop stopped the blink when the activity went away.
            if(audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if(playbackState == AudioService.PlaybackState.Paused) {
                    if(blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if(playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's list.
                // Auto-play is turned off so that only the explicit requests below can start
                // playback.
                if(playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Radio93468.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance, so both share one current index and playback state. The
                    // adapter is pointed at that instance.
                    if(Radio93468.this.playlist.isSameAs(playlist)) {
                        Radio93468.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Need a new adapter since we have a new playlist
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // An explicit track index from the launching intent takes priority over the
                // generic auto-play of track 0. Both flags are cleared so the request runs only
                // once. As in the list refresh, it plays only when the service is stopped, or
                // paused on another playlist.
                boolean samePlaylists = Radio93468.this.playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or as paused while on
                // another playlist. Example: a service paused on this same list gives false, so
                // coming back to the activity does not restart the track.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylists;
                if(autoPlayTrackIndex >= 0) {
                    if(canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    needAutoPlay = false;
                }
                else {
                    if(needAutoPlay) {
                        if(canAutoPlay) {
                            playTrack(0);
                        }
                        needAutoPlay = false;
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until the next
            // connection replaces it or onDestroy clears it.
            serviceBound = false;
        }
    };

    // Status
    private String statusText;

    // Menus
    private MenuItem refreshMenuItem;

    // Caching
    private AudioCacheService audioCacheService;
    /**
     * Set when the cache service connects, and cleared both in onStop and on an unexpected
     * disconnect.
     */
    private boolean cacheBound;
    private CacheSession serviceTask;
    /**
     * Runs on every bind, which happens on every onStart because onStop always unbinds. selectFile
     * is called before mergeAndDelete each time.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93468_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceTask = null;
        }
    };

    /**
     * If one is running, onStop cancels it and clears this field.
     */
    private Radio93468.CacheSyncTask cacheSyncTask;

    // Blinks the time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick switches the time text between visible and invisible. Every place that
            // stops the timer also sets the text visible, so it never stays hidden after blinking
            // ends.
            if(timeCurrentView != null) {
                if(blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and time display once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    // getPosition returns -1 when there is no position; the time text then shows
                    // 0:00.
                    int seekPosition = audioService.getPosition();
                    if(seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    // The runnable reposts itself one second later only while the service is
                    // playing. The chain ends on its own once playback pauses or stops, and
                    // updatePlaybackUi starts it again.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next run is posted on
                // the time view instead.
                int seekPosition = audioService.getPosition();
                if(seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    setTimeText("0:00");
                }
                if(audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Get Track Info
    String trackInfoTitle;
    /**
     * These track info fields hold the text that the details dialog (id 2) shows. fillTrackInfo or
     * the tag listener fills them, and they are saved in the instance state so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), read in
     * onPrepareDialog, and saved as a parcelable. A restored non-null value makes onCreate treat
     * track info as showing.
     */
    AudioItem pendingItem;
    /**
     * The fetch currently running. It is cancelled when the progress dialog is cancelled or in
     * onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated each time dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the details dialog is meant to be visible. Its OK button and cancelling both
     * clear it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the details text. onSaveInstanceState records it, showTrackInfo and the tag
     * listener reset it to 0, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Holds the badHtml value from the last stream metadata lookup that reported one. isNewHtml
     * compares a stream uri against it; when the two are equal, the details show without another
     * lookup.
     */
    volatile String lastBadHtml;

    // Runtime state
    private boolean retainingInstance;
    /**
     * True only on a fresh launch that did not come from a notification. The first of
     * onServiceConnected or refreshPlaylistView to find both a playlist and a service consumes it
     * by playing track 0.
     */
    private boolean needAutoPlay;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. It is
     * read only when there is no saved state, and it takes priority over needAutoPlay.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and is
     * kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh animation requested before the menu existed. onCreateOptionsMenu starts
     * the animation once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;

    /*
     *
     * Private methods
     *
     */

    private SharedPreferences getAudioPreferences() {
        // A named preferences file that holds the shuffle and repeat modes. It is separate from
        // the activity-private preferences from getPreferences, which hold the list position and
        // playback state.
        SharedPreferences prefs = getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private void savePlaybackState() {
        /*
         * Song list and current track/position are tied to each other within same save so they stay in sync
         */

        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is saved. findFirstCompletelyVisibleItemPosition returns -1
        // when no row is fully visible, and that case is stored as 0.
        int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (itemIndex == -1) {
            itemIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", itemIndex);
                if(playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                // refreshPlaylistView reads listIndex back later.
                editor.commit();
            }
        }
    }

    /**
     * True when the service's playlist counts as the same as this activity's according to
     * isSameAs. It says nothing about whether audio is actually playing, only which list the
     * service holds.
     */
    private boolean isPlayingThisPlaylist() {
        if(audioService != null && playlist != null) {
            Playlist playlist = audioService.getPlaylist();
            if (this.playlist.isSameAs(playlist)) {
                return true;
            }
        }
        return false;
    }

    // Permissions
    private boolean canWriteSettings() {
        // From API 23 (M) on, WRITE_SETTINGS needs a separate grant that the user gives on a
        // system screen. Earlier versions grant it at install time, so true is returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canWrite = Settings.System.canWrite(this);
            return canWrite;
        }
        return true;
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult checks again and continues the
     * ringtone flow. Any other button, or cancelling the dialog, clears the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
        pendingPermissionCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: // PERMIT
                        // Start the write settings activity and then return in activity result
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        Radio93468.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: // REFUSE
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Also returns true when the telephony service is unavailable (null). Only a device that
     * reports PHONE_TYPE_NONE counts as having no phone; there the ringtone menu entry is hidden
     * and setAudioAs refuses ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view is what shows the animation. If the menu has not
     * been built yet, the request is stored in startProgressWhenReady instead.
     */
    private void startRefreshAnimation() {
        // If the menu item isn't ready, just set the request and call later
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is cleared as well, so a menu built later does not start an animation
     * that is no longer wanted.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is bound and holds this activity's playlist. In that case it
     * writes the time text, restarts the once-a-second updater while playing, and switches the
     * play and pause buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if(audioService.hasCurrentTrack()) {
                    // The title is written only while trackTitleView is null. onStop and playTrack
                    // arrange that by clearing it, so the title is refreshed after a restart or a
                    // new track; setTitleText then finds the view again.
                    if(trackTitleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if(seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // A pending update is removed first, so only one chain of updates runs.
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else {
                    setTimeText("0:00");
                }
                boolean startPlayback = audioService.isPlaying();
                updatePlayPauseButtons(startPlayback);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist, so while another list plays this screen shows play. The buttons
     * are looked up lazily if still missing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist object goes to the manager through its static current-playlist slot, not
     * through the intent. It is set before the service is started, and only the file name travels
     * in the extras.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93468.PlaylistManager.action.SAVE", null, this,
                Radio93468_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93468_playlist.json");
        Radio93468_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read Radio93468_playlist.json, accepting a saved file up to maxAgeMillis
     * old. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93468.PlaylistManager.action.LOAD", null, this,
                Radio93468_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93468_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from the expander settings, then asks it to expand
     * the tracks named by the four resource arrays and to save the result. The refresh animation
     * runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.pridetia.britishradio.Radio93468.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93468_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93468/radio_playlist_461289_504518_93468";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from the saved preference, while repeat always starts at OFF; the
        // receivers apply the same two rules to loaded and expanded lists.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio93468_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93468_track_files);
        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93468_track_titles);
        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93468_track_descriptions);
        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93468_track_types);
        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93468_playlist.json");
        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps in the new playlist. It then
     * restores the scroll row saved by savePlaybackState and serves pending auto-play requests
     * under the same stopped-or-paused-elsewhere rule as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93468));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // While the service is not bound, both requests stay pending for onServiceConnected. Once
        // served, both are cleared even if playback was not allowed; with neither pending, the
        // method returns early.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylists = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylists) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                if (!needAutoPlay) {
                    return;
                }
                boolean samePlaylists = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylists) {
                    playTrack(0);
                }
            }
            needAutoPlay = false;
        }
    }

    // Hands the new playlist to the service, keeping the service's current track when it plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service list that matches the activity's playlist field is replaced without
                // any index work. Otherwise the new list is handed over only if isSameAs counts it
                // as the same playlist; if not, the method returns and the service keeps its list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only when its item at that index is
                    // the service's current item. Otherwise the current item is looked up in the
                    // new list, first as an item and then by uri. Example: index 4 holds another
                    // item, the current one sits at 2 in the new list, so 2 is used.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // -1, or an index outside the new list, leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Whenever the service already had a list, its playback state is copied into the
                // new list, so the new list reports the same state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns the saved mode, else the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // valueOf throws IllegalArgumentException if the saved name is not a ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be the same
     * object. It then stores the mode under PLAYLIST_MODE, where getPlaylistMode finds it for
     * later builds and loads. A toast appears only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through setRepeatMode rather than through its
     * playlist object. The activity's list is updated as well, and the mode is stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * -1 means no explicit color: the primary color of the toolbar theme is used, and if that
     * theme attribute resolves to 0, currentColor keeps its earlier value. The accent color falls
     * back to currentColor when the theme lookup fails. The result tints the play, pause and stop
     * icons and colors the title and time texts.
     */
    private void applyToolbarColors(int baseColor) {
        // Use either the toolbar's contents color or the text color in a base theme.
        // Base theme can be passed in explicitly or pulled from the toolbar.
        if(baseColor == -1) {
            int baseTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (baseTheme != 0) {
                currentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, baseTheme));
            }
        }
        else {
            currentColor = baseColor;
        }

        accentColor = currentColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, theme), currentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            // SRC_IN keeps the icon's shape but paints its visible pixels in the given color.
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(currentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(currentColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Null and empty messages are ignored. The single toast is created lazily on first use.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True when html is non-null and differs from lastBadHtml. onPrepareDialog calls it with a
     * stream uri to decide whether to run a metadata lookup.
     */
    private boolean isNewHtml(String html) {
        if(html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Needs the bound cache service to turn a key into a file path. Returns false when the service
     * is unbound, or when path is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Builds "title (artist, album, year)", with the parenthesis only when at least one of the
     * three is non-empty. Remote items get their uri appended, and an empty title falls back to
     * the uri alone. Example: title Song, no artist, album A, year 1999 gives "Song (A, 1999)".
     * The result is always passed through the listening_to format string, with an empty argument
     * for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String audioText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistOk = artist != null && artist.length() > 0;
                boolean albumOk = album != null && album.length() > 0;
                boolean yearOk = year != null && year.length() > 0;
                if(artistOk || albumOk || yearOk) {
                    title += " (";
                    if(artistOk) {
                        title += artist;
                        if(albumOk) {
                            title += ", " + album;
                        }
                        if(yearOk) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if(albumOk) {
                            title += album;
                            if(yearOk) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if(yearOk) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                audioText = title;
            }
            else {
                audioText = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }
        audioText = getString(R.string.listening_to, audioText);
        return audioText;
    }

    /**
     * Storage permission step of the ringtone flow, reached after WRITE_SETTINGS is available. The
     * ringtone kind (1, 2 or 3) doubles as the permission request code, so
     * onRequestPermissionsResult can map the answer back to a RingtoneManager type.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int trackIndex) {
        // Check if the Storage permission is already available.
        pendingPermissionCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Storage permission has not been granted.
            // Provide additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example if the user has previously denied the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // Shown when the system says a rationale is due. OK forwards the request to the
                // system permission prompt, and any other outcome drops the pending request.
                showPermissionDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // PERMIT
                                ActivityCompat.requestPermissions(Radio93468.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // REFUSE
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Storage permission has not been granted yet.
                // Request the permission directly. The callback is received
                // in onRequestPermissionsResult(int, String[], int[]).
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                                .WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Storage permission has been granted, the audio can be set
            switch(ringtoneType) {
                case 1:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back or a touch outside goes to the cancel listener instead of the click listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Refuses with a long toast when external storage is not mounted, when there is no playlist or
     * no item at the index, when the item is a live stream, or when a ringtone is asked for on a
     * device without phone service. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAudioAs(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent msgIntent = new Intent(this, SetRingtoneService.class);
                    msgIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                    msgIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    msgIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(msgIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    typeId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    typeId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else {
            typeId = R.string.alarm_sound;
        }
        return getString(typeId);
    }

    /**
     * Looks the time view up on first use and keeps it. If the layout has no time view, nothing
     * happens.
     */
    private void setTimeText(String text) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the index as current, then acts only if the adapter has an item there and the service
     * reference exists. The service then gets the list and a play intent with the track index. If
     * the connection has dropped, the service is bound again; otherwise the controls refresh right
     * away.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioListAdapter audioListAdapter = null;
        AudioItem item = null;
        if(adapter != null) {
            audioListAdapter = (AudioListAdapter) adapter;
            item = audioListAdapter.getItem(index);
        }
        if(item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the title view makes the next updatePlaybackUi write the new track's
                // now-playing text.
                trackTitleView = null;
                if(!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Also records the text in statusText, which is saved in the instance state and compared
     * against no_track by the broadcast receiver.
     */
    private void setTitleText(String text) {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Ends the fetch state, then on the handler's thread swaps the progress dialog (3) for the
     * details dialog (2). The details are filled from the item and the metadata and start scrolled
     * to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Real metadata, meaning anything other than the shared empty instance (compared by identity),
     * puts the stream's current song two line separators below the item title and builds a block
     * of status, listener counts and bitrate. Otherwise only the item title is used. Artist, album
     * and year are always cleared, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        String shoutcastText;
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio93468_activity_title);
        return title;
    }

    /**
     * Returns "radio_event": the lowercased "Radio", an underscore, then "event".
     */
    private static String getEventPrefix() {
        String prefix = "Radio".toLowerCase() + "_" + "event";
        return prefix;
    }

    /*
     * Overrides for Activity class
     *
     */

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager and the views are set up first, then saved state is restored, the
        // auto-play flags are derived from the intent, and the playlist is either requested from
        // the manager or built from resources. Colors are applied last, once the controls have
        // been inflated.
        super.onCreate(savedInstanceState);

        Display display;
        WindowManager wm;

        // We use the broadcast manager for receiving messages within this app
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93468_activity_title);
        // The radio controls layout replaces the stub. With NO_ID, the inflated view keeps the id
        // from its own layout, and the stub is hidden if inflation returns null.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if(viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Fixed size tells the list that its own size does not depend on the adapter's contents,
        // so content changes don't make it remeasure itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(sourceId == -1) {
            sourceId = ThemeColors.getAccentColor(this);
        }

        // This local differs from the field: it is also true when a track info fetch was in
        // progress, and in that case the saved playlist is reloaded with a max age of 0.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key has to match the one written in onSaveInstanceState character for character.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean autoPlay = false;
        Intent intent = getIntent();
        if(intent != null) {
            // The AutoPlayTrack extra is honored only on a fresh launch, so a recreated activity
            // does not repeat the request.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        // needAutoPlay is false after recreation and for launches whose intent carries
        // fromNotification true.
        needAutoPlay = savedInstanceState == null && !autoPlay;

        // When the manager is already loading or expanding, the activity starts no second request
        // and waits for its broadcast. Only a fresh launch works out the expandable flag again in
        // that case.
        if(!Radio93468_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93468_track_types, R.array.Radio93468_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch with no info dialog pending accepts a saved list up to
                // one day old. With either flag set, 0 is passed instead.
                long maxAgeMillis = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;  // 1 day in milliseconds
                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93468/radio_playlist_461289_504518_93468";
                Playlist.PlaylistExpander resourceExpander = expander
                        .withResources(
                                this,
                                R.array.Radio93468_track_files,
                                R.array.Radio93468_track_titles,
                                R.array.Radio93468_track_descriptions,
                                R.array.Radio93468_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                // A list that needs no expansion is complete as soon as it is built, so the rows
                // are filled immediately.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio93468_track_types, R.array.Radio93468_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is still running, the refresh animation resumes; it is deferred
            // until the menu exists.
            if(Radio93468_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Tell the app to use the streamer volume so the android UI changes the correct volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        if(display != null) {
            displayRotationValue = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: // progress
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and forgets the
                        // item. removeDialog discards the dialog so that the next showDialog(3)
                        // creates a fresh one.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            case 2: // track details
                LayoutInflater inflater = LayoutInflater.from(this);
                // Replaced each time dialog 2 is created, so onPrepareDialog and
                // onSaveInstanceState always use the view of the current dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both ways of closing clear the flag, so onSaveInstanceState
                                // stops recording a scroll offset and onPrepareDialog stops
                                // filling the view.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: { // progress
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamMetadataTask.Listener shoutcastListener = new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(final ShoutcastInfo metadata, final String badHtml) {
                                    // A non-null badHtml is remembered, so later opens whose uri
                                    // equals it skip the lookup.
                                    if (badHtml != null) {
                                        lastBadHtml = badHtml;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };
                            StreamMetadataTask shoutcastTask = new StreamMetadataTask(shoutcastListener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final AudioItem tags) {
                            // No tags read: the fields are left empty.
                            final String title = (tags != null) ? tags.title : null;
                            final String album = (tags != null) ? tags.album : null;
                            final String artist = (tags != null) ? tags.artist : null;
                            final String year = (tags != null) ? tags.year : null;
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            // An empty or missing tag title falls back to the playlist title. The
                            // other tags are used as they are, null included, and the dialog hides
                            // null or empty rows.
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3". With no
                            // folder, or an empty one, the uri alone is the asset path.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask urlTask = new StreamInfoTask(tagListener);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item there is nothing to fetch, so the progress dialog is just
                // removed through the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            case 2: // track details
                // Fills the view only while showingTrackInfo is set. For each of the artist,
                // album, year, stream and description rows, the heading, the divider line and the
                // text show only when the value is non-empty, and all three are hidden otherwise.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View header;
                    View line;
                    final ScrollView scrollView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(textView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    header = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }


                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after layout, and it restores
                            // trackInfoScrollY. Only a non-empty description triggers it.
                            scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if(header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch and drops the service reference; unbinding already happened in
        // onStop.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the fetch item, the details text, the dialog and menu flags and the status text.
        // The scroll offset is read from the live dialog view only while the details are showing.
        super.onSaveInstanceState(savedInstanceState);
        if(pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position and the playback state every time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Binds the audio service unless it is already bound or binding, always binds the cache
        // service, registers the three local receivers, and refreshes the controls. onStop
        // reverses each of these steps.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service for this binding if it is not already running.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start without a guard, which pairs with the unguarded unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio93468.AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio93468.SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.Radio93468.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93468.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio93468.PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // On a first start audioService is still null and this does nothing. After a restart it
        // uses the reference kept from the previous binding until onServiceConnected runs again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed. An EXPANDED status runs the expansion again, a
        // SAVED status reloads the file if it is at most a day old, and any other status does
        // nothing.
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93468_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding it; then the steps
        // of onStart are undone.
        if(playlistExpandable && !Radio93468_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only when bound. serviceBinding is cleared as well, so the next onStart binds
        // again.
        if(serviceBound)
        {
            // Disconnect
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(this.cacheServiceConnection);
        this.cacheBound = false;

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The updates restart through updatePlaybackUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if(timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if(blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Clearing these references makes updatePlaybackUi rewrite the title after a restart, and
        // keeps the seek bar out of progress updates until the Stopped broadcast finds it again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container that onCreate uses.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The base class uses this, together with the class names from getParentClassNamesArray,
        // to decide about up navigation.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // A background of -1 leaves the controls' background unchanged. The body text color goes
        // to applyToolbarColors, where -1 means "use the theme".
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyTextColor);
    }

    /*
     * Overrides for AndromoActivity class
     *
     */

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main has to provide the recycler, the music_controls stub and the ad container
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /*
     * Interface implementations
     *
     */

    // Click handler

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if(audioService != null) {
                    // Play hands the activity's list to the service and starts at the list's
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if(audioService != null) {
                    String action = audioService.getPauseAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if(audioService != null) {
                    String action = audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
            }
            else if(viewId == R.id.prev) {
                // Prev and next go through the service only while it holds this playlist.
                // Otherwise they only move the list's current index and redraw the rows, without
                // starting playback.
                if(isPlayingThisPlaylist()) {
                    String action = audioService.getPrevAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(viewId == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    String action = audioService.getNextAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                else {
                    if(playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from getPlaylistMode, so the
                // saved preference decides which way a tap goes.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(viewId == R.id.indicator_repeat) {
                // mode starts from the playlist's current mode, so each tap moves to the next.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap moves one step along the cycle OFF, ONE_TRACK, ALL_TRACKS, and back to
                // OFF.
                switch(mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }

            }
        }
    }

    // List click handler

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry carries its action in the group id and the row position in the item id, and
        // onContextItemSelected decodes both. Group 6 is info, 1 ringtone, 2 notification, 3 alarm
        // and 4 share. An invalid position gets no entries.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone
            if (ringtoneAllowed) {
                if (hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            // Notification
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Alarm
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Media player event handler

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    // Toolbar menu handler

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = super.onPrepareOptionsMenu(menu);
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is either forced into the toolbar or removed. refreshMenuItem is kept
        // only while needRefreshAction is set, and a refresh requested earlier starts now that the
        // item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem shareMenuItem;
        if (shareMenuEnabled) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // Put the share icon always in the toolbar
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When hasProcessed is false, the item also goes to the base class. The shuffle items take
        // that path even after changing the mode.
        boolean hasProcessed = true;
        int itemId = item.getItemId();
        if(itemId == R.id.share) {
            String audioText = "";
            // With a current service track, the text is listening_to filled with the now-playing
            // title, unless that title is empty or equals no_track, plus the uri for remote items.
            // Otherwise the text is built from the playlist's current item. If it is still empty,
            // listening_to is filled with the color name for sourceId.
            if(audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    audioText = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (audioText.length() > 0) {
                        audioText += " ";
                    }
                    audioText += currentItem.uri;
                }
            }
            else {
                if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    audioText = buildNowPlayingText(currentItem);
                }
            }
            if (audioText.length() == 0) {
                String sourceName = ThemeColors.getColorName(this, sourceId);
                audioText = getString(R.string.listening_to, sourceName);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, audioText);
            startActivity(intent);
        }
        else if(itemId == R.id.stop) {
            if(audioService != null) {
                String action = audioService.getStopAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            }
        }
        else if(itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if(itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            hasProcessed = false;
        }
        else if(itemId == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            hasProcessed = false;
        }
        else if(itemId == R.id.repeat_mode_single) {
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                hasProcessed = false;
            }
        }
        else if(itemId == R.id.repeat_mode_all) {
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                hasProcessed = false;
            }
        }
        else if(itemId == R.id.repeat_mode_off) {
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                hasProcessed = false;
            }
        }
        else if(itemId == R.id.refresh) {
            // The scroll position is saved first, so refreshPlaylistView can restore it after the
            // expanded list replaces the current one.
            savePlaybackState();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
        else {
            hasProcessed = false;
        }
        if(!hasProcessed) {
            hasProcessed = super.onOptionsItemSelected(item);
        }
        return hasProcessed;
    }

    // Context menu handler

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int trackIndex = item.getItemId();
        // Item id -1 means no row, and the event goes to the base class. Groups not handled below
        // also go there, and handled groups return true.
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch(groupId) {
            case 6: // track info
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Fetch the track info
                        pendingItem = audioItem;
                        // showDialog(3) leads to onPrepareDialog, which starts the fetch for
                        // pendingItem.
                        showDialog(3);
                    }
                }
                break;
            case 1: // ringtone
                if (ringtoneAllowed) {
                    // Check if we have permission to alter data.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    // Check if we have permission to alter data.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    // Check if we have permission to alter data.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4: // share
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            String audioText = buildNowPlayingText(audioItem);
                            if (audioText.length() == 0) {
                                String sourceName = ThemeColors.getColorName(this, sourceId);
                                audioText = getString(R.string.listening_to, sourceName);
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, audioText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 11: // download and play
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // One PendingIntent wraps the play request and another wraps a playlist
                        // load request, so the cache service can start playback once the download
                        // finishes. Each gets its own code from RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        intent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93468_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                        }
                        Intent msgIntent = Radio93468_PlaylistManager.createLoadIntent(Radio93468.this, "Radio93468_playlist.json");
                        PendingIntent pendingMsgIntent = PendingIntent.getService(Radio93468.this, RequestCodes.next(), msgIntent, 0);
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", pendingMsgIntent);

                        // We use pending to allow the intent to retain its data
                        PendingIntent pendingIntent = PendingIntent.getService(Radio93468.this, requestCode, intent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download starts directly. Otherwise a
                        // DOWNLOAD intent starts the service with auto-play and the same pending
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                    null, Radio93468.this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // download
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Only downloadable items that are not live streams are queued, either
                    // directly or through a DOWNLOAD intent with auto-play off.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                    null, Radio93468.this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                if(playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15: // play
                playTrack(trackIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                if(audioService != null && playlist != null) {
                    boolean samePlaylists = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop act only on the row that is current in the playlist the
                    // service holds. Other rows are ignored.
                    boolean canPlayItem = samePlaylists && playlist.isCurrentIndex(trackIndex);
                    if (canPlayItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, Radio93468.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop
                if(audioService != null && playlist != null) {
                    boolean samePlaylists = playlist.isSameAs(audioService.getPlaylist());
                    boolean canPlayItem = samePlaylists && playlist.isCurrentIndex(trackIndex);
                    if (canPlayItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, Radio93468.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: { // reset progress
                // When the row is current in the service's list, playback is also stopped. In both
                // branches the row's saved progress is set to 0 when the cache service is bound,
                // and the rows are redrawn.
                boolean needsUiRefresh = false;
                if(audioService != null && playlist != null) {
                    boolean samePlaylists = playlist.isSameAs(audioService.getPlaylist());
                    boolean canPlayItem = samePlaylists && playlist.isCurrentIndex(trackIndex);
                    if (canPlayItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                        }
                        needsUiRefresh = true;
                    }
                    else {
                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                            needsUiRefresh = true;
                        }
                    }
                    if(needsUiRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: // delete download
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                    null, Radio93468.this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // Permission results

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check if the write settings permission has been granted
        if (requestCode == 50) {
            if(canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone kinds that setRingtoneWithPermission used as request
        // codes. A grant calls setAudioAs with the matching type and the pending row. Every
        // result, other codes included, clears the pending request afterwards.
        switch(requestCode) {
            case 1:
                // Received permission result for WRITE_EXTERNAL_STORAGE permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage permission has been granted, we can start setting the ringtone
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage permission has been granted, we can start setting the audio
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage permission has been granted, we can start setting the audio
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Received permission result for other permissions.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework retains state across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /*
     * Inner classes
     */

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reaches the activity's playlist and both
         * services through it.
         */
        Radio93468 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needsRefresh = false;
            // Runs on a background thread and reconciles each row's cache record with the files on
            // disk and with the service. Stale cached flags are cleared, DOWNLOADED rows become
            // cached or are reset to NONE, queued rows are downloaded when auto-download is on,
            // and the service's current row gets PLAYING, STREAMING or PAUSED.
            if(currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean currentPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (currentPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another list is playing, each row is compared with
                        // AudioItem.empty() instead of with the service's item.
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked on every row, so a cancel from onStop ends the loop
                    // early.
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean itemMatch = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(itemUrl))) {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(itemUrl)) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaying || !itemMatch)) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            if (currentPlaying && itemMatch) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // record unchanged.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(itemUrl, state);
                                needsRefresh = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the cached flag and the DOWNLOADED state are
                    // reconciled; playing states and the queue stay as they are.
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(itemUrl)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(itemUrl)) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }
            // The boxed flag tells onPostExecute whether any record changed.
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean)result;
            // Redraws only when the task was not cancelled and something changed.
            if(!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls: state changes switch the buttons, the
     * blink and the rows, position updates move the bar and the time, and text and error
     * broadcasts set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            // Every broadcast is ignored while the service holds another playlist, so playback of
            // a different list leaves these controls untouched.
            if(!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(actionName)) {
                String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows pause, resets the progress to 0:00, and stops any
                    // blink left over from a pause.
                    case Preparing:
                        if(audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null) {
                            if(timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null) {
                            if(timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Stopped:
                        // Only this case looks the seek bar up; onStop clears it again.
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null) {
                            if(timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop the title is cleared, unless it currently shows no_track.
                        if(statusText != null) {
                            if(!statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pause starts the blink; Preparing, Playing and Stopped stop it and make
                        // the time visible again.
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // After every state change the rows are redrawn so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(actionName)) {
                int seekPosition;
                if (seekBar != null) {
                    // A missing position defaults to 0, so the time shows 0:00.
                    seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                String newText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text that arrives while the service is
                // stopped blanks the title, unless the title already shows no_track.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else {
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTitleText(newText);
            }
            else if("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(actionName)) {
            }
            else if("com.pridetia.britishradio.broadcast.ERROR".equals(actionName)) {
                // An error message replaces the title; when the extra is missing, nothing changes.
                String error = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if(error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            if("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(actionName)) {

            }
            else if("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(actionName)) {

            }
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's current playlist, reset repeat to OFF and apply
     * the saved shuffle mode, sync the list into the service, and redraw the rows. NOT_LOADED
     * starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            boolean canUpdatePlaylist = false;

            if("com.pridetia.britishradio.Radio93468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
                if(audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // Decided before the field is replaced: the service may take the new list
                    // outright when it has none, or when it holds the same playlist as the old
                    // one.
                    canUpdatePlaylist = serviceList == null || serviceList.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio93468_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved back right away. An expanded list skips this because
                    // the expansion was started with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if(canUpdatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if(audioService != null) {
                        if(isPlayingThisPlaylist()) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            // A service paused on this list starts the time blink again, as in
                            // onServiceConnected.
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if(blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if("com.pridetia.britishradio.Radio93468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)){
                expandPlaylist();
            }
            else if("com.pridetia.britishradio.Radio93468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    canUpdatePlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio93468_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if(canUpdatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when the manager has no playlist to hand over.
                stopRefreshAnimation();
            }
            else if("com.pridetia.britishradio.Radio93468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {

            }
            else if("com.pridetia.britishradio.Radio93468.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                String statusText = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if(statusText != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
