/*
 * Runs an Android screen that lists radio tracks in a RecyclerView and controls their playback
 * through a bound AudioService, sending it play, pause, stop, previous and next intents. The
 * Playlist is either built straight from resource arrays in onCreate or obtained from the
 * Radio93458_PlaylistManager service. That service takes its input and returns its result through
 * a static current-playlist slot and reports back with local broadcasts, which
 * PlaylistManagerReceiver turns into the playlist field. onStart binds AudioService and
 * AudioCacheService and registers three local receivers; onStop saves the playlist, unbinds and
 * unregisters them. Auto-play flags, pending ringtone requests and the track-info fields are
 * shared state that one callback sets and a later one consumes. Track info follows a fixed order:
 * context menu, progress dialog 3, a background task, then dialog 2.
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
 * Activity that is both the click listener for the control buttons and the item and context-menu
 * listener handed to AudioListAdapter, so list taps and long presses arrive in onItemClick and
 * onCreateContextMenu here.
 */
public class Radio93458 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Makes the time label flash while playback is paused. It is started when the service reports
     * Paused, when a bind or playlist load finds this playlist paused, and stopped on Stopped,
     * Preparing, Playing and in onStop.
     */
    private BlinkTimer blinker;
    /**
     * Filled in by cacheConnection and stays null until the AudioCacheService bind completes, so
     * every use checks it and falls back to sending an intent where one exists.
     */
    private AudioCacheService cacheService;
    private CacheSession cacheStatusHelper;
    private boolean cacheBound;
    /**
     * On connect the binder is cast to ServiceBinder and its serviceRef read, so the bound service
     * must hand out that binder type. selectFile is called before mergeAndDelete, so the merge
     * runs after the shared file has been chosen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Radio93458.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio93458.this.cacheBound = true;
            Radio93458.this.cacheService.selectFile("audio_cache.dat");
            Radio93458.this.cacheService.mergeAndDelete("Radio93458_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio93458.this.cacheBound = false;
            // The session helper belongs to the old connection, so it is dropped together with the
            // bound flag.
            Radio93458.this.cacheStatusHelper = null;
        }
    };
    private int toolbarColor;
    private CacheSyncTask cacheTask;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing; it is
     * saved across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private boolean playlistExpandable;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The three receivers below are non-null exactly while registered: onStart creates and
     * registers each only when null, and onStop unregisters and nulls it, so a repeated onStart
     * cannot register twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * -1 until onCreate fills it from ThemeColors.getAccentColor; the share actions pass it to
     * ThemeColors.getColorName for their fallback text.
     */
    int defaultNameRes = -1;
    /**
     * Pending ringtone request, with -1 meaning none. The type (1 to 3, the context-menu group)
     * and the track index survive the rationale dialog, the system write-settings screen and the
     * permission prompt, and every exit path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    private int displayRotation = -1;
    /**
     * A Handler built with no arguments uses the Looper of the creating thread, so runnables
     * posted by the track-info code run on that thread rather than on the task's.
     */
    private final Handler handler = new Handler();
    private MenuItem refreshMenuItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set when the
     * playlist has entries that need expanding and kept across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and reset in onPause.
     */
    private boolean configChanging;
    private Toast toast = null;
    private int textColor = -536870913; // white with partial alpha
    private int secondaryColor = -536870913; // white with partial alpha
    /**
     * serviceStarted marks a bind that has been requested but may not have connected yet, so
     * onStart does not ask for a second bind before serviceBound turns true; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private AudioService audioService;
    /**
     * Auto-play requests from the launch intent. They need both the playlist and the service, so
     * whichever of onServiceConnected and refreshPlaylistView first sees both consumes them and
     * resets them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    /**
     * With these initial values the context menu offers track info and share, and the ringtone,
     * notification and alarm entries stay hidden.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blink: each blinker tick applies it to the time label and then flips it.
     */
    private boolean titleVisible = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * On connect the service is stored and the controls refreshed, then the playlist is
     * reconciled: an empty service receives this playlist, while a service already holding an
     * equal playlist becomes the source, and this screen adopts its copy.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Radio93458.this.audioService = (AudioService) binder.serviceRef.get();
            Radio93458.this.serviceBound = true;
            Radio93458.this.updatePlaybackUi();
            if (audioService != null) {
                // Resumes the flashing for a paused track of this playlist after a rebind, since
                // onStop stopped the blinker.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist currPlaylist = audioService.getPlaylist();
                    // The service is empty, so this playlist is handed over with auto play off;
                    // this does not start playback.
                    if (currPlaylist == null || currPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(currPlaylist)) {
                        // switch to the audio service's copy of this playlist
                        playlist = currPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter must see the same object as the service, or the list would
                        // show a current index and state the service no longer updates.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currPlaylist);
                        }
                    }
                    // Autoplay runs only when the playlist is already loaded; if it arrives later,
                    // refreshPlaylistView handles the same flags. As there, it starts only when
                    // the service is stopped, or paused on a different playlist.
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                    // An explicit track index wins over plain auto play; both flags are cleared
                    // whether or not playback started, so a later bind or load cannot replay them.
                    if (autoPlayTrackIndex >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                        return;
                    }
                    if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                        return;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio93458.this.serviceBound = false;
        }
    };
    /**
     * Self-rescheduling refresh of the position display: each run reposts itself one second later
     * while the service reports playing, so the chain ends by itself when playback stops.
     */
    private Runnable progressUpdater;
    /**
     * Records that a refresh started before the refresh menu item existed, so onCreateOptionsMenu
     * can start the animation once the item is there; saved across recreation.
     */
    private boolean progressPending;

    public Radio93458() {
        super();
        // The runnables are built here because both refer to fields and to themselves through this
        // instance.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    // seekBar is looked up only by the Stopped broadcast, so it is often null; the
                    // time label then carries the repost. A position of -1 means the service has
                    // none and is shown as 0:00.
                    if (seekBar == null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeView.postDelayed(progressUpdater, 1000);
                        }
                        return;
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
        // Each tick applies titleVisible to the time label and flips it. Starting from false, the
        // first tick hides the label and the second shows it again, so the label alternates with
        // the timer's period.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeView != null) {
                    if (titleVisible) {
                        timeView.setVisibility(View.VISIBLE);
                    } else {
                        timeView.setVisibility(View.INVISIBLE);
                    }
                    titleVisible = !titleVisible;
                }
            }
        });
    }

    /**
     * Builds the text for a share. With a title, the present parts among album, artist and year
     * follow in brackets, and a remote item's uri is added after a space; without a title the uri
     * alone is used. The result is always passed through the listening_to format string, even when
     * the track text is empty.
     */
    private String describeTrack(AudioItem item) {
        // returns a message describing the specified track

        String trackInfo = "";
        if (item != null) {
            String track = item.title;
            if (!(track == null || track.length() <= 0)) {
                String recording = item.album;
                String artist = item.artist;
                String other = item.year;
                boolean hasRecording = !(recording == null || recording.length() <= 0);
                boolean hasArtist = !(artist == null || artist.length() <= 0);
                boolean hasOther = !(other == null || other.length() <= 0);
                // Example: title T, album empty, artist A, year Y gives T (A, Y); title T with all
                // three empty gives just T with no brackets.
                if (hasRecording || hasArtist || hasOther) {
                    track += " (";
                    if (hasRecording) {
                        track += recording;
                        if (hasArtist) {
                            track += ", " + artist;
                            if (hasOther) {
                                track += ", " + other;
                            }
                        } else if (hasOther) {
                            track += ", " + other;
                        }
                    } else if (hasArtist) {
                        track += artist;
                        if (hasOther) {
                            track += ", " + other;
                        }
                    } else if (hasOther) {
                        track += other;
                    }
                    track += ")";
                }
                // For remote items the link is added so the shared text lets a reader open the
                // stream.
                if (item.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
                trackInfo = track;
            } else if (item.uri != null && item.uri.length() > 0) {
                trackInfo = item.uri;
            }
        }
        return Radio93458.this.getString(R.string.listening_to, trackInfo);
    }

    /**
     * First step of setting a sound when the storage permission may be missing. The type used as
     * the request code is 1 to 3, which onRequestPermissionsResult maps back. If the permission is
     * already held, setAsRingtone runs at once and the pending request is cleared.
     */
    private void requestRingtonePermission(final int type, final int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true after an earlier refusal, so the explanation is shown
            // first; requestPermissions follows from the OK button only.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = Radio93458.this.getString(R.string.file_save_permission_request);
                showPermissionRationale(
                    prompt,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Radio93458.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                    break;
                                // Cancel, or any other button, drops the pending request so a
                                // later permission result cannot act on a stale index.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(
                        Radio93458.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The menu group becomes the value setAsRingtone and getRingtoneTypeName expect: 1
            // stays 1, 2 stays 2, and 3 becomes 4, which getRingtoneTypeName names the alarm
            // sound.
            switch (type) {
                case 1:
                    Radio93458.this.setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    Radio93458.this.setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    Radio93458.this.setAsRingtone(trackIndex, 4);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is not older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED, which installs the playlist, or
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93458.PlaylistManager.action.LOAD", null, this, Radio93458_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93458_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Final step of the track-info flow, called from the fetch tasks' listeners. The task
     * references are cleared first, so the progress dialog's cancel handler no longer finds a
     * task. The fields read by onPrepareDialog are filled and dialog 2 is shown from a runnable on
     * the handler's thread.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info, final AudioItem tags) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);
                    String title = "";
                    String shoutcast = "";
                    if (info != null) {
                        // Compared by reference to ShoutcastInfo.empty(): a stream with status
                        // data gets the status block, while the empty marker passed for files and
                        // unchanged streams keeps just the item title.
                        if (info != ShoutcastInfo.empty()) {
                            final String LINE_SEPARATOR = System.getProperty("line.separator");
                            if (info.getSongTitle().length() > 0) {
                                // The stream's current song goes below the item title after a
                                // blank line; without one the item title stands alone.
                                title = item.title + LINE_SEPARATOR + LINE_SEPARATOR + info.getSongTitle();
                            } else {
                                title = item.title;
                            }
                            int currentListeners = info.currentListeners;
                            int uniqueListeners = info.uniqueListeners;
                            int peakListeners = info.peakListeners;
                            int maxListeners = info.maxListeners;
                            int bitrate = info.bitrate;
                            // A nonzero status selects the online text. Each statistic gets its
                            // own line, joined with the system line separator.
                            shoutcast = Radio93458.this.getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + LINE_SEPARATOR
                                    + Radio93458.this.getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + LINE_SEPARATOR
                                    + Radio93458.this.getString(R.string.metadata_peak_listeners, peakListeners) + LINE_SEPARATOR
                                    + Radio93458.this.getString(R.string.metadata_max_listeners, maxListeners) + LINE_SEPARATOR
                                    + Radio93458.this.getString(R.string.metadata_bitrate, bitrate);
                        } else {
                            title = item.title;
                        }
                    } else {
                        title = item.title;
                    }

                    Radio93458.this.trackInfoTitle = title;
                    Radio93458.this.trackInfoShoutcast = shoutcast;
                    Radio93458.this.trackInfoArtist = (tags != null) ? tags.artist : "";
                    Radio93458.this.trackInfoAlbum = (tags != null) ? tags.album : "";
                    Radio93458.this.trackInfoYear = (tags != null) ? tags.year : "";
                    Radio93458.this.trackInfoDescription = item.description;
                    // Fresh info starts scrolled to the top; onSaveInstanceState replaces this
                    // with the live offset while the dialog is open.
                    Radio93458.this.trackInfoScrollY = 0;

                    // The flag must be set before showDialog(2), because onPrepareDialog fills the
                    // view only while it is true.
                    Radio93458.this.showingTrackInfo = true;
                    Radio93458.this.showDialog(2);
                    Radio93458.this.isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist, which may
     * be the same object. It saves the enum name under PLAYLIST_MODE, and since getShuffleMode
     * reads that key first, the saved choice wins over both playlists on later reads. commit
     * writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service and to this screen's playlist and saves its
     * name. With no playlist the repeat button keeps reading OFF, so every tap selects ONE_TRACK
     * again.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; back or
     * an outside tap reaches the cancel listener instead.
     */
    private void showPermissionRationale(String prompt, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the service is playing and its
     * playlist is this screen's, so playback of another screen's list leaves play visible here.
     * The buttons are looked up lazily in case onCreate ran before they existed.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean doPlay = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (doPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (doPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null string that differs from lastTrackInfoHtml. onPrepareDialog uses it to
     * decide whether a live stream's status page is fetched again.
     */
    private boolean isNewTrackHtml(String html) {
        return (html != null && !html.equals(this.lastTrackInfoHtml));
    }

    /**
     * Used when the app may not change system settings. The rationale dialog's OK opens the system
     * screen for this package with request code 50, and onActivityResult resumes the request from
     * there; cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, final int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        String prompt = Radio93458.this.getString(R.string.write_settings_permission_request);
        showPermissionRationale(
            prompt,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + "com.pridetia.britishradio"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void showToast(String message) {
        // shows a short message, reusing a single toast

        if (message == null || message.length() <= 0) {
            return;
        }
        // Created once with empty text and retargeted on each call, so a new message replaces the
        // one on screen instead of queuing behind it; null and empty messages are ignored above.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Looks the label up lazily and does nothing if the layout has none; onStop clears the cached
     * view, so this and setTrackTitle find it again after a restart.
     */
    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * -1 means no swatch colour: the text colour then comes from the toolbar theme's primary
     * colour, or keeps its previous value when the theme attribute is missing. The accent colour
     * of that theme, with the text colour as fallback, becomes the secondary colour. The text
     * colour tints play, pause and stop and colours the title and time labels.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }
        this.secondaryColor = this.textColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarThemeId), this.textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and for type 1 that the device has a phone radio. Any failure
     * shows a long toast and stops. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int type) {
        String sdState = Environment.getExternalStorageState();
        if (!"mounted".equals(sdState)) {
            // getRingtoneTypeName accepts only 1, 2 and 4, so callers must pass the mapped type,
            // never the menu group 3.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the phone ringtone needs a phone; notification and alarm sounds pass this check on
        // any device.
        if (!this.hasCellRadio() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
    }

    /**
     * statusText is stored before the view lookup, so the text survives a missing view and is
     * saved in onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Marks the index current on this playlist, then reads the item through the adapter. If both
     * the item and the service exist, the playlist is handed over and a play intent with
     * TRACK_INDEX is sent; without the service only the index changes. A missing bind is requested
     * here, and otherwise the controls are refreshed at once.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi set the title again from the
            // service's now-playing text.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps 1, 2 and 4 to their display names; any other value throws IllegalArgumentException,
     * which is why the menu group 3 is turned into 4 first.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId;
        switch (type) {
            case 1:
                nameResId = R.string.ringtone;
                break;
            case 2:
                nameResId = R.string.notification_sound;
                break;
            case 4:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Contents of the track-info dialog. showTrackInfoDialog fills them, onPrepareDialog reads
     * them, and they are saved and restored so an open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched, from the context-menu choice until the dialog appears or
     * the fetch fails or is cancelled; a saved non-null value makes onCreate treat track info as
     * pending.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a value written by a listener on another thread is visible to the UI thread.
     */
    volatile String lastTrackInfoHtml;
    boolean showingTrackInfo;

    /**
     * Example: "Radio" lowercased plus the suffix gives radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sends an EXPAND request for this screen's resource arrays. The playlist description built
     * here is placed in the manager's static slot first, because the intent carries only resource
     * ids and the file name. The manager answers with PLAYLIST_EXPANDED or an ERROR, and both
     * paths stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93458.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93458_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio93458/radio_playlist_461289_504518_93458";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        // Repeat is reset to OFF here, while the shuffle mode follows getShuffleMode.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio93458_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93458_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93458_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93458_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93458_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93458_playlist.json");
        // The expanded list is also written to the JSON file, which startPlaylistLoad later reads.
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist. It restores the scroll
     * row saved by savePlaybackPosition, then consumes the auto-play flags once both the playlist
     * and the service exist. If either is missing, the flags stay set for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this,
                            this.playlist, R.layout.audio_list_row_radio93458));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is the activity's own file, separate from getPrefs, and holds the list
        // position under listIndex.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        // Playback starts only when the service is stopped, or paused on another playlist.
        // Example: launched with AutoPlayTrack 2 while the service is stopped, index 2 plays. If
        // the service is playing something else, nothing starts and the index is still cleared.
        if (autoPlayTrackIndex >= 0) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (autoPlayPending) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent, because the
     * intent names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93458.PlaylistManager.action.SAVE", null, this, Radio93458_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93458_playlist.json");
        Radio93458_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Preference file shared under the AudioActivity name, holding the PLAYLIST_MODE and
     * REPEAT_MODE keys written above.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93458_activity_title);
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

    /**
     * Returns the saved mode, else the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // valueOf throws IllegalArgumentException for a string that is no constant name;
            // setShuffleMode stores name(), so its own values read back correctly.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the material style name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (for example an empty
     * list), and the playlist's playback state and current index when a playlist exists. Nothing
     * is saved while the layout manager is missing.
     */
    private void savePlaybackPosition() {
        int listPosition;
        if (layoutManager != null) {
            listPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping its current track position.
    private void syncWithAudioService(Playlist newPlaylist) {
        // callers have already set this.playlist to newPlaylist, so the match test compares the
        // service's playlist with the new one. A service holding an unrelated playlist is left
        // alone. For the same playlist in another copy, the current index is located in the new
        // copy: by the service's index if it still points at the playing item, else by the item,
        // then by its uri. The service's playback state is copied over before the new copy is
        // handed to the service.
        if (this.audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.matches(this.playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    // Example: the service plays the item at index 4 of its copy, but the reloaded
                    // list holds it at 2. Index 4 no longer names that item, so indexOf finds 2
                    // and the new copy is marked current at 2.
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioServiceTrack = this.audioService.getCurrentItem();
                        if (audioServiceTrack != null) {
                            index = newPlaylist.indexOf(audioServiceTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioServiceTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Nothing is marked when the item is absent from the new list, because -1
                    // fails isValidIndex.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If the permission is
        // now granted and a request is pending, the flow continues with the storage-permission
        // step; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1) {
                    if (pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need the bound service and
     * do nothing without it. Previous and next go to the service only while it holds this
     * playlist; otherwise they just move the selection in the local list. Shuffle and repeat step
     * through their modes and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The service resumes at this playlist's current index, or at 0 when no
                    // playlist exists.
                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                // Without playback on this playlist the change is kept locally, and the adapter
                // redraws the new current row.
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (viewId == R.id.indicator_shuffle) {
                // getShuffleMode reads the saved preference first, so the toggle flips the stored
                // choice even when the playlists disagree.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (viewId == R.id.indicator_repeat) {
                // The switch is on the playlist's current mode, so each tap moves to the next one.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                return;
            }
            return;
        }
        return;
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int item) {
        // The menu item id carries the track index and the group id carries the action, so
        // onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2
        // notification, 3 alarm and 4 share; nothing is added for an index outside the playlist.
        if (playlist != null && playlist.isValidIndex(item)) {
            AudioItem audioItem = playlist.getItem(item);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, item, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed) {
                // A phone ringtone entry is offered only when the device has a phone radio,
                // matching the check in setAsRingtone.
                if (this.hasCellRadio()) {
                    menu.add(1, item, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationAllowed) {
                menu.add(2, item, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, item, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, item, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the check passes; from
     * 23 on it has to be enabled by the user, and Settings.System.canWrite reports it.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT < 23) {
            return allowed;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasCellRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ? true : false;
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu, with the item id as track index; -1
     * goes straight to the superclass. Groups 1 to 3 pass through the write-settings and storage
     * steps before setAsRingtone. Groups that break out of the switch still return true and
     * consume the selection.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        boolean droppedDownloadQueue = false;
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.gettingTrackInfoItem = item;
                        // Only records the item and shows the progress dialog; onPrepareDialog(3)
                        // chooses and starts the fetch for it.
                        showDialog(3);
                    }
                }
                return true;
            case 1:
                if (ringtoneAllowed) {
                    // Order of steps: write-settings permission, then the storage permission, then
                    // setAsRingtone. Each step passes the pending type and index to the next.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    AudioItem item;
                    String title;
                    String errorText;
                    if (this.playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // The share text uses the same wording as the options-menu share,
                            // falling back to the theme colour name.
                            title = describeTrack(item);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, ThemeColors.getColorName(this, defaultNameRes));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", title);
                        } else {
                            errorText = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorText = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code, because PendingIntents
                        // with the same action and component match an earlier one, and their
                        // extras do not tell them apart.
                        int minId = RequestCodes.next();
                        String actionPrefix = Radio93458_PlaylistManager.getActionPrefix();
                        Intent playerIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                        playerIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                        playerIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        Playlist playList = this.playlist;
                        if (playList != null) {
                            playerIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playList.id);
                        }
                        playerIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                        String title = item.title;
                        if (!(title == null || title.isEmpty())) {
                            playerIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                        }
                        // A load intent for the saved playlist travels with the play intent.
                        Intent loadPlaylistIntent = Radio93458_PlaylistManager.newLoadIntent(this, "Radio93458_playlist.json");
                        PendingIntent restorePlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        playerIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", restorePlaylistPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, minId, playerIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with autoplay and the play PendingIntent starts the
                            // service.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    // Downloads without playing, only for downloadable items that are not live
                    // streams, by the bound service or by intent.
                    if (!(item == null || !item.isDownloadable() || item.type.isLiveStream())) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(item.uri);
                            return true;
                        }
                        intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                        intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop (groups 16 and 17) act only on the track that is current in the
                // service's copy of this playlist.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18:
                // Stops playback when the track is the service's current one, and when the cache
                // service is bound resets the track's cache progress to 0 either way. The list is
                // redrawn whenever something changed.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUrl(trackIndex), 0);
                        }
                        droppedDownloadQueue = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUrl(trackIndex), 0);
                        droppedDownloadQueue = true;
                    }
                    if (droppedDownloadQueue) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        // Without a bound cache service, deletion goes through a DELETE intent
                        // naming the item's uri.
                        intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Runs only while the service holds this playlist. The title is set from the service only when
     * no title view is cached, which happens after playTrack or onStop clear it, so broadcast
     * titles are not overwritten on every call. It then shows the position, restarts the progress
     * chain while playing, and sets play or pause.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.titleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeView != null) {
                    // A pending update is removed first, so only one chain of updates runs.
                    this.timeView.removeCallbacks(this.progressUpdater);
                    this.timeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Compares playlists only: it is also true while this playlist is paused or stopped in the
     * service.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Dialog 2 shows track info; its view is kept in trackInfoView for onPrepareDialog, and OK or
     * cancel end showingTrackInfo. Dialog 3 is the progress shown while info is fetched;
     * cancelling it cancels the task and removes the dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio93458.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio93458.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown in the bar with its icon when enabled, else removed from the
        // menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be expanded. If a refresh started
        // before the menu existed, its animation begins now that the item is known.
        if (refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass's three-argument overload with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is reloaded into the same layout that onCreate filled.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled, so its listener no longer opens a dialog for a destroyed screen;
        // unbinding has already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This screen has no current-track navigation, so the option only shows a notice.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by the expansion.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.share:
                String text = "";

                // The service's now-playing text is used when present and not the no_track
                // placeholder, with a remote item's uri appended. Otherwise the playlist's current
                // item is described, and with neither, a generic line is shared.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeTrack(this.playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ThemeColors.getColorName(Radio93458.this, defaultNameRes));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                success = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                success = true;
                break;
        }
        return success ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground,
        // where refreshPlaylistView reads the row back later.
        savePlaybackPosition();
        this.configChanging = false;
    }

    /**
     * Fills dialogs just before they appear. For dialog 2, each section's heading, divider and
     * text are shown only when that field is non-empty, and the scroll offset is restored. For
     * dialog 3, the fetch for gettingTrackInfoItem is chosen and started, or the progress dialog
     * is removed when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title still shows a placeholder, so the dialog is never blank
                        // at the top.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its text,
                            // since scrolling an empty layout would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3:
                final AudioItem item = this.gettingTrackInfoItem;
                if (item != null) {
                    // Live streams fetch their status page with StreamMetadataTask unless the uri
                    // equals the string last recorded by its listener; in that case the dialog
                    // opens at once with the empty marker and no request is sent.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackHtml(item.uri)) {
                            this.gettingTrackInfoItem = item;
                            StreamMetadataTask.Listener metadataListener = new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
                                    if (badHtml != null) {
                                        // A non-null second argument is kept, so the next request
                                        // for a stream with that uri skips the fetch.
                                        lastTrackInfoHtml = badHtml;
                                    }
                                    showTrackInfoDialog(item, info, null);
                                }
                            };

                            StreamMetadataTask shoutcastTask = new StreamMetadataTask(metadataListener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            break;
                        }
                        showTrackInfoDialog(item, ShoutcastInfo.empty(), null);
                        break;
                    }
                    this.gettingTrackInfoItem = item;
                    TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(AudioItem tags) {
                            // Files have no status page: the item's own title and description are shown,
                            // with the tags' artist, album and year.
                            showTrackInfoDialog(item, ShoutcastInfo.empty(), tags);
                        }
                    };

                    // Assets are read through an AssetFileDescriptor by AssetInfoTask; other items
                    // go to StreamInfoTask by uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try {
                            String trackFile = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Example: folder F and uri a.mp3 open F/a.mp3; a null or empty folder
                            // opens a.mp3 as is.
                            if (assetFolder != null && !("".equals(assetFolder))) {
                                trackFile = assetFolder + "/" + trackFile;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                            break;
                        } catch (IOException e) {
                            e.printStackTrace();

                            // If the asset cannot be opened, the references are cleared and the
                            // progress dialog is removed in a posted runnable, which runs after
                            // the current show has finished.
                            trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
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
                    }
                    StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            default:
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestRingtonePermission and are mapped to ringtone types as
     * there, 3 becoming 4. The pending request is cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: a playlist the manager has expanded
        // is expanded again, and a saved one is reloaded if not older than one day (86400000 ms).
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93458_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Records that the activity is being recreated by a configuration change; onPause resets
        // it.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fetched item, last recorded string, dialog flag and contents are saved so onCreate
        // can reopen the dialog or restart the fetch.
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read only while the dialog is open, because trackInfoView
        // exists only then.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // Refresh state is saved too, so a recreated screen rebuilds the refresh item and resumes
        // its animation.
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on each start, because it may have changed
        // while the screen was stopped.
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // A bind is requested only if none is active or pending. BIND_AUTO_CREATE creates the
        // service if needed, and onServiceConnected finishes the setup asynchronously.
        if (!this.serviceBound) {
            if (!this.serviceStarted) {
                this.serviceStarted = true;
                Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on every start, matching the unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioReceiver == null) {

            final String AUDIO_STATE_CHANGED_BROADCAST = "com.pridetia.britishradio.broadcast.STATE_CHANGED";

            final String AUDIO_NOW_PLAYING_TEXT_CHANGED_BROADCAST = "com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED";

            final String AUDIO_POSITION_CHANGED_BROADCAST = "com.pridetia.britishradio.broadcast.POSITION_CHANGED";

            final String AUDIO_TRACK_CHANGED_BROADCAST = "com.pridetia.britishradio.broadcast.TRACK_CHANGED";

            final String AUDIO_ERROR_BROADCAST = "com.pridetia.britishradio.broadcast.ERROR";


            // Local broadcasts stay inside the process. The filter takes the audio service's
            // state, now-playing text, position, track-change and error actions.
            IntentFilter intentFilter = new IntentFilter(AUDIO_STATE_CHANGED_BROADCAST);
            intentFilter.addAction(AUDIO_NOW_PLAYING_TEXT_CHANGED_BROADCAST);
            intentFilter.addAction(AUDIO_POSITION_CHANGED_BROADCAST);
            intentFilter.addAction(AUDIO_TRACK_CHANGED_BROADCAST);
            intentFilter.addAction(AUDIO_ERROR_BROADCAST);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {

            final String SET_RINGTONE_BROADCAST = "com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET";

            final String SET_RINGTONE_ERROR_BROADCAST = "com.pridetia.britishradio.SetRingtoneService.ERROR";


            IntentFilter intentFilter = new IntentFilter(SET_RINGTONE_BROADCAST);
            intentFilter.addAction(SET_RINGTONE_ERROR_BROADCAST);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.Radio93458.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93458.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93458.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls from an already connected service; on a new bind,
        // onServiceConnected repeats this once connected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving or expanding it.
        if (this.playlistExpandable) {
            if (!Radio93458_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        unbindService(this.cacheConnection);
        this.cacheBound = false;

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The updates restart through updatePlaybackUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if (this.timeView != null) {
            this.timeView.removeCallbacks(this.progressUpdater);
        }
        if (this.blinker != null && this.timeView != null) {
            this.blinker.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }

        // The cached views are dropped, so the lookups find the current views again after a
        // restart.
        this.titleView = null;
        this.seekBar = null;
        // The animation is stopped and progressPending cleared, so a restart does not resume a
        // stale refresh.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchContentColor) {
        // -1 means no background colour: the controls keep their background, while the content
        // colour is still applied; there -1 falls back to the toolbar theme.
        if (swatchBackgroundColor != -1) {
            this.toolbarColor = swatchBackgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(swatchContentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the broadcast manager is needed by onStart, the controls must be inflated
        // before their buttons are looked up, and the recycler must exist before
        // refreshPlaylistView runs below.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93458_activity_title);
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID as inflated id, the inflated layout keeps its own root id instead of
            // taking the stub's.
            music_controls.setInflatedId(View.NO_ID);
            View v = music_controls.inflate();
            if (v == null) {
                music_controls.setVisibility(View.GONE);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean loadTrackInfo;
        // Filled once from the theme, so a value already set is not overwritten.
        if (this.defaultNameRes == -1) {
            this.defaultNameRes = ThemeColors.getAccentColor(this);
        }
        // Restores the track-info state. loadTrackInfo becomes true when the dialog was open or a
        // fetch was in progress, and it forces an immediate playlist reload below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            loadTrackInfo = this.showingTrackInfo;
            this.lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                loadTrackInfo = true;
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

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            loadTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean loadFromNotification = false;
        if (intent != null) {
            // The auto-play index is taken from the launching intent only on a fresh start; after
            // recreation it stays -1 so playback is not restarted.
            this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            loadFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch plays the first track unless it came from a notification, where playback
        // is already under way.
        this.autoPlayPending = (savedInstanceState == null && !loadFromNotification);

        // If the manager is idle: an expandable list is loaded from its saved JSON, with max age 0
        // to force a reload when track info must be shown and one day otherwise. Otherwise the
        // playlist is built straight from the resource arrays and shown at once.
        if (!Radio93458_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean hasUrlOrInternetTracks = Playlist.isExpandable(this, R.array.Radio93458_track_types, R.array.Radio93458_track_files);
            this.playlistExpandable = hasUrlOrInternetTracks;
            if (hasUrlOrInternetTracks) {
                this.refreshNeeded = true;
                // reload right away when track info has to be shown again
                startPlaylistLoad(!this.showingTrackInfo && !loadTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio93458/radio_playlist_461289_504518_93458";
                builder = builder.withResources(this, R.array.Radio93458_track_files, R.array.Radio93458_track_titles, R.array.Radio93458_track_descriptions, R.array.Radio93458_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so its result will arrive as a broadcast; the flags are
            // recomputed only on a fresh start, since recreation restored them.
            if (savedInstanceState == null) {
                boolean hasUrl = Playlist.isExpandable(this, R.array.Radio93458_track_types, R.array.Radio93458_track_files);
                this.playlistExpandable = hasUrl;
                this.refreshNeeded = hasUrl;
            }
            if (Radio93458_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(3);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded when the screen is created.
            this.displayRotation = display.getRotation();
        }
        // Applies theme colours at once; onToolbarSwatchReady may replace them later.
        applyColorTheme(-1);
    }

    /**
     * Background check that brings the cache service's records in line with the files on disk and
     * with the playback state. It reads the activity's fields from the worker thread and returns
     * whether any record changed, so onPostExecute redraws the list only then.
     */
    final static class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio93458 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... dummyArray) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
                if (cacheService != null) {
                    AudioService audioService = activity.audioService;
                    // The cache settings are read once, so the whole pass uses the same values.
                    boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                    boolean isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                    if (audioService != null) {
                        boolean gotAudioServicePlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
                        AudioItem audioServiceTrack;
                        // When the service plays another playlist, the empty item is the
                        // comparison target, so no item of this list counts as current.
                        if (gotAudioServicePlaylist) {
                            audioServiceTrack = audioService.getCurrentItem();
                        } else {
                            audioServiceTrack = AudioItem.empty();
                        }
                        int trackCount = activity.playlist.size();
                        // The loop checks isCancelled before each track, so onStop's cancel ends
                        // the pass between items.
                        for (int position = 0; position < trackCount && !isCancelled(); position++) {
                            AudioItem audioItem = activity.playlist.getItem(position);
                            if (audioItem != null) {
                                String trackFileName = audioItem.uri;
                                boolean isOnAudioService = audioItem.isSameAs(audioServiceTrack);
                                CacheItem cacheItem;
                                CacheItem.CacheState cacheState;
                                if (activity.cacheService.hasItem(trackFileName)) {
                                    cacheItem = activity.cacheService.getItem(trackFileName);
                                    // A record marked cached loses the flag when caching is off,
                                    // no path is stored, or the file is gone.
                                    if (cacheItem.cached) {
                                        File cachedFile = null;
                                        if (isCacheEnabled && activity.cacheService != null) {
                                            String path = cacheItem.filePath;
                                            if (!(path == null || path.length() <= 0)) {
                                                String absolutePath = activity.cacheService.getFilePath(path);
                                                cachedFile = new File(absolutePath);
                                            }
                                        }
                                        if (cachedFile == null || !cachedFile.exists()) {
                                            activity.cacheService.setItemFlag(trackFileName, false);
                                            changed = true;
                                        }
                                    } else {
                                        cacheState = cacheItem.state;
                                        // A DOWNLOADED record without the flag gets the flag back
                                        // if its file exists, and otherwise drops to NONE.
                                        if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                            File cachedFile = null;
                                            if (isCacheEnabled && activity.cacheService != null) {
                                                String path = cacheItem.filePath;
                                                if (!(path == null || path.length() <= 0)) {
                                                    String absolutePath = activity.cacheService.getFilePath(path);
                                                    cachedFile = new File(absolutePath);
                                                }
                                            }
                                            if (cachedFile != null && cachedFile.exists()) {
                                                activity.cacheService.setItemFlag(trackFileName, true);
                                            } else {
                                                activity.cacheService.setItemStatus(trackFileName, CacheItem.CacheState.NONE);
                                            }
                                            changed = true;
                                        }
                                    }
                                    cacheState = cacheItem.state;
                                    // With auto download on, a queued downloadable non-stream item
                                    // is sent to the cache service.
                                    if (isAutoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                            activity.cacheService.downloadFile(audioItem.uri);
                                        }
                                    } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!gotAudioServicePlaylist || !isOnAudioService) {
                                            activity.cacheService.setItemStatus(trackFileName, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The service's current item gets STREAMING or PLAYING while
                                // playing and PAUSED while paused; a stopped service leaves its
                                // record unchanged.
                                if (gotAudioServicePlaylist && isOnAudioService) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(trackFileName, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.cacheService.setItemStatus(trackFileName, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(trackFileName, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the audio service, only the file checks run and no playback
                        // states are touched.
                        int trackCount = activity.playlist.size();
                        for (int position = 0; position < trackCount && !isCancelled(); position++) {
                            AudioItem audioItem = activity.playlist.getItem(position);
                            if (audioItem != null) {
                                String trackFileName = audioItem.uri;
                                if (activity.cacheService.hasItem(trackFileName)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(trackFileName);
                                    CacheItem.CacheState cacheState;
                                    if (cacheItem.cached) {
                                        File cachedFile = null;
                                        if (isCacheEnabled && activity.cacheService != null) {
                                            String path = cacheItem.filePath;
                                            if (!(path == null || path.length() <= 0)) {
                                                String absolutePath = activity.cacheService.getFilePath(path);
                                                cachedFile = new File(absolutePath);
                                            }
                                        }
                                        if (cachedFile == null || !cachedFile.exists()) {
                                            activity.cacheService.setItemFlag(trackFileName, false);
                                            changed = true;
                                        }
                                    } else {
                                        cacheState = cacheItem.state;
                                        if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                            File cachedFile = null;
                                            if (isCacheEnabled && activity.cacheService != null) {
                                                String path = cacheItem.filePath;
                                                if (!(path == null || path.length() <= 0)) {
                                                    String absolutePath = activity.cacheService.getFilePath(path);
                                                    cachedFile = new File(absolutePath);
                                                }
                                            }
                                            if (cachedFile != null && cachedFile.exists()) {
                                                activity.cacheService.setItemFlag(trackFileName, true);
                                            } else {
                                                activity.cacheService.setItemStatus(trackFileName, CacheItem.CacheState.NONE);
                                            }
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task or a pass with no changes leaves the list as it is.
            if (isCancelled() || !changed) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns audio service broadcasts into UI updates. Every broadcast is ignored unless the
     * service holds this playlist, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio93458.this.isPlayingThisPlaylist()) {
                return;
            }
            String message;
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // Each state sets the buttons and the blinking, and after the switch the list is
                // redrawn for any state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        Radio93458.this.updatePlayPauseButtons(false);
                        if (Radio93458.this.blinker != null) {
                            Radio93458.this.blinker.start();
                            break;
                        }
                        break;
                    case Stopped:
                        // On Stopped the seek bar is looked up, the position display is reset and
                        // the blinking ends with the label left visible.
                        if (Radio93458.this.seekBar == null) {
                            Radio93458.this.seekBar = (SeekBar) Radio93458.this.findViewById(R.id.seekbar);
                        }
                        if (Radio93458.this.seekBar != null) {
                            Radio93458.this.seekBar.setProgress(0);
                        }
                        Radio93458.this.setTimeText("0:00");
                        Radio93458.this.updatePlayPauseButtons(false);
                        if (Radio93458.this.blinker != null && Radio93458.this.timeView != null) {
                            Radio93458.this.blinker.stop();
                            Radio93458.this.timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it shows the no_track placeholder,
                        // which is kept as it is.
                        if (Radio93458.this.statusText == null) {
                            break;
                        }
                        if (!Radio93458.this.statusText.equals(getString(R.string.no_track))) {
                            Radio93458.this.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (Radio93458.this.audioService != null) {
                            Radio93458.this.setTrackTitle(Radio93458.this.audioService.getNowPlayingText());
                        }
                        Radio93458.this.updatePlayPauseButtons(true);
                        if (Radio93458.this.blinker != null && Radio93458.this.timeView != null) {
                            Radio93458.this.blinker.stop();
                            Radio93458.this.timeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio93458.this.seekBar != null) {
                            Radio93458.this.seekBar.setProgress(0);
                        }
                        Radio93458.this.setTimeText("0:00");
                        break;
                    case Playing:
                        // Playing restarts the position updates through updatePlaybackUi and ends
                        // any blinking left over from a pause.
                        Radio93458.this.updatePlaybackUi();
                        Radio93458.this.updatePlayPauseButtons(true);
                        if (Radio93458.this.blinker != null && Radio93458.this.timeView != null) {
                            Radio93458.this.blinker.stop();
                            Radio93458.this.timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                RecyclerView.Adapter adapter = Radio93458.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (Radio93458.this.seekBar != null) {
                    // Without a seek bar only the time label shows the new position.
                    position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    Radio93458.this.seekBar.setProgress(position);
                    Radio93458.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                Radio93458.this.setTimeText(TimeFormatter.format(position));
                return;
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                message = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no_track placeholder. While stopped, a
                // non-placeholder title is blanked, matching the Stopped handling.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (Radio93458.this.audioService != null &&
                        Radio93458.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        Radio93458.this.statusText != null &&
                        !Radio93458.this.statusText.equals(getString(R.string.no_track))) {
                    message = "";
                }
                Radio93458.this.setTrackTitle(message);
                return;
            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title line.
                message = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio93458.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into a new playlist field. LOADED and EXPANDED take the
     * manager's current playlist, reset repeat to OFF, apply the shuffle mode, sync the service
     * and redraw the list; LOADED also saves it back and resumes the blink for a paused track.
     * NOT_LOADED starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            if ("com.pridetia.britishradio.Radio93458.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the previous list; a service with no playlist also counts as the
                // same.
                boolean isSamePlaylist = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))) {
                    isSamePlaylist = true;
                }
                // Repeat mode is always reset to OFF on load, while the shuffle mode comes from
                // getShuffleMode.
                Playlist.RepeatMode prevPlaylistRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode prevPlaylistShuffleMode = Radio93458.this.getShuffleMode();
                Playlist currPlaylist = Radio93458_PlaylistManager.getCurrentPlaylist();
                if (currPlaylist != null) {
                    playlist = currPlaylist;

                    playlist.repeatMode = prevPlaylistRepeatMode;
                    playlist.shuffleMode = prevPlaylistShuffleMode;
                    syncWithAudioService(playlist);
                    refreshPlaylistView();

                    // The loaded list is saved back under the same file name.
                    savePlaylist();

                    // The service is also given the new object directly, so it and the screen
                    // share one instance.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
                return;
            }
            if ("com.pridetia.britishradio.Radio93458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93458.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))) {
                    isSamePlaylist = true;
                }
                Playlist.RepeatMode prevcurrPlaylistRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode prevPlaylistShuffleMode = Radio93458.this.getShuffleMode();
                Playlist currPlaylist = Radio93458_PlaylistManager.getCurrentPlaylist();
                if (currPlaylist != null) {
                    playlist = currPlaylist;

                    playlist.repeatMode = prevcurrPlaylistRepeatMode;
                    playlist.shuffleMode = prevPlaylistShuffleMode;
                    syncWithAudioService(playlist);
                    refreshPlaylistView();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation started by expandPlaylist is stopped whether or not the manager
                // returned a playlist.
                stopRefreshAnimation();
            } else if ("com.pridetia.britishradio.Radio93458.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.pridetia.britishradio.Radio93458.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        case ERROR_SAVING:
                            return;
                        default:
                            break;
                    }
                }
                return;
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
            String action = intent.getAction();
            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise progressPending is
     * set, and onCreateOptionsMenu starts the animation once the menu has been built.
     */
    private void startRefreshAnimation() {
        boolean allowedDelayedStart;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            allowedDelayedStart = false;
        } else {
            allowedDelayedStart = true;
        }
        this.progressPending = allowedDelayedStart;
    }

    /**
     * Collapses the action view if the menu item exists and always clears progressPending, so a
     * later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }
}
