/*
 * An Android activity that shows one radio playlist in a RecyclerView, with play, pause, stop,
 * previous and next controls and a per-row context menu. In onStart it binds to AudioService and
 * AudioCacheService and registers local receivers for service state, playlist-manager results and
 * ringtone results; onStop undoes all of this. The activity keeps its own Playlist and hands it to
 * the service. Control and title updates apply only while isPlayingCurrentPlaylist() holds.
 * Expandable playlists are loaded or expanded by Radio93350_PlaylistManager and arrive by
 * broadcast through the manager's static current playlist; other playlists are built at once from
 * resource arrays. Track info is fetched by async tasks behind progress dialog 3 and then shown in
 * dialog 2.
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
 * The activity is its own click listener for the control buttons and receives the adapter's row
 * clicks and context-menu requests. The Playlist held in the playlist field is the one the service
 * is given; the service's copy replaces it only when isSameAs says both describe the same list.
 */
public class Radio93350 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    // Intent extra used to tell the audio service which playlist track to play.
    private static final String EXTRA_TRACK_INDEX =
            "com.pridetia.britishradio.extra.TRACK_INDEX";
    // Internal (SharedPreferences) key used to store the repeat mode setting.
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    // Internal (SharedPreferences) key used to store the shuffle mode setting.
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    // Internal (SavedInstanceState) key used to store the status text.
    private static final String KEY_TRACK_TITLE = "StatusText";
    // Internal (SharedPreferences) key used to store the current (top-most) list item index.
    private static final String KEY_LIST_INDEX = "listIndex";
    // Internal (SharedPreferences) key used to store the player state.
    private static final String KEY_PLAYER_STATE = "playerState";
    // Internal (SharedPreferences) key used to store the current playlist track index.
    private static final String KEY_TRACK_INDEX = "currentTrack";
    // Internal (SavedInstanceState) key used to store the state of the track info display.
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    // Internal (SavedInstanceState) key used to store the last stream checked for track info.
    private static final String KEY_LAST_TRACK_INFO_HTML = "LastBad7Html";
    // Internal (SavedInstanceState) key used to store the currently selected audio item (used to
    // retrieve track info).
    private static final String KEY_SELECTED_AUDIO_ITEM = "GettingTrackInfo";
    // Internal (SavedInstanceState) key used to store the current track info title text.
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    // Internal (SavedInstanceState) key used to store the current track info album text.
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    // Internal (SavedInstanceState) key used to store the current track info artist text.
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    // Internal (SavedInstanceState) key used to store the current track info year text.
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    // Internal (SavedInstanceState) key used to store the current track info SHOUTcast broadcast
    // information.
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    // Internal (SavedInstanceState) key used to store the current track info description text.
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    // Internal (SavedInstanceState) key used to store the current track info scroll Y position.
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    // Internal (SavedInstanceState) key used to store the playlist expandable flag.
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    // Internal (SavedInstanceState) key used to store the progress action item enabled state.
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    // Internal (SavedInstanceState) key used to store the refresh action visible state.
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static boolean enabled = true;
    // Used to check whether the parent activity is reachable.
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means no colour has been chosen yet. onCreate then fills it from
     * ThemeColors.getAccentColor, and the share fallbacks pass it to ThemeColors.getColorName to
     * build their message.
     */
    int themeColor = -1;
    // Strings used to populate the track info dialog fields.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the multi-line status summary built in showTrackInfo for live streams. It is the empty
     * string for files, so onPrepareDialog hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem selectedItem; // Audio item whose track info is being fetched.
    /**
     * Also holds the StreamMetadataTask, AssetInfoTask and StreamInfoTask started from
     * onPrepareDialog. It is cancelled when progress dialog 3 is cancelled or the activity is
     * destroyed, and set back to null once a result is handled.
     */
    TrackInfoTask trackInfoTask; // AsyncTask used to get track info.
    // Compared against a stream URL before requesting its metadata.
    volatile String lastTrackInfoHtml;
    // Whether the playlist can be expanded by the playlist manager.
    private boolean playlistExpandable;
    // Whether to start the refresh progress indicator once the refresh menu item is ready.
    private boolean startProgressWhenReady;
    // Whether the refresh action is shown in the options menu.
    private boolean needRefreshAction;
    // Whether the system is currently destroying the activity so that it can recreate it a new
    // configuration.
    private boolean configChanging;
    // RecyclerView that shows the playlist.
    protected RecyclerView recyclerView;
    // LayoutManager used with the above RecyclerView.
    protected LinearLayoutManager layoutManager;
    // Menu item used to refresh the playlist.
    private MenuItem refreshMenuItem;
    // Whether we're currently showing the track info dialog.
    boolean showingTrackInfo;
    // The LocalBroadcastManager instance used to send and receive broadcasts within the
    // application.
    private LocalBroadcastManager localBroadcastManager;
    // Seek bar showing the playback position.
    private SeekBar seekBar;
    // The object that receives LocalBroadcastManager broadcasts from the AudioService.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Created with the activity, so it posts to the thread that built it. Task listeners use it to
     * remove and show dialogs and to change the trackInfo fields from there.
     */
    private final Handler handler = new Handler();
    // TextView object used to show the currently playing track.
    private TextView trackTitleView;
    // TextView object used to show the current time.
    private TextView currentTimeView;
    // Text currently shown in the trackTitleView.
    private String statusText;
    /**
     * Set only on a fresh create that was not started from the notification. The first of
     * onServiceConnected or refreshList that runs with both a playlist and a service clears it, so
     * the first track is auto-played at most once.
     */
    private boolean autoPlayPending;
    // Audio controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // Setup with the playlist we build from the track resource info above.
    private Playlist playlist;
    private int pendingPermissionType = -1; // 1=ringtone, 2=notification, 3=alarm
    /**
     * Stays set while the system permission prompt or the write-settings screen is open, so
     * onRequestPermissionsResult or onActivityResult can finish the pending sound change. -1 in
     * either field means nothing is pending; every path through the permission flows resets both
     * to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. Most uses check it
     * for null, because clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    private CacheSession cacheSession; // Cleared when the cache service disconnects.
    /**
     * Refreshed from PodcastPreferences.getPlayerType on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM; // Type of player we're using.
    /**
     * Reused by showToast, so a quick run of mode changes replaces the text of one toast instead
     * of queuing a new toast for each change.
     */
    private Toast toast = null;
    /**
     * Set from the swatch colour in onToolbarSwatchReady and painted behind the music controls.
     */
    private int toolbarBackgroundColor;
    private int textColor = -536870913; // Text color of the currently selected toolbar theme
    /**
     * Computed in applyToolbarColors from the toolbar theme's accent colour, with textColor as the
     * fallback.
     */
    private int iconColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. serviceBinding
     * marks a bindService call still in flight; onStart checks both so it does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate both the context-menu entries added in onCreateContextMenu and their
     * handling in onContextItemSelected, so clearing a flag removes the entry and also ignores
     * stale selections.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean timeVisible = false; // Controls the toggle blink for the time text.
    private int lastRotation = -1; // Display rotation when the activity was created.
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, and only on a fresh
     * create, so a rotation does not replay it. -1 means none. It takes precedence over
     * autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;
    private AudioCacheService audioCacheService;
    /**
     * Connection to AudioService. onServiceConnected reconciles the playlists and runs any pending
     * auto-play; onStop unbinds it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. audioService can still be null
            // after this line, which the checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist reconciliation below, so the controls show
            // the service's real state as soon as it connects.
            syncPlaybackUi(); // Show the actual state of the audio service.

            // onStop stops the paused blink. When the service comes back paused on this playlist,
            // the blink is started again so the time label keeps flashing.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // We'll use the playlist from the service to stay in sync with the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted only when it isSameAs ours, so its
                // current index and state carry over. When the service has no playlist or an empty
                // one, it is given ours instead.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launching intent takes precedence over the generic
                // first-track auto-play. Both flags are cleared so auto-play fires only once, and
                // it starts only if the service is stopped, or paused on a different playlist.
                boolean playListMatchesService = playlist.isSameAs(audioService.getPlaylist());
                // Worked case: if the service is paused on another playlist, canAutoPlay is true;
                // if it is paused on this one, canAutoPlay is false and the user's paused session
                // is kept.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playListMatchesService);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared, so the next onStart binds again; audioService keeps its
        // previous reference until a new connection replaces it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each tick flips the time label between visible and invisible, and the running blink is what
     * shows the paused state. Every other state stops the blink and forces the label back to
     * visible, so it never stays hidden.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Registered with LocalBroadcastManager in onStart and unregistered in onStop. It turns
     * AudioService broadcasts into title, time, seek bar and button updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a playlist this screen is not showing are dropped, so they cannot
            // overwrite its title or controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // The extra must hold an exact PlaybackState constant name; Enum.valueOf throws
                // for null or unknown names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: the title comes from the service, updateControls(true) shows
                    // pause instead of play, the blink stops, and position and time reset to zero
                    // until position broadcasts arrive.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Worked example: with statusText "Song A" the title is cleared to "".
                        // When statusText already equals the no_track string, it is left as it is.
                        if ((statusText != null) && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // syncPlaybackUi restarts the one-second progressUpdater chain, because
                        // that chain ends whenever playback stops being active.
                        syncPlaybackUi();
                        updateControls(true);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Paused: play is shown again and the time label starts blinking until another
                    // state stops it.
                    case Paused:
                        updateControls(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so each row's playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches format the same position for the time label; only the seek bar
                // update depends on the bar being present.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                            "com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track string. A non-empty text that arrives
                // while the service is stopped blanks the title, unless the title already shows
                // the no_track string.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if ((playbackState == AudioService.PlaybackState.Stopped) && (statusText
                            != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the results of the LOAD, EXPAND, SAVE and error paths started by loadPlaylist,
     * expandPlaylist and savePlaylist. The resulting playlist is read from
     * Radio93350_PlaylistManager.getCurrentPlaylist(), not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so the test is against the old
                // playlist: the service follows the new list only if it had none or was on ours.
                boolean switchToPlaylist =
                        (audioService != null) && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist));
                // Every loaded playlist starts with repeat OFF, while its shuffle mode comes from
                // resolveShuffleMode, which prefers the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Radio93350_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // attachPlaylist carries the service's current track over to the new list
                    // before the adapter is refreshed. The loaded list is then saved back and
                    // published through the manager's static holder.
                    attachPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (switchToPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap the controls are resynced, and the blink restarts when the
                    // service sits paused on this playlist, as in onServiceConnected.
                    syncPlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading yields no playlist, the playlist is rebuilt by expansion, which
                // also shows the refresh progress.
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED but without savePlaylist, because
                // expandPlaylist asks the manager to save after expanding. stopProgress runs even
                // when no playlist came back.
                boolean switchToPlaylist =
                        (audioService != null) && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist expandedPlaylist = Radio93350_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();
                    if (switchToPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopProgress();
            } else if ("com.pridetia.britishradio.Radio93350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.britishradio.Radio93350.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING ends the refresh progress; the other statuses are accepted
                // and ignored. valueOf throws for a status name that is not a PlaylistStatus
                // constant.
                String statusCode =
                        intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        case ERROR_LOADING:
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

    /**
     * Connection to AudioCacheService, bound every onStart and unbound every onStop. On each
     * connection, selectFile and then mergeAndDelete run with two fixed cache file names, in that
     * order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93350_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The session object belongs to the connection, so it is dropped together with the
            // bound flag.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask; // AsyncTask used to synchronize the cache.
    // View object of the inflated audio track info view. Allows updating the track info view
    // without re-inflating.
    private View trackInfoView;
    // Current track info scroll y position.
    private int trackInfoScrollY;
    /**
     * Polls the service once a second. It reposts itself only while isPlaying() is true, so the
     * chain ends by itself on pause or stop. A position of -1 means the player is still loading,
     * so the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Before binding or after onDestroy nothing is updated and nothing is reposted.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else { // Media Player is loading data.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost uses the seek bar when there is one and the time label
                        // otherwise, so the chain runs through the view that still exists.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else { // Media Player is loading data.
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        // playTrack sets the playlist's current index first, so the row is selected even when the
        // service is not bound yet.
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    // A null item at a valid index still gets a generic header, and the sound and
                    // share entries below are still offered for it.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    // The ringtone entry appears only on devices that report a phone type,
                    // matching the check in setRingtone.
                    if (hasPhoneService()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93350_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability test is delegated to the static ParentChecker with the "material" key.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If writing is now allowed and a sound change is pending, that change continues;
        // otherwise the pending values are dropped.
        if (requestCode == 50) { // Returned from the write settings screen.
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play is ignored until the service is bound. The service gets this playlist before
            // the command, and the playlist's current index goes into EXTRA_TRACK_INDEX, with 0
            // when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Action strings come from the service instance, and each intent targets the
                // service's runtime class.
                String action = audioService.getPlayAction();
                Intent startIntent = new Intent(action, null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                startIntent.putExtra(
                        EXTRA_TRACK_INDEX, trackIndex);
                startIntent.putExtra(
                        "com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                String action = audioService.getPauseAction();
                Intent pauseIntent =
                        new Intent(action, null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent stopIntent =
                        new Intent(action, null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                String action = audioService.getPrevAction();
                Intent prevIntent =
                        new Intent(action, null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                // When the service is not on this playlist, only the local index moves. Without a
                // playlist a toast explains the problem.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                String action = audioService.getNextAction();
                Intent nextIntent =
                        new Intent(action, null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads resolveShuffleMode, so a saved preference wins over the playlist
            // field. Example: saved SHUFFLE switches to SEQUENTIAL with the "shuffle is off"
            // toast.
            Playlist.ShuffleMode mode = resolveShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The cycle is OFF to ONE_TRACK to ALL_TRACKS to OFF, starting from the playlist's
            // current mode.
            Playlist.RepeatMode repeatMode = (playlist != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the playlist row and the group id carries the action, as set in
     * onCreateContextMenu. An item id of -1 does not come from that menu and goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listItemIndex = item.getItemId();
        if (listItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int option = item.getGroupId();
        switch (option) {
            // Setting any system sound first needs write-settings access, through canWriteSettings
            // or the system settings screen, and then storage permission in
            // setSoundWithPermission. The pending type and row bridge those two steps.
            case 1: { // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, listItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, listItemIndex);
                    }
                }
                break;
            }
            case 2: { // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, listItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, listItemIndex);
                    }
                }
                break;
            }
            case 3: { // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, listItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, listItemIndex);
                    }
                }
                break;
            }
            // Shares a plain-text ACTION_SEND built by describeTrack. A missing playlist or item
            // shows a toast instead, and no activity is started.
            case 4: { // Share
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listItemIndex);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        ThemeColors.getColorName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Groups other than 1, 2, 3, 4 and 6 are cache actions decoded by the inner switch; an
            // unknown group goes to the base class.
            default: { // Caching actions
                switch (option) {
                    case 11: { // Stream and cache (in one step)
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(listItemIndex);
                            if (audioItem != null) {
                                // Only downloadable items that are not live streams can be cached;
                                // other rows are ignored silently.
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    int flags = 0;
                                    // Every PendingIntent gets its own request code from
                                    // RequestCodes.next(). PendingIntent matching ignores extras,
                                    // so two play intents for different rows with the same code
                                    // would match, and with flags 0 the second would get the
                                    // first's extras.
                                    int requestCode = RequestCodes.next();
                                    Playlist currentPlaylist = playlist;

                                    // Intent that starts playback of the selected track.
                                    String itemTitle = audioItem.title;
                                    // The delayed play intent names the row index, the playlist
                                    // id, the manager's action prefix, the title when it has one,
                                    // and a pending LOAD of the saved playlist file.
                                    Intent playIntent = new Intent(
                                            "com.pridetia.britishradio.audio.action.PLAY", null,
                                            this, AudioService.class);
                                    playIntent.putExtra(
                                            EXTRA_TRACK_INDEX,
                                            listItemIndex);
                                    playIntent.putExtra(
                                            "com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra(
                                                "com.pridetia.britishradio.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                                    }
                                    playIntent.putExtra(
                                            "com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio93350_PlaylistManager.getActionPrefix());
                                    if ((itemTitle != null) && !itemTitle.isEmpty()) {
                                        playIntent.putExtra(
                                                "com.pridetia.britishradio.extra.TITLE",
                                                itemTitle);
                                    }

                                    Intent loadIntent =
                                            Radio93350_PlaylistManager.createLoadIntent(
                                                    this, "Radio93350_playlist.json");
                                    playIntent.putExtra(
                                            "com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(
                                                    this, RequestCodes.next(), loadIntent, flags));

                                    PendingIntent autoPlayIntent = PendingIntent.getService(
                                            this, requestCode, playIntent, flags);

                                    // A null PendingIntent aborts with a toast. true is still
                                    // returned, so the menu selection counts as handled.
                                    if (autoPlayIntent == null) {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }

                                    // While the cache service is bound it is called directly.
                                    // Otherwise a DOWNLOAD start command carries the URI, AUTOPLAY
                                    // true and the autoplay intent, so the download can run
                                    // without a binding.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(
                                                audioItem.uri,
                                                false, true, autoPlayIntent);
                                    } else {
                                        Intent cacheIntent =
                                                new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(),
                                                        AudioCacheService.class);
                                        cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheIntent
                                                .putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                        cacheIntent
                                                .putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
                                                        autoPlayIntent);
                                        startService(cacheIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                        break;
                    }
                    // Same path as group 11 but without an autoplay intent, so the file is only
                    // cached.
                    case 12: { // Cache the selected item.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(listItemIndex);
                            if (audioItem != null) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    } else {
                                        Intent cacheIntent =
                                                new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(),
                                                        AudioCacheService.class);
                                        cacheIntent
                                                .putExtra("com.pridetia.britishradio.extra.FROM_URI",
                                                        audioItem.uri);
                                        cacheIntent
                                                .putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Cancelling works only through the bound cache service; when it is not
                        // bound, nothing happens.
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem audioItem = playlist.getItem(listItemIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    case 14:
                    // Groups 14 and 15 both start playback of the chosen row.
                    case 15: {
                        playTrack(listItemIndex);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    case 16: { // Pause online (or cached) audio file.
                        // Pause, like the stop in group 17, reaches the service only when the row
                        // is the current track of the playlist the service is playing. Any other
                        // row is ignored.
                        if ((audioService != null) && (playlist != null)) {
                            boolean playingCurrent =
                                    playlist.isSameAs(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(listItemIndex);
                            if (playingCurrent) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                String action = audioService.getPauseAction();
                                Intent stopIntent =
                                        new Intent(action, null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;
                    }
                    case 17: { // Stop online (or cached) audio file.
                        if ((audioService != null) && (playlist != null)) {
                            boolean playingCurrent =
                                    playlist.isSameAs(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(listItemIndex);
                            if (playingCurrent) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                String action = audioService.getStopAction();
                                Intent stopIntent =
                                        new Intent(action, null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;
                    }
                    // If the row is playing, playback stops before its cache progress is set to 0.
                    // Rows are redrawn whenever something changed, even when only the stop
                    // happened because the cache service was not bound.
                    case 18: { // Reset the cache progress of the item.
                        if ((audioService != null) && (playlist != null)) {
                            boolean playingCurrent =
                                    playlist.isSameAs(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(listItemIndex);
                            boolean updateNeeded;
                            if (playingCurrent) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(
                                            playlist.getUrl(listItemIndex), 0);
                                }
                                updateNeeded = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(
                                            playlist.getUrl(listItemIndex), 0);
                                    updateNeeded = true;
                                } else {
                                    updateNeeded = false;
                                }
                            }
                            if (updateNeeded) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached file through the bound service, or else by a DELETE start
                    // command carrying the item's URI.
                    case 19: { // Delete the cached file of the selected item.
                        if ((playlist != null)) {
                            AudioItem audioItem = playlist.getItem(listItemIndex);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.pridetia.britishradio.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
                                            audioItem.uri);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
                break;
            }
            // Stores the row as selectedItem and opens progress dialog 3. onPrepareDialog for that
            // dialog starts the fetch that fills dialog 2.
            case 6: { // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listItemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        selectedItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
        }
        // true is returned even when a disallowed flag or a missing item meant no action was
        // taken.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Steps run in this order: controls inflated and wired, list set up, saved state restored,
        // launch extras read, then the playlist source chosen. The playlist step relies on the
        // flags restored before it.
        super.onCreate(savedInstanceState);

        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        // ** Set our toolbar title.
        setToolbarTitle(R.string.Radio93350_activity_title);

        // The music_controls ViewStub is swapped for the radio_controls layout. With NO_ID the
        // inflated root keeps the id set in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        // The layout must contain R.id.recycler; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeColors.getAccentColor(this);
        }
        boolean showingTrackInfoOnCreate;
        // selectedItem is non-null only when a track-info fetch was interrupted. That case counts
        // as showing track info, so the playlist load below uses a zero maximum age.
        if (savedInstanceState != null) {
            // Preserve view and track info dialog state.
            showingTrackInfoOnCreate =
                    savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showingTrackInfoOnCreate;
            lastTrackInfoHtml = savedInstanceState.getString(KEY_LAST_TRACK_INFO_HTML);
            selectedItem = (AudioItem) savedInstanceState.getParcelable(KEY_SELECTED_AUDIO_ITEM);
            if (selectedItem != null) {
                showingTrackInfoOnCreate = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_TRACK_TITLE);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            showingTrackInfoOnCreate = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The launch extra is honoured only on a fresh create, so a configuration change does
            // not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Auto-play the first track on a fresh start that wasn't launched from the notification.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // While the manager is already loading or expanding, no new request is made: its broadcast
        // will deliver the playlist, and only the progress indicator is restored.
        if (!Radio93350_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93350_track_types,
                    R.array.Radio93350_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a saved playlist up to one day old.
                long maxAge = !showingTrackInfo && !showingTrackInfoOnCreate ? 86400000L : 0L;
                // With the track-info dialog showing or pending, maxAge is 0 instead of 86,400,000
                // ms (24 × 60 × 60 × 1000).
                loadPlaylist(maxAge);
            } else { // Build the playlist right away.
                // Non-expandable playlists are built right away from the four resource arrays,
                // with repeat OFF and the resolved shuffle mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93350/radio_playlist_461289_504518_93350";
                Playlist.PlaylistExpander builder = expander.withResources(this,
                        R.array.Radio93350_track_files,
                        R.array.Radio93350_track_titles, R.array.Radio93350_track_descriptions,
                        R.array.Radio93350_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // refreshList creates the adapter here. Its auto-play step needs a bound service,
                // so on this path onServiceConnected usually performs the auto-play instead.
                refreshList();
            }
        } else {
            // After a recreate these flags come from the saved state; only a fresh create computes
            // them again.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio93350_track_types,
                                R.array.Radio93350_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio93350_PlaylistManager.isExpanding(this)) {
                beginProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                // Both the OK button and cancelling clear showingTrackInfo, so a later
                // onSaveInstanceState does not reopen the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and forgets the row. removeDialog discards the
                        // instance, so the next showDialog(3) creates it again and starts a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            selectedItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem;
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) { // Show the refresh action?
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A beginProgress call made before the menu existed is carried out now that the
            // refresh item is available.
            if (startProgressWhenReady) {
                beginProgress();
            }
        } else { // Hide the refresh action.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // A fetch still running could otherwise post dialog updates after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        selectedItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.share: {
                String message = "";
                // Prefers the service's now-playing text and appends the URI of a remote current
                // item. Example: text "Tune" and a remote item give the listening_to message for
                // "Tune", a space, then the URI.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null) {
                        if ((nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else {
                    // Without a current service track, the playlist's current item is described
                    // instead.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = describeTrack(audioItem);
                    }
                }
                // An empty message falls back to a listening_to text built from the theme colour
                // name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ThemeColors.getColorName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent stopIntent =
                            new Intent(action, null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position and player state are saved before the playlist is rebuilt by
                // expansion.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                break;
        }
        if (!result) {
            boolean handled = super.onOptionsItemSelected(item);
            result = !handled ? false : true;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position and player state current before the activity can be
        // stopped or killed.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled while the dialog is not flagged as showing or its view has not
            // been inflated.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }
            TextView textView;
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title;
                if ((trackInfoTitle != null) && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                textView.setText(title);
            }
            View headerView =
                    trackInfoView.findViewById(R.id.artist_heading);
            View rowView =
                    trackInfoView.findViewById(R.id.artist_line);
            textView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && trackInfoArtist.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (rowView != null) {
                    rowView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (rowView != null) {
                    rowView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headerView = trackInfoView.findViewById(R.id.album_heading);
            rowView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && trackInfoAlbum.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (rowView != null) {
                    rowView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (rowView != null) {
                    rowView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headerView = trackInfoView.findViewById(R.id.year_heading);
            rowView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && trackInfoYear.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (rowView != null) {
                    rowView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (rowView != null) {
                    rowView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headerView =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            rowView =
                    trackInfoView.findViewById(R.id.shoutcast_line);
            textView =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && trackInfoShoutcast.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (rowView != null) {
                    rowView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (rowView != null) {
                    rowView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headerView =
                    trackInfoView.findViewById(R.id.description_heading);
            rowView =
                    trackInfoView.findViewById(R.id.description_line);
            textView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && trackInfoDescription.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (rowView != null) {
                    rowView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id
                            .scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the description has been laid out;
                        // scrolling earlier would be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (rowView != null) {
                    rowView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = selectedItem;
            if (audioItem != null) {
                // For live streams, metadata is requested only when the stream URI differs from
                // lastTrackInfoHtml. A URI equal to it goes straight to showTrackInfo with empty
                // info.
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackHtml(audioItem.uri)) {
                        selectedItem = audioItem;
                        StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
                                // A non-null badHtml value is stored in lastTrackInfoHtml, so
                                // isNewTrackHtml compares the next request against it.
                                if (badHtml != null) {
                                    lastTrackInfoHtml = badHtml;
                                }
                                showTrackInfo(audioItem, info);
                            }
                        };
                        StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    // For files, the tag reader's result, or the item itself when no tags came
                    // back, fills the fields. The dialog work is posted to the handler.
                    selectedItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(AudioItem details) {
                            // No tags read: the item's own fields are shown.
                            final AudioItem tags = (details != null) ? details : audioItem;
                            final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
                            trackInfoTask = null;
                            selectedItem = null;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // removeDialog comes first so the progress dialog is gone
                                    // before dialog 2 is shown.
                                    removeDialog(3);
                                    trackInfoTitle = ((title != null) && (title.length() > 0))
                                            ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };
                    // Assets are opened inside the playlist folder. Example: folder "music" and
                    // uri "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            String folderName = (playlist != null) ? playlist.folder : null;
                            String path = (folderName != null) && !"".equals(folderName)
                                    ? folderName + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            selectedItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is read from its URI by StreamInfoTask.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Without a selected item, for example after a cancel, only the progress dialog is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        // The request code is the pending sound type passed in setSoundWithPermission: 1 ringtone,
        // 2 notification, 3 alarm. A grant continues with the pending row; a denial does nothing.
        switch (requestCode) {
            case 1: { // Ringtone permissions granted?
                if ((grantResults.length > 0) && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // Notification permissions granted?
                if ((grantResults.length > 0) && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // Alarm permissions granted?
                if ((grantResults.length > 0) && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }
        // The pending values are cleared for every request code, including those passed to the
        // base class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart, based on the manager's stored
        // status. EXPANDED rebuilds the list; SAVED reloads it with a 24 × 60 × 60 × 1000 =
        // 86,400,000 ms limit, which fits in an int.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93350_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change teardown; onPause sets the flag back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState); // Always call the base class implementation
        // Preserve selected item (if we were getting track info when we were interrupted).
        if (selectedItem != null) {
            // Storing the row lets onCreate treat the interrupted fetch as showing track info.
            outState.putParcelable(KEY_SELECTED_AUDIO_ITEM, selectedItem);
        }
        outState.putString(KEY_LAST_TRACK_INFO_HTML, lastTrackInfoHtml);
        // Preserve view and track info dialog state.
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise no offset is stored, and onCreate's restore defaults it to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_TRACK_TITLE, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type and bindings are refreshed on every start because onStop releases them.
        playbackType = PodcastPreferences.getPlayerType(this);

        // Bind to the sound (playback) service.
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService so a second onStart or playTrack does not start
            // another bind while this one is pending.
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(
                    "com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop always unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register the local broadcast receivers.
        if (audioServiceReceiver == null) {
            // Receivers are created only when onStop has cleared them, so each one is registered
            // exactly once per start–stop cycle.
            final String[] broadcastActions = {
                    "com.pridetia.britishradio.broadcast.STATE_CHANGED",
                    "com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED",
                    "com.pridetia.britishradio.broadcast.POSITION_CHANGED",
                    "com.pridetia.britishradio.broadcast.TRACK_CHANGED",
                    "com.pridetia.britishradio.broadcast.ERROR",
            };
            IntentFilter filter = new IntentFilter(broadcastActions[0]);
            for (int i = 1; i < broadcastActions.length; i++) {
                filter.addAction(broadcastActions[i]);
            }
            // Adding CATEGORY_DEFAULT does not exclude broadcasts without categories: matching
            // only requires each category of the intent to be in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final String[] broadcastActions = {
                    "com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET",
                    "com.pridetia.britishradio.SetRingtoneService.ERROR",
            };
            IntentFilter filter = new IntentFilter(broadcastActions[0]);
            for (int i = 1; i < broadcastActions.length; i++) {
                filter.addAction(broadcastActions[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final String[] broadcastActions = {
                    "com.pridetia.britishradio.Radio93350.PlaylistManager.broadcast.PLAYLIST_LOADED",
                    "com.pridetia.britishradio.Radio93350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    "com.pridetia.britishradio.Radio93350.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    "com.pridetia.britishradio.Radio93350.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    "com.pridetia.britishradio.Radio93350.PlaylistManager.broadcast.ERROR"
            };
            IntentFilter filter = new IntentFilter(broadcastActions[0]);
            for (int i = 1; i < broadcastActions.length; i++) {
                filter.addAction(broadcastActions[i]);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is already bound, this brings the title, time and buttons up to date
        // before the first broadcast.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding; expansion saves its own
        // result.
        if (playlistExpandable) {
            // Save the playlist unless the playlist manager is already saving or expanding it.
            if (!Radio93350_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The audio service is unbound only when bound, and both flags reset so onStart can bind
        // again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
        // Each receiver is unregistered and set to null, which is what lets onStart register a
        // fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stop the progress updates and the paused blink; onServiceConnected starts them again once
        // onStart binds.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Setting these views to null makes the next syncPlaybackUi rewrite the title and lets the
        // Stopped handler look the seek bar up again.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh indicator; a later beginProgress or saved flag brings it back.
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bodyTextColor,
            int titleTextColor) {
        // A swatch value of -1 leaves the control bar background unchanged.
        if (bodyTextColor != -1) {
            toolbarBackgroundColor = bodyTextColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getAnalyticsEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Applies the toolbar text color to the playback controls; -1 uses the toolbar theme's color.
    private void applyToolbarColors(int textOverrideColor) {
        // An override of -1 takes the primary colour of the toolbar theme. If the theme attribute
        // does not resolve (0), textColor keeps its previous value.
        if (textOverrideColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textOverrideColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
                textColor = textOverrideColor;
            }
        } else {
            textColor = textOverrideColor;
        }

        // iconColor starts as the text colour and takes the toolbar theme's accent colour when
        // that theme resolves.
        iconColor = textColor;
        int analogousThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (analogousThemeId != 0) {
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, analogousThemeId),
                    textColor);
        }
        // Play, pause, stop, the title and the time label are tinted with textColor so they
        // contrast with the toolbar-coloured control bar.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleLabel = (TextView) findViewById(R.id.track_title);
        if (trackTitleLabel != null) {
            trackTitleLabel.setTextColor(textColor);
        }
        TextView timeLabel = (TextView) findViewById(R.id.time_current);
        if (timeLabel != null) {
            timeLabel.setTextColor(textColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before Android 6.0 (M) writing system settings needs no runtime grant, so the check
        // passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void setRingtone(final int listItemIndex, final int soundType) {
        // Requires mounted external storage, a playlist and a valid row. Live streams are refused,
        // and ringtones are refused on devices without a phone. Otherwise SetRingtoneService does
        // the work, and its result arrives as a local broadcast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(listItemIndex) ?
                        playlist.getItem(listItemIndex) : null;
                if (audioItem != null) {
                    // A live stream cannot become a sound; the toast names the requested sound
                    // type via getSoundTypeName.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() &&
                            (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder it is stored in and the
                        // RingtoneManager type.
                        Intent soundIntent = new Intent(this, SetRingtoneService.class);
                        soundIntent.putExtra(
                                "com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        soundIntent.putExtra(
                                "com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        soundIntent.putExtra(
                                "com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(soundIntent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setSoundWithPermission(final int permissionType, final int trackIndex) {
        // The request is recorded before any prompt, so onRequestPermissionsResult can resume it.
        // With permission already granted, the sound is set at once and the pending values are
        // cleared.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        boolean granted = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!granted) {
            // When Android says a rationale is due, an explanation dialog comes first; only its OK
            // button makes the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // One listener serves both buttons of the rationale dialog, so the
                                // button id decides what happens; cancel and any other id drop the
                                // pending request.
                                switch (id) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        String[] requestedPermissions = {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        };
                                        // The pending type doubles as the request code, which is
                                        // how onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat.requestPermissions(Radio93350.this,
                                                requestedPermissions,
                                                pendingPermissionType);
                                        break;
                                    }
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showPermissionDialog(message, positiveListener, cancelListener);
            } else {
                String[] requestedPermissions = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                ActivityCompat.requestPermissions(this, requestedPermissions,
                        permissionType);
            }
        } else {
            int theType;
            // 1, 2 and 3 map to ringtone, notification and alarm; any other type sets nothing but
            // still clears the pending values.
            switch (permissionType) {
                case 1: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    theType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(trackIndex, theType);
                    break;
                }
                case 3: {
                    theType = RingtoneManager.TYPE_ALARM;
                    setRingtone(trackIndex, theType);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }

    }

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener is attached to OK and Cancel; it reads which button was pressed from
        // its id argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(final int permissionType, final int trackIndex) {
        // The request is stored first; after OK the system write-settings screen for this package
        // opens with request code 50, and onActivityResult continues from there.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        Intent intent = new Intent(action);
                        intent.setData(Uri.parse(
                                "package:" + "com.pridetia.britishradio"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, positiveListener, cancelListener);
    }

    private void attachPlaylist(Playlist target) {
        // Carries the service's current track into target and then hands target to the service. If
        // the service's playlist already matches playlist, no index sync is done. If it neither
        // matches nor isSameAs target, the method returns and the service keeps its own list.
        if ((audioService != null) && (target != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                boolean syncNeeded = true;
                if (servicePlaylist.matches(playlist)) {
                    syncNeeded = false;
                }
                if (syncNeeded) {
                    if (!servicePlaylist.isSameAs(target)) {
                        return;
                    }
                    int trackIndex = -1;
                    // The service playlist's index is trusted only when its item at that index is
                    // the item the service reports as current.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        AudioItem serviceItem = servicePlaylist.getItem(currentTrackIndex);
                        if (AudioItem.areSame(serviceItem, audioService.getCurrentItem())) {
                            trackIndex = currentTrackIndex;
                        }
                    }
                    // Otherwise the current service item is searched for in target, first as an
                    // item and then by URI. Example: the service plays URI U at index 5 of its
                    // copy and target holds U at 3, so target's current index becomes 3.
                    if (trackIndex == -1) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = target.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex =
                                        target.indexOfUri(serviceItem.uri);
                            }
                        }
                    }
                    if (target.isValidIndex(trackIndex)) {
                        target.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied whenever it has a playlist, even when no
                // index sync was needed.
                target.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(target);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing, so callers can pass null to change a mode silently.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        // The label is looked up lazily because onStop and recreation can leave the reference
        // unset.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(final int trackIndex) {
        // The index is set even when nothing can be played yet. The item comes from the adapter,
        // so without an adapter or a bound service only the selection changes.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The PLAY start command carries the index. When the service is not bound, the same
            // intent is used to bind, and onServiceConnected does the UI sync.
            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(
                    EXTRA_TRACK_INDEX, trackIndex);
            startService(playIntent);
            // Clearing the title view makes syncPlaybackUi write the new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    private String getSoundTypeName(int soundType) {
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException.
        int messageResourceId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM: {
                messageResourceId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                messageResourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                messageResourceId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(messageResourceId);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is written to both the local playlist and the service's, and then persisted.
        // resolveShuffleMode reads the preference first, so the choice survives reloads. commit
        // writes synchronously.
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString(KEY_SHUFFLE_MODE, modeName);
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the local playlist and the shared preferences all get the new repeat mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString(KEY_REPEAT_MODE, modeName);
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing; onSaveInstanceState saves it and
        // onCreate writes it back.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // The manager receives a template playlist through its static holder and an EXPAND intent
        // naming the four resource arrays and the save file, with saving after expansion enabled.
        // Progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
        Intent expandIntent = new Intent(
                "com.pridetia.britishradio.Radio93350.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93350_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio93350/radio_playlist_461289_504518_93350";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio93350_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93350_track_files);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93350_track_titles);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93350_track_descriptions);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93350_track_types);
        String filename = "Radio93350_playlist.json";
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
                filename);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        beginProgress();
    }


    private void refreshList() {
        // The adapter is created once and later only given the new playlist, so the list keeps its
        // view state.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int resource = R.layout.audio_list_row_radio93350;
            AudioListAdapter adapter =
                    new AudioListAdapter(this, this, this, playlist, resource);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter =
                    (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position comes from the activity's own preferences, a different file from
        // getPrefs, where savePlaybackState wrote it.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int topIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
        // Same auto-play rule as onServiceConnected. Example: autoPlayTrack 2 with the service
        // stopped plays row 2, and both flags clear. With neither request pending the method
        // returns early.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playListMatchesService = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playListMatchesService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playListMatchesService = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playListMatchesService)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }

    }

    private void loadPlaylist(long maxAge) {
        // The manager loads the saved file only if it is no older than maxAge milliseconds; the
        // result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93350.PlaylistManager.action.LOAD", null, this,
                Radio93350_PlaylistManager.class);
        String filename = "Radio93350_playlist.json";
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93350.PlaylistManager.action.SAVE", null, this,
                Radio93350_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
                "Radio93350_playlist.json");
        // The manager saves whatever sits in its static holder, so the holder must be set before
        // the SAVE command starts.
        Radio93350_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getPrefs() {
        // Preference file shared by the audio activities.
        SharedPreferences prefs = getSharedPreferences
                ("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Returns the saved shuffle mode, else the playlist's or the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        // Only names produced by mode.name() are stored, so valueOf can parse them; any other
        // stored value would throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String saved = (prefs != null) ? prefs.getString(KEY_SHUFFLE_MODE, null) : null;
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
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

    private void savePlaybackState() {
        // The first completely visible row is saved, with 0 when no row is completely visible. The
        // player state and current index are saved only when a playlist exists.
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, topIndex);
                    if (playlist != null) {
                        String name = playlist.playbackState.name();
                        editor.putString(KEY_PLAYER_STATE, name);
                        editor.putInt(KEY_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isNewTrackHtml(String html) {
        // Compares a stream URI with the last stored value. Example: a null URI gives false; a URI
        // different from lastTrackInfoHtml gives true and triggers a fresh metadata request.
        boolean result = (html != null) && !html.equals(lastTrackInfoHtml);
        return result;
    }

    private boolean isCacheFilePresent(String path) {
        // A path counts as cached only while the cache service is bound, the path is non-empty,
        // and the file at the service's path exists.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private boolean isPlayingCurrentPlaylist() {
        // This check lets service broadcasts and control updates touch this screen: the service
        // must be bound and its playlist must be the same as ours.
        return (audioService != null) && (playlist != null) && playlist
                .isSameAs(audioService.getPlaylist());
    }

    private void beginProgress() {
        // Before the menu exists there is no refresh item to expand, so the request is kept in
        // startProgressWhenReady; onCreateOptionsMenu runs it and onSaveInstanceState keeps it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void syncPlaybackUi() {
        // Nothing changes unless the service is playing this playlist.
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when no title view is cached. onStop and playTrack
                // clear that view to force the update.
                if (trackTitleView == null) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    setTrackTitle(nowPlayingText);
                }
                int position = audioService.getPosition();
                String label;
                label = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(label);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing the pending callback before posting keeps a single one-second
                        // progressUpdater chain running.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private void updateControls(boolean show) {
        // Pause replaces play only when asked and this playlist is the one playing; otherwise play
        // is visible and pause hidden. Stop is never changed here.
        boolean playActive = show && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasPhoneService() {
        boolean result;

        TelephonyManager telephonyService =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE does not.
        if (telephonyService == null) {
            result = true;
        } else {
            int type = telephonyService.getPhoneType();
            result = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // The task and row are released first. The dialog changes are posted to the handler, so
        // the progress dialog is removed before dialog 2 appears.
        trackInfoTask = null;
        selectedItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String status;
                    // info is compared by reference with ShoutcastInfo.empty(). Example: title
                    // "Station" and song "Tune" give "Station", two line separators, then "Tune";
                    // online or offline status, listeners, peak, maximum and bitrate follow on
                    // separate lines.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title
                                + separator + separator + shoutcastInfo.getSongTitle() : audioItem.title;
                        status = getString(shoutcastInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + separator;
                        status += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(shoutcastInfo.currentListeners),
                                Integer.valueOf(shoutcastInfo.uniqueListeners)) + separator;
                        status += getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(shoutcastInfo.peakListeners)) + separator;
                        status += getString(R.string.metadata_max_listeners,
                                Integer.valueOf(shoutcastInfo.maxListeners)) + separator;
                        status += getString(R.string.metadata_bitrate,
                                Integer.valueOf(shoutcastInfo.bitrate));
                    } else {
                        trackInfoTitle = audioItem.title;
                        status = "";
                    }
                    trackInfoShoutcast = status;
                    // Stream info has no tags, so artist, album and year are blanked and
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    private String describeTrack(AudioItem item) {
        // With a title, the result is the title followed by album, artist and label in
        // parentheses, and the URI is appended for remote items. Since label is the title,
        // hasLabel is true whenever a title exists: title "T" and album "A" give "T (A, T)".
        // Without a title only the URI is used, and the result is wrapped in the listening_to
        // string.
        String status = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String label = item.title;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasLabel = (label != null) && (label.length() > 0);
                if (hasAlbum || hasArtist || hasLabel) {
                    status = title + " (";
                    if (hasAlbum) {
                        status += album;
                        if (hasArtist) {
                            status += ", " + artist;
                        }
                        if (hasLabel) {
                            status += ", " + label;
                        }
                    } else if (hasArtist) {
                        status += artist;
                        if (hasLabel) {
                            status += ", " + label;
                        }
                    } else {
                        status += label;
                    }
                    status += ")";
                } else {
                    status = title;
                }
                if (item.isRemote()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    status = item.uri;
                }
            }
        }
        status = getString(R.string.listening_to, status);
        return status;
    }

    // Brings the cache state of the playlist items in line with the audio service and the
    // cached files.
    final class CacheSyncTask extends AsyncTask {
        Radio93350 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is checked without a playlist and a bound cache service; the result is then
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is on another playlist, no item counts as current, so every
                    // PLAYING or STREAMING entry is reset to STOPPED.
                    boolean playingCurrent =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrent
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag survives only when caching is enabled and the file
                                // exists. A DOWNLOADED entry becomes cached when its file is there
                                // and goes back to NONE when it is not.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable
                                            && activity.isCacheFilePresent(uri))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable
                                            && activity.isCacheFilePresent(uri)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded again when auto-download is on,
                                // but only for downloadable items that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrent || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the player. A stopped player leaves its entry untouched, which is
                            // what the continue skips.
                            if (playingCurrent && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; play states are left as
                    // they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable
                                            && activity.isCacheFilePresent(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable
                                            && activity.isCacheFilePresent(uri)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for a completed run that changed something, and only while the
            // list still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
