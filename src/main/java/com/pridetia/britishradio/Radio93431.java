/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView and
 * controls playback through a bound AudioService by sending it play, pause, stop, previous and
 * next intents. Loading and expansion run in Radio93431_PlaylistManager, whose local broadcasts
 * reach PlaylistManagerReceiver, while AudioServiceReceiver turns the service's state, position,
 * text and error broadcasts into updates of the buttons, time label and title. The playlist and
 * audioService fields tie these paths together, and isPlayingThisPlaylist keeps a service that
 * holds another list from driving this screen. Bindings and receivers are set up in onStart and
 * removed in onStop, so every path has to allow for a null or unbound service. Row context menus
 * add track info dialogs, ringtone setting behind runtime permissions, sharing and cache actions
 * through AudioCacheService.
 */
package com.pridetia.britishradio;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the click listener for the player buttons and as AudioListAdapter's row click and
 * context menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateContextMenu, both with the row index.
 */
public class Radio93431 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart through LocalBroadcastManager and unregistered in onStop.
     * LocalBroadcastManager delivers on the main thread, so onReceive can touch views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service holds some other playlist, and also
            // while audioService or playlist is null, because isPlayingThisPlaylist is false in
            // those cases.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of an AudioService.PlaybackState constant. Enum
                // valueOf throws on any other name and on null.
                AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(stateName);

                // Each state sets the play and pause buttons. Every state except Paused stops the
                // blinking and makes the time label visible, so a paused track is the only one
                // whose time blinks.
                switch (serviceState) {
                    case Preparing:
                        if (audioService != null) {
                            // The title changes as soon as a track starts preparing, taken
                            // straight from the service rather than waiting for a text broadcast.
                            setTrackTitle(com.pridetia.britishradio.Radio93431.this.audioService.getNowPlayingText());
                        }
                        // Preparing counts as playing here, so the pause button shows while the
                        // track buffers.
                        updatePlayPauseButtons(true);
                        if (com.pridetia.britishradio.Radio93431.this.progressBlinker != null && com.pridetia.britishradio.Radio93431.this.currentTimeView != null) {
                            // Stopping the blinker alone can leave the label in its hidden phase,
                            // so visibility is restored right after.
                            progressBlinker.stop();
                            com.pridetia.britishradio.Radio93431.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (com.pridetia.britishradio.Radio93431.this.seekBar != null) {
                            com.pridetia.britishradio.Radio93431.this.seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (com.pridetia.britishradio.Radio93431.this.seekBar == null) {
                            // onStop clears the seek bar field, so it is looked up again here; the
                            // lookup yields null when the layout has no seek bar, and the check
                            // below covers that.
                            com.pridetia.britishradio.Radio93431.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (com.pridetia.britishradio.Radio93431.this.seekBar != null) {
                            com.pridetia.britishradio.Radio93431.this.seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (com.pridetia.britishradio.Radio93431.this.progressBlinker != null && com.pridetia.britishradio.Radio93431.this.currentTimeView != null) {
                            progressBlinker.stop();
                            com.pridetia.britishradio.Radio93431.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it holds real text; the no_track
                        // placeholder is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // syncPlayerUi refreshes the time label and restarts the once-a-second
                        // progress updater for the new playing state.
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (com.pridetia.britishradio.Radio93431.this.progressBlinker != null && com.pridetia.britishradio.Radio93431.this.currentTimeView != null) {
                            progressBlinker.stop();
                            com.pridetia.britishradio.Radio93431.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (com.pridetia.britishradio.Radio93431.this.progressBlinker != null) {
                            // The blinker toggles the time label on each tick, so a paused
                            // position flashes until another state stops it.
                            progressBlinker.start();
                        }
                        break;
                }

                // Every row is rebound after any state change. playlistView is set in onCreate,
                // which runs before onStart registers this receiver.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (com.pridetia.britishradio.Radio93431.this.seekBar != null) {
                    // A missing position extra becomes 0, shown as 0:00. The same value feeds both
                    // the seek bar progress and TimeFormatter, so both use one unit.
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    com.pridetia.britishradio.Radio93431.this.seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if (
                    "com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no_track string. A real text is
                // blanked instead when the service is stopped and the title shows something other
                // than no_track, which matches the Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED install the manager's current playlist; NOT_LOADED starts an expansion,
     * so a failed load falls through to building the list from the resource arrays; ERROR only
     * clears the refresh spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: the service takes the new list only when
                // it has none yet or still holds this screen's old list, so a service busy with
                // another list is left alone.
                boolean replaceServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat resets to OFF and shuffle comes from getPlaylistMode; both are read
                // before the field is overwritten because getPlaylistMode can fall back on the old
                // playlist's mode.
                Playlist.RepeatMode repeat = getRepeatModeDefault();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio93431_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncPlaylistTo copies the service's current index and playback state onto
                    // the new list and hands it to the service unless it returns early; the step
                    // below also covers a service with no list.
                    syncPlaylistTo(playlist);
                    refreshPlaylistView();
                    // The freshly loaded list is written back through the manager, now carrying
                    // the repeat and shuffle modes set above.
                    savePlaylist();
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    // Loading sends no STATE_CHANGED broadcast, so the Paused blink is restarted
                    // here when the service already sits paused on this list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as PLAYLIST_LOADED, but no save is started, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean replaceServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatModeDefault();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio93431_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistTo(playlist);
                    refreshPlaylistView();
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand back.
                hideRefreshItem();
            } else if ("com.pridetia.britishradio.Radio93431.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be the exact name of a PlaylistStatus constant;
                    // valueOf throws on any other name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion error clears the refresh spinner; save and load errors
                        // change nothing on screen.
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            return;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Returns on every action, so ringtone results do not change this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
            return;
        }
    }


    private static boolean enabledByDefault = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;

    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved as
     * StatusText, and the receivers compare it with no_track to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set when the binding connects and set back to null only in onDestroy, so after onStop it can
     * still point to the service while serviceBound is false.
     */
    private AudioService audioService;
    /**
     * Holds the value StreamMetadataTask reports as bad; a live item whose uri equals it skips the
     * metadata fetch in onPrepareDialog. It is saved across recreation as LastBad7Html.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * True from the bindService call until onStop resets it, so onStart does not bind again while
     * a connection is pending or active.
     */
    private boolean serviceBindRequested;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private CacheSession cacheSession;
    /**
     * Cancelled and cleared in onStop when set.
     */
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The list shown by this screen. After onServiceConnected it can be the very object the
     * service holds, when isSameAs finds the two equivalent.
     */
    private Playlist playlist;
    /**
     * These fields hold the contents of the track info dialog (id 2); showTrackInfo or the
     * TrackInfoTask listener fills them, onPrepareDialog reads them, and all are saved and
     * restored across recreation.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows; non-null means a
     * fetch is pending. It is saved as GettingTrackInfo, so onPrepareDialog can start the fetch
     * again after recreation.
     */
    AudioItem trackInfoItem2;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    int trackInfoScrollY;
    String trackInfoTitle;
    /**
     * The running fetch; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * True while dialog 2 is up; its OK and cancel handlers clear it. Restored in onCreate, where
     * it makes the playlist load get a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Filled from ThemeColors.getAccentColor in onCreate while it is -1, and passed to
     * ThemeColors.getColorName for the fallback share text.
     */
    int stationIndex = -1;
    /**
     * Request code and row index of a ringtone-type action waiting on a permission; -1 means none.
     * Both are set together and cleared together once the action runs or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Start from a fixed color and are replaced in applyToolbarColors.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarTextColorDark = -536870913;
    private boolean cacheServiceBound;
    private boolean serviceBound = false;
    /**
     * Whether the resource arrays describe a list the manager must expand. It decides loading
     * versus building in onCreate, re-expanding in onRestart and saving in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * Ringtone, notification and alarm entries start off and share starts on; these flags decide
     * which context menu entries appear and whether a selected entry acts.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean showShareAction = true;
    private boolean shareEnabled = true;
    /**
     * needRefreshAction keeps the refresh menu item. refreshProgressVisible records that its
     * progress should expand once the menu exists, because updateRefreshItem can run before
     * onCreateOptionsMenu has set refreshItem.
     */
    private boolean needRefreshAction;
    private boolean refreshProgressVisible;
    private MenuItem refreshItem;
    /**
     * True on a fresh start that did not come from the notification. The first of
     * onServiceConnected and refreshPlaylistView to see both a playlist and a service tries track
     * 0 and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Blink phase: false makes the next tick hide the label, true makes it show it.
     */
    private boolean timeBlinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the main thread.
     */
    private final Handler handler = new Handler();
    private boolean retainedInstance;
    private int displayRotation = -1;
    /**
     * Row index from the AutoPlayTrack extra on a fresh start, -1 otherwise. It takes priority
     * over autoPlayPending and is used only once.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect it adopts the service, syncs the UI, reconciles this screen's list with the
     * service's and runs any pending auto-play, in that order.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, which throws if the service hands back any
            // other binder type; audioService may still be null after this, which the checks below
            // allow for.
            com.pridetia.britishradio.Radio93431.this.audioService = (com.pridetia.britishradio.AudioService) ((ServiceBinder) binder).serviceRef.get();
            com.pridetia.britishradio.Radio93431.this.serviceBound = true;
            syncPlayerUi();
            // Connecting involves no STATE_CHANGED broadcast, so the Paused blink is started
            // directly for a service already paused on this list.
            if (com.pridetia.britishradio.Radio93431.this.audioService != null && isPlayingThisPlaylist() && com.pridetia.britishradio.Radio93431.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (com.pridetia.britishradio.Radio93431.this.progressBlinker != null) {
                    com.pridetia.britishradio.Radio93431.this.progressBlinker.start();
                }
            }
            if (com.pridetia.britishradio.Radio93431.this.playlist != null && com.pridetia.britishradio.Radio93431.this.audioService != null) {
                Playlist serviceList = com.pridetia.britishradio.Radio93431.this.audioService.getPlaylist();
                // A service with a missing or empty list takes this screen's list, with auto-play
                // turned off.
                if (serviceList == null || serviceList.size() == 0) {
                    com.pridetia.britishradio.Radio93431.this.audioService.setPlaylist(com.pridetia.britishradio.Radio93431.this.playlist);
                    com.pridetia.britishradio.Radio93431.this.audioService.playerType = 3;
                    com.pridetia.britishradio.Radio93431.this.audioService.setAutoPlay(false);
                } else if (com.pridetia.britishradio.Radio93431.this.playlist.isSameAs(serviceList)) {
                    com.pridetia.britishradio.Radio93431.this.playlist = serviceList;
                    com.pridetia.britishradio.Radio93431.this.audioService.playerType = 3;
                    com.pridetia.britishradio.Radio93431.this.audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) com.pridetia.britishradio.Radio93431.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                boolean samePlaylist = com.pridetia.britishradio.Radio93431.this.playlist.isSameAs(com.pridetia.britishradio.Radio93431.this.audioService.getPlaylist());
                // Auto-play is allowed when the service is stopped, or paused on some other list;
                // it never cuts into a track that is playing, nor resumes this list's own paused
                // track.
                boolean canPlay = com.pridetia.britishradio.Radio93431.this.audioService.isStopped() || com.pridetia.britishradio.Radio93431.this.audioService.isPaused() && !samePlaylist;
                // autoPlayTrack wins over autoPlayPending. Both flags are cleared whether or not
                // playback started, so a later connection does not try again.
                if (com.pridetia.britishradio.Radio93431.this.autoPlayTrack >= 0) {
                    if (canPlay) {
                        com.pridetia.britishradio.Radio93431.this.playTrack(com.pridetia.britishradio.Radio93431.this.autoPlayTrack);
                    }
                    com.pridetia.britishradio.Radio93431.this.autoPlayTrack = -1;
                    com.pridetia.britishradio.Radio93431.this.autoPlayPending = false;
                } else if (com.pridetia.britishradio.Radio93431.this.autoPlayPending) {
                    if (canPlay) {
                        com.pridetia.britishradio.Radio93431.this.playTrack(0);
                    }
                    com.pridetia.britishradio.Radio93431.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            com.pridetia.britishradio.Radio93431.this.serviceBound = false;
        }
    };
    /**
     * Bound on every onStart and unbound on every onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            com.pridetia.britishradio.Radio93431.this.audioCacheService = (com.pridetia.britishradio.AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            com.pridetia.britishradio.Radio93431.this.cacheServiceBound = true;
            com.pridetia.britishradio.Radio93431.this.audioCacheService.selectFile("audio_cache.dat");
            com.pridetia.britishradio.Radio93431.this.audioCacheService.mergeAndDelete("Radio93431_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            com.pridetia.britishradio.Radio93431.this.cacheServiceBound = false;
            // The cache session reference is dropped with the connection, so it is never used
            // against a dead service.
            com.pridetia.britishradio.Radio93431.this.cacheSession = null;
        }
    };
    /**
     * Each BlinkTimer tick runs this runnable. AudioServiceReceiver starts it on Paused and stops
     * it for the other states, and onDestroy stops it for good.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (com.pridetia.britishradio.Radio93431.this.currentTimeView != null) {
                // Starting from false, the first tick hides the label, the second shows it, and so
                // on, while the label is present.
                if (com.pridetia.britishradio.Radio93431.this.timeBlinkState) {
                    com.pridetia.britishradio.Radio93431.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    com.pridetia.britishradio.Radio93431.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                com.pridetia.britishradio.Radio93431.this.timeBlinkState = !com.pridetia.britishradio.Radio93431.this.timeBlinkState;
            }
        }
    });
    /**
     * Polls the service once a second while it plays: it sets the seek bar and label from
     * getPosition, then posts itself again on whichever view it used. Once playback stops it no
     * longer posts itself, and syncPlayerUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (com.pridetia.britishradio.Radio93431.this.audioService != null) {
                if (com.pridetia.britishradio.Radio93431.this.seekBar != null) {
                    int pos = com.pridetia.britishradio.Radio93431.this.audioService.getPosition();
                    // -1 means the service has no position. The seek bar still receives -1, which
                    // a SeekBar clamps to 0, and the label shows 0:00.
                    if (pos != -1) {
                        com.pridetia.britishradio.Radio93431.this.seekBar.setProgress(pos);
                        setTimeText(com.pridetia.britishradio.TimeFormatter.format(pos));
                    } else {
                        com.pridetia.britishradio.Radio93431.this.seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (com.pridetia.britishradio.Radio93431.this.audioService.isPlaying()) {
                        com.pridetia.britishradio.Radio93431.this.seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar the runnable posts itself on currentTimeView;
                    // syncPlayerUi only posts it there after checking that view is non-null.
                    int pos = com.pridetia.britishradio.Radio93431.this.audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(com.pridetia.britishradio.TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (com.pridetia.britishradio.Radio93431.this.audioService.isPlaying()) {
                        com.pridetia.britishradio.Radio93431.this.currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds title (album, artist, year) with empty parts dropped, adds the uri for remote items,
     * and wraps the result in listening_to. Example: title Song, artist Band, year 1999, no album
     * gives Song (Band, 1999). An item without a title uses its uri alone; a null item, or one
     * with neither, yields listening_to with an empty text.
     */
    private String formatNowPlaying(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Parentheses appear only when at least one of album, artist or year is set,
                    // and commas separate those present in that fixed order.
                    msg = msg + title + " (";
                    if (hasAlbum) {
                        msg = msg + album;
                        if (hasArtist) {
                            msg = msg + ", " + artist;
                        }
                        if (hasYear) {
                            msg = msg + ", " + year;
                        }
                    } else if (hasArtist) {
                        msg = msg + artist;
                        if (hasYear) {
                            msg = msg + ", " + year;
                        }
                    } else if (hasYear) {
                        msg = msg + year;
                    }
                    msg = msg + ")";
                } else {
                    msg = msg + title;
                }
                // For a remote item the uri follows the text after one space, so a shared message
                // carries the stream address.
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg = msg + " ";
                    }
                    msg = msg + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Runs the ringtone-type action once write-external-storage is granted, mapping request codes
     * 1, 2 and 3 to types 1, 2 and 4. Without the permission it shows a rationale dialog first or
     * asks at once; the pending fields carry the row index through to onRequestPermissionsResult.
     */
    private void requestStorageAndSet(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The platform answers true here after an earlier refusal, so the user first sees why
            // the permission is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is the positive button and -2 the negative one. The pending request
                        // code doubles as the permission request code, so
                        // onRequestPermissionsResult knows which action to run.
                        switch (which) {
                            case -2:
                                Radio93431.this.pendingRequestCode = -1;
                                Radio93431.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio93431.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio93431.this.pendingRequestCode);
                                return;
                        }
                        // Any other button drops the pending action as well.
                        Radio93431.this.pendingRequestCode = -1;
                        Radio93431.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio93431.this.pendingRequestCode = -1;
                        Radio93431.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The pending fields stay set so onRequestPermissionsResult can use the row index.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Example: request code 3 from the alarm entry becomes type 4, which getRingtoneTypeName
        // names alarm_sound.
        switch (requestCode) {
            case 1:
                setAsRingtone(index, 1);
                break;
            case 2:
                setAsRingtone(index, 2);
                break;
            case 3:
                setAsRingtone(index, 4);
                break;
        }
        // Cleared after running, so a later permission result or settings return cannot repeat the
        // action.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON list. maxAge is in milliseconds: onCreate
     * passes 24 hours or 0, and onRestart 24 hours. PlaylistManagerReceiver handles the LOADED and
     * NOT_LOADED replies.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93431.PlaylistManager.action.LOAD", null, this, Radio93431_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93431_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream and swaps the progress dialog for the info dialog;
     * the UI work is posted to the handler because this also runs from the metadata task's
     * listener. With metadata the title gains the song title and the stream section lists status,
     * listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo) {
        // The fetch is marked finished before the dialog switch is posted.
        this.trackInfoTask = null;
        this.trackInfoItem2 = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio93431.this.removeDialog(3);
                    String shoutcast = "";
                    // Compared with != rather than equals, so only the exact object returned by
                    // ShoutcastInfo.empty() counts as no metadata; null counts too.
                    if (scInfo != null && scInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String scDescription = scInfo.getSongTitle();
                        // Example: item title Station and song title Song give Station, a blank
                        // line, then Song; an empty song title leaves only Station.
                        Radio93431.this.trackInfoTitle = scDescription.length() > 0 ? item.title + lineSeparator + lineSeparator + scDescription : item.title;
                        // A status of 0 reads as offline and any other value as online.
                        Radio93431.this.trackInfoShoutcast = shoutcast + Radio93431.this.getString(scInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + Radio93431.this.getString(R.string.metadata_current_listeners, scInfo.currentListeners, scInfo.uniqueListeners)
                                + lineSeparator + Radio93431.this.getString(R.string.metadata_peak_listeners, scInfo.peakListeners)
                                + lineSeparator + Radio93431.this.getString(R.string.metadata_max_listeners, scInfo.maxListeners)
                                + lineSeparator + Radio93431.this.getString(R.string.metadata_bitrate, scInfo.bitrate);
                    }
                    else {
                        Radio93431.this.trackInfoTitle = item.title;
                        Radio93431.this.trackInfoShoutcast = shoutcast;
                    }

                    // Empty artist, album and year make onPrepareDialog hide those three sections
                    // for live streams.
                    Radio93431.this.trackInfoArtist = "";
                    Radio93431.this.trackInfoAlbum = "";
                    Radio93431.this.trackInfoYear = "";
                    Radio93431.this.trackInfoDescription = item.description;
                    Radio93431.this.trackInfoScrollY = 0;
                    Radio93431.this.showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // dialog view.
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to this screen's list and to the service's list, which may be
     * separate objects, then stores it as PLAYLIST_MODE, which getPlaylistMode reads before any
     * other source. A non-empty status text is shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String statusText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode rather than by editing
     * its list, and the mode is stored as REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the which value; dismissing
     * with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when the caller says playing and
     * the service holds this list. Buttons are looked up lazily because the controls come from a
     * ViewStub inflated in onCreate.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }

        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; it gates the live metadata fetch in
     * onPrepareDialog, so a url recorded as bad goes straight to empty info.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Used when canWriteSettings is false: it offers the system write-settings screen for this
     * package, and onActivityResult with code 50 continues into requestStorageAndSet if the
     * permission is then held. Cancel, back or any other button clears the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        String msg = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio93431.this.pendingRequestCode = -1;
                        Radio93431.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        Radio93431.this.startActivityForResult(intent, 50);
                        return;
                }
                Radio93431.this.pendingRequestCode = -1;
                Radio93431.this.pendingTrackIndex = -1;
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio93431.this.pendingRequestCode = -1;
                Radio93431.this.pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(msg, listener, cancelListener);
    }

    // Moves the current position over to a freshly loaded playlist and hands it to the audio service.
    private void syncPlaylistTo(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list matches this screen's current list no index is moved and
                // only the state below is copied. Otherwise the service must hold the same list as
                // newPlaylist, or the method returns without touching the service.
                if (!serviceList.matches(this.playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when the item there is the service's
                    // current item; otherwise the current item is searched in newPlaylist, first
                    // as an item and then by uri, giving -1 when it is absent or there is no
                    // current item.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service has no list at all, so such a service always receives
            // newPlaylist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast object is reused, so a new message replaces the shown text instead of queuing a
     * second toast.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (this.toast != null) {
                    this.toast.setText(text);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * A textColor of -1 means none was given: the toolbar theme's primary color is used when the
     * theme attribute resolves, else the previous toolbarTextColor stays. The dark variant is the
     * theme's accent color with the text color as fallback.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
                this.toolbarTextColor = textColor;
            }
        } else {
            this.toolbarTextColor = textColor;
        }

        this.toolbarTextColorDark = this.toolbarTextColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.toolbarTextColorDark = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId), this.toolbarTextColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and paints it entirely in the toolbar text color.
            imageView.setColorFilter(this.toolbarTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

         imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Needs mounted external storage and a playlist item at index. Live streams are refused, and
     * type 1 needs a phone; otherwise SetRingtoneService gets the item, the playlist folder and
     * the type. Each failure path shows a long toast.
     */
    private void setAsRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {

            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                } else if (hasPhone() || type != 1) {
                    // Reached when hasPhone is true or the type is 2 or 4, so only the ringtone
                    // type depends on a phone.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up lazily because onCreate inflates the controls from a ViewStub.
     */
    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Moves the list's current index first, then needs an adapter item at that index and a
     * service. It hands this list over and sends the play action with the track index; a bound
     * service updates the UI at once, otherwise a bind is requested and onServiceConnected does
     * it.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // playlistView is set in onCreate. An index the adapter cannot resolve plays nothing,
        // though the list's current index has already moved.
        AudioListAdapter adapter = (AudioListAdapter) this.playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing trackTitleView makes syncPlayerUi set the title again, since it only
                // does so while that field is null.
                this.trackTitleView = null;
                if (this.serviceBound) {
                    syncPlayerUi();
                } else {
                    this.serviceBindRequested = true;
                    // The play intent doubles as the bind intent.
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * statusText is stored even without a title view, so onSaveInstanceState still saves the
     * latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Only types 1, 2 and 4 are valid; anything else throws, so callers pass the mapped type and
     * never the request code 3.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Yields radio_event: Radio lowercased plus _event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Every freshly loaded or expanded playlist starts with this OFF value.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds a playlist through PlaylistExpander with the asset path, shuffle mode from
     * getPlaylistMode, repeat OFF and this class as owner, stores it as the manager's current
     * playlist, then asks the manager to expand it from the four resource arrays and save it to
     * the JSON file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93431.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93431_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93431/radio_playlist_461289_504518_93431";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The built playlist travels through the manager's static slot; the intent carries only
        // resource ids, the file name and the save flag.
        Radio93431_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93431_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93431_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93431_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93431_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93431_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner stays up until PLAYLIST_EXPANDED or an expansion error reaches the
        // receiver, or onStop hides it.
        updateRefreshItem();
    }

    /**
     * Creates the adapter on first use, otherwise swaps the current playlist into it; then scrolls
     * to the saved row and runs any pending auto-play with the same rules as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93431));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row saved by savePlaylistPosition, or 0 when
            // none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a service or a playlist both auto-play flags stay set, and onServiceConnected
        // handles them later.
        if (playlist != null && audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||. Playback starts when the service is stopped, or when it
                // is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached from both branches, so a request for a specific track also cancels the
            // generic track 0 request.
            autoPlayPending = false;
        }
    }

    /**
     * Shared file for PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity getPreferences
     * file that holds the scroll row and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // valueOf throws if the stored name is not a ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                // These fallbacks return the list's or the service's mode as is, without passing
                // through the SEQUENTIAL default below.
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, saving 0 when none is fully visible, plus the list's
     * playback state name and current index. Runs in onPause and before a manual refresh.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service holds an equivalent list by isSameAs; it says
     * nothing about whether audio is playing.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Before API 23 there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE gives
     * false.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists the flag is
     * set instead, and onCreateOptionsMenu calls this again once refreshItem is set.
     */
    private void updateRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            refreshProgressVisible = false;
        } else {
            refreshProgressVisible = true;
        }
    }

    /**
     * The flag is cleared whether or not the item exists, so a later menu build does not show the
     * spinner.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        refreshProgressVisible = false;
    }

    /**
     * Brings title, time and buttons in line with the service when it holds this list, and
     * otherwise changes nothing. The progress updater is removed before being posted again, so
     * only one chain of posts runs.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    // The title comes from the service only when the view is not cached, which is
                    // after onStop or playTrack cleared it; otherwise broadcasts keep it current.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(com.pridetia.britishradio.TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                // The updater starts only while playing and only with a time label, since it posts
                // on that view.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list travels through the manager's static current-playlist slot; the intent carries only
     * the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93431.PlaylistManager.action.SAVE", null, this, Radio93431_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93431_playlist.json");
        Radio93431_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Negative indexes are ignored; any other index goes straight to playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        com.pridetia.britishradio.Radio93431.getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row index as item id and the action as group id (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), which onContextItemSelected reads back. An invalid index or
     * a missing playlist adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs a phone as well as the flag, matching the check in
                // setAsRingtone.
                if (ringtoneEnabled && hasPhone()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93431_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes from the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not used; canWriteSettings is checked instead, and on success the pending
     * action moves on to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (this.pendingRequestCode != -1) {
                        if (this.pendingTrackIndex != -1) {
                            requestStorageAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                        }
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Play, pause and stop go to the service as intents and do nothing without one. Prev and next
     * go to the service only when it holds this list; otherwise they move this list's index and
     * redraw the rows. Shuffle toggles two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always gives the service this list first, so it switches the service away
                // from any other list; the track sent is the list's current index, or 0 without a
                // list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int track = 0;
                if (playlist != null) {
                    track = playlist.getCurrentIndex();
                }
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", track);

                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                Radio93431.getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL, including null, switches back to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            }
        } else if (id == R.id.indicator_repeat) {
            // Without a playlist the cycle starts from OFF, so the first press sets ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }


    /**
     * The item id is the row index and the group id the action. Ringtone-type actions pass through
     * write-settings and then storage permission; share builds a text intent; 6 opens the progress
     * dialog that fetches track info; groups 11 to 19 handle download, playback and cache for the
     * row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int id = menuItem.getGroupId();
        switch (id) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                // A disabled action breaks out of the switch and still reports the item as
                // handled.
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String message = Radio93431.this.formatNowPlaying(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ThemeColors.getColorName(this, Radio93431.this.stationIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return true;
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.trackInfoItem2 = item;
                        // showDialog(3) shows the progress dialog, and onPrepareDialog sees
                        // trackInfoItem2 and starts the fetch.
                        showDialog(3);
                    }
                }
                return true;
            // Downloads the row and plays it afterwards: a PLAY intent with row, playlist id and
            // manager prefix, plus a PendingIntent that reloads the playlist, goes to the cache
            // service directly when bound or in a DOWNLOAD intent otherwise.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    boolean canDownload = item != null && item.isDownloadable() && !item.type.isLiveStream();
                    if (canDownload) {
                        // PendingIntent.getService with flags 0 reuses an existing matching
                        // PendingIntent along with its old extras, so each one gets a fresh
                        // request code to carry its own row and title.
                        int requestCode = RequestCodes.next();
                        Playlist targetPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (targetPlaylist != null) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", targetPlaylist.id);
                        }
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93431_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio93431_PlaylistManager.createLoadIntent(this, "Radio93431_playlist.json");
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        Radio93431.getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Both groups simply play the row.
            case 15:
            case 14:
                playTrack(index);
                Radio93431.getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Download without playing; live streams and items that are not downloadable are
            // skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                            intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service; without one the selection is still reported
            // as handled.
            case 13:
                if (this.playlist != null) {
                    if (this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
                return true;
            // Pause applies only when the row is the current track of the list the service holds;
            // any other row does nothing.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (samePlaylist && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (samePlaylist && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                return true;
            // Resets saved progress for the row. If it is the service's current track, playback
            // stops first; progress goes to 0 in the cache service when bound, and rows are
            // redrawn whenever either step ran.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        progressReset = true;
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUrl(index), 0);
                        }
                    } else if (this.audioCacheService != null) {
                        progressReset = true;
                        this.audioCacheService.setItemProgress(this.playlist.getUrl(index), 0);
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached file directly when bound, or through a DELETE intent to the cache
            // service otherwise.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93431_activity_title);
        boolean justReturning = false;

        // With NO_ID the inflated root keeps the id from radio_controls; onToolbarSwatchReady
        // later finds music_controls as a LinearLayout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }


        // setHasFixedSize lets RecyclerView skip resizing itself when the adapter's contents
        // change.
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.stationIndex == -1) {
            this.stationIndex = ThemeColors.getAccentColor(this);
        }

        // Restores the info dialog state, the title and the refresh and expandability flags. A
        // showing info dialog or a pending fetch sets justReturning, which later makes the
        // playlist load get a max age of 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            justReturning = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem2 = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem2 != null) {
                justReturning = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The extra is read only on a fresh start, so recreating from the same launch intent
            // does not start the track again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Equals savedInstanceState == null: auto-play is armed only on a fresh start, and never
        // when launched from the notification.
        boolean autoPlay = !(savedInstanceState == null ? false : true);
        if (fromNotification) {
            autoPlay = false;
        }
        this.autoPlayPending = autoPlay;

        // While the manager is busy no new load starts here; the receiver installs the list when a
        // broadcast arrives. On a fresh start only the expandability flags are set, and the
        // spinner shows if an expansion is under way.
        if (Radio93431_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio93431_track_types, R.array.Radio93431_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }

            if (Radio93431_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        else {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio93431_track_types, R.array.Radio93431_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // Example: a fresh start with no dialog passes 24*3600*1000L, 86,400,000 ms;
                // returning with the info dialog or a pending fetch passes 0.
                startPlaylistLoad(!this.showingTrackInfo && !justReturning ? 24*3600*1000L : 0);
            }
            else {
                // A list that needs no expansion is built right away from the resource arrays and
                // shown without any manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93431/radio_playlist_461289_504518_93431";
                expander = expander.withResources(this, R.array.Radio93431_track_files, R.array.Radio93431_track_titles, R.array.Radio93431_track_descriptions, R.array.Radio93431_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Id 2 is the track info dialog around the audio_track_info view, kept in trackInfoView for
     * onPrepareDialog; id 3 is an indeterminate progress dialog whose cancel stops the fetch.
     * Managed dialogs are built once and reused until removeDialog discards them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio93431.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio93431.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface cancelDialog) {
                        // The cancel also clears trackInfoItem2, so recreation does not restart
                        // the fetch, and removes the dialog so the next showDialog(3) builds a
                        // fresh one.
                        if (com.pridetia.britishradio.Radio93431.this.trackInfoTask != null) {
                            com.pridetia.britishradio.Radio93431.this.trackInfoTask.cancel(true);
                            com.pridetia.britishradio.Radio93431.this.trackInfoTask = null;
                            com.pridetia.britishradio.Radio93431.this.trackInfoItem2 = null;
                            com.pridetia.britishradio.Radio93431.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is kept and pinned as an action when showShareAction is set. The refresh item exists
     * only while needRefreshAction is set, and progress deferred by updateRefreshItem is applied
     * once refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressVisible) {
                updateRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and stops the blinker; this is the only place audioService goes back
     * to null.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem2 = null;
        this.audioService = null;
        if (this.progressBlinker != null) {
            this.progressBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Handled items return true. The shuffle items, and repeat items without a playlist, leave
     * processed false, so they also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                Radio93431.getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            // Prefers the service's now-playing text, skipping the no_track placeholder, then adds
            // the uri of a remote current item. Without a service track it formats this list's
            // current item. Example: text Song for a remote item gives listening_to with Song, a
            // space and the uri.
            case R.id.share:
                String msg = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String text = this.audioService.getNowPlayingText();
                    if (!(text == null || text.length() <= 0 || text.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentItem.uri;
                    }
                } else if (this.playlist != null) {
                    if (this.playlist.getCurrentIndex() != -1) {
                        msg = formatNowPlaying(this.playlist.getCurrentItem());
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ThemeColors.getColorName(this, this.stationIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", msg);
                startActivity(intent);
                processed = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }



    /**
     * Saves the scroll row and playback state whenever the screen leaves the foreground, so
     * refreshPlaylistView can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        this.retainedInstance = false;
    }

    /**
     * For id 2 it copies the stored fields into the view, showing each heading, divider and text
     * only when the text is non-empty. For id 3 it starts the fetch for trackInfoItem2: stream
     * metadata for live items, tags from the packaged file for assets, tags from the uri for the
     * rest.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            String title;
            TextView tv;
            View heading;
            View line;
            // Both checks are needed: the fields are valid only while the dialog is meant to show,
            // and the view exists only after onCreateDialog built it.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    tv.setText(title);
                }

                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // scrollTo is posted because the ScrollView cannot scroll until the
                            // new text is laid out. trackInfoScrollY is 0 for a new dialog and the
                            // saved offset after recreation.
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, Radio93431.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // A pending item means a fetch must start; otherwise the progress dialog is removed.
            if (this.trackInfoItem2 != null) {
                final AudioItem item = this.trackInfoItem2;
                boolean isLiveStream = this.trackInfoItem2.type.isLiveStream();
                if (isLiveStream) {
                    // A uri equal to lastBadHtml skips the network fetch and shows empty metadata,
                    // which hides the stream section.
                    if (hasNewHtml(item.uri)) {
                        this.trackInfoItem2 = item;
                        StreamMetadataTask.Listener metadataListener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
                                // A non-null badHtml is remembered, so a later fetch for a uri
                                // equal to it is skipped, also after recreation.
                                if (badHtml != null) {
                                    Radio93431.this.lastBadHtml = badHtml;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        com.pridetia.britishradio.StreamMetadataTask metadataTask = new com.pridetia.britishradio.StreamMetadataTask(metadataListener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, com.pridetia.britishradio.ShoutcastInfo.empty());
                    return;
                }
                this.trackInfoItem2 = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(AudioItem details) {
                        // No tags read: the item's own fields are shown.
                        final AudioItem tags = (details != null) ? details : item;
                        // The task reference is cleared before the dialog switch is posted to the
                        // handler.
                        Radio93431.this.trackInfoTask = null;
                        Radio93431.this.trackInfoItem2 = null;
                        if (Radio93431.this.handler != null) {
                            Radio93431.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio93431.this.removeDialog(3);
                                    Radio93431.this.trackInfoTitle = tags.title;
                                    Radio93431.this.trackInfoAlbum = tags.album;
                                    Radio93431.this.trackInfoArtist = tags.artist;
                                    Radio93431.this.trackInfoYear = tags.year;
                                    Radio93431.this.trackInfoShoutcast = "";
                                    Radio93431.this.trackInfoDescription = item.description;
                                    Radio93431.this.trackInfoScrollY = 0;
                                    Radio93431.this.showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened by name under the playlist folder. Example: folder songs and
                // uri a.mp3 give songs/a.mp3, while a null or empty folder uses the uri as is.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.trackInfoTask = task;
                    try {
                        String assetName = item.uri;
                        String path = (this.playlist != null) ? this.playlist.folder : null;
                        if (!(path == null || "".equals(path))) {
                            assetName = path + "/" + assetName;
                        }
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetName);
                        task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem2 = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    String msg = item.uri;
                                    if (msg.length() > 0) {
                                        Toast.makeText(Radio93431.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                    Radio93431.this.removeDialog(3);
                                }
                            });
                            return;
                        }
                        return;
                    }
                }
                // Any other item reads its tags from the uri through StreamInfoTask.
                com.pridetia.britishradio.StreamInfoTask infoTask = new com.pridetia.britishradio.StreamInfoTask(listener);
                this.trackInfoTask = infoTask;
                infoTask.execute(new String[]{item.uri});
                return;
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio93431.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStorageAndSet and map to types 1, 2 and 4 as there; a grant
     * runs setAsRingtone for the pending row. The pending fields are cleared for every code,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty results array, which the platform gives when the request is
                // interrupted, counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back from stopped: an expandable list is expanded again when the manager's last
     * status is EXPANDED, or reloaded with a 24-hour max age when it is SAVED; any other status
     * leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93431_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24*3600*1000 is int arithmetic giving 86,400,000, well inside int range, then
                // widened to long.
                startPlaylistLoad(24*3600*1000);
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
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back. The scroll offset is taken from the live view only while the
     * info dialog shows; otherwise it is not written, and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle inState) {
        super.onSaveInstanceState(inState);
        if (this.trackInfoItem2 != null) {
            inState.putParcelable("GettingTrackInfo", this.trackInfoItem2);
        }
        inState.putString("LastBad7Html", this.lastBadHtml);
        inState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                inState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        inState.putString("TrackInfoTitle", this.trackInfoTitle);
        inState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        inState.putString("TrackInfoArtist", this.trackInfoArtist);
        inState.putString("TrackInfoYear", this.trackInfoYear);
        inState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        inState.putString("TrackInfoDescription", this.trackInfoDescription);
        inState.putBoolean("StartProgressWhenActionReady", this.refreshProgressVisible);
        inState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        inState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        inState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service once per start cycle, binds the cache service every time and
     * registers the three receivers. audioService survives onStop, so syncPlayerUi can update from
     * the previous binding before the new connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound) {
            if (!this.serviceBindRequested) {
                this.serviceBindRequested = true;
                // bindService hands this intent to the service's onBind, not to onStartCommand.
                Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            // An IntentFilter matches only when every category on the intent is in the filter, so
            // broadcasts must carry DEFAULT or no category.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.pridetia.britishradio.Radio93431.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.pridetia.britishradio.Radio93431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.pridetia.britishradio.Radio93431.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.pridetia.britishradio.Radio93431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.pridetia.britishradio.Radio93431.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }

        syncPlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache task, unbinds both services and unregisters the receivers, so no broadcast reaches a
     * stopped screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Radio93431_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // Unbound every time because onStart binds it every time.
        unbindService(this.cacheConnection);
        this.cacheServiceBound = false;

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The progress updater starts again with syncPlayerUi on the next start.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }

        // Dropping trackTitleView makes the next syncPlayerUi reload the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        // The receiver that would hide the spinner is gone, so it is hidden here.
        hideRefreshItem();
    }

    /**
     * A background of -1 means none; a real color paints the music controls row to match the
     * toolbar. The text color goes to applyToolbarColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles AudioCacheService entries with this playlist in the background: it clears cached
     * flags whose file is gone, turns DOWNLOADED entries into cached or NONE, downloads queued
     * entries when auto-download is on, and sets play states for the service's current row. It
     * returns whether anything changed, so onPostExecute redraws rows only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio93431 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            CacheItem item;
            boolean exists;
            CacheItem.CacheState state;
            boolean updated = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (this.activity.playlist == null || this.activity.audioCacheService == null) {
                if (this.activity.playlist != null) {
                    AudioCacheService acs = this.activity.audioCacheService;
                }
            } else {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                int i;
                AudioItem listItem;
                String path;
                boolean sameItem;
                if (this.activity.audioService != null) {
                    // serviceItem is AudioItem.empty() when the service holds another list, so no
                    // row counts as the current one.
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem serviceItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    updated = false;
                    // isCancelled is checked for every row, so a cancel from onStop ends the loop
                    // early.
                    for (i = 0; i < size && !isCancelled(); i++) {
                        listItem = this.activity.playlist.getItem(i);
                        if (listItem != null) {
                            path = listItem.uri;
                            sameItem = listItem.isSameAs(serviceItem);
                            if (this.activity.audioCacheService.hasItem(path)) {
                                item = this.activity.audioCacheService.getItem(path);
                                if (item.cached) {
                                    // exists is false whenever caching is disabled, so turning
                                    // caching off clears every cached flag on the next pass.
                                    exists = cacheEnabled && this.activity.audioCacheService != null && item.filePath != null && item.filePath.length() > 0 && new File(this.activity.audioCacheService.getFilePath(path)).exists();
                                    if (!exists) {
                                        this.activity.audioCacheService.setItemFlag(path, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes a cached entry when its file
                                    // exists, otherwise its status falls back to NONE; either way
                                    // the rows need redrawing.
                                    exists = cacheEnabled && this.activity.audioCacheService != null && item.filePath != null && item.filePath.length() > 0 && new File(this.activity.audioCacheService.getFilePath(path)).exists();
                                    if (exists) {
                                        this.activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // Queued entries start downloading when auto-download is on;
                                // PLAYING or STREAMING marks on rows the service is not playing go
                                // to STOPPED.
                                state = item.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(listItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameItem)) {
                                    this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // Runs for the current row whether or not the cache knows it; a
                            // stopped service leaves the row's status alone.
                            if (samePlaylist && sameItem) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    this.activity.audioCacheService.setItemStatus(path, newState);
                                    updated = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only file existence is reconciled, and play states are
                    // left untouched.
                    int size = this.activity.playlist.size();
                    updated = false;
                    for (i = 0; i < size && !isCancelled(); i++) {
                        listItem = this.activity.playlist.getItem(i);
                        if (listItem != null) {
                            path = listItem.uri;
                            if (this.activity.audioCacheService.hasItem(path)) {
                                item = this.activity.audioCacheService.getItem(path);
                                if (item.cached) {
                                    exists = cacheEnabled && this.activity.audioCacheService != null && item.filePath != null && item.filePath.length() > 0 && new File(this.activity.audioCacheService.getFilePath(path)).exists();
                                    if (!exists) {
                                        this.activity.audioCacheService.setItemFlag(path, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = cacheEnabled && this.activity.audioCacheService != null && item.filePath != null && item.filePath.length() > 0 && new File(this.activity.audioCacheService.getFilePath(path)).exists();
                                    if (exists) {
                                        this.activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task never redraws, and updated is true only when some cache entry
            // changed.
            if (!isCancelled() && updated && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
