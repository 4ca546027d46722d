/*
 * Hosts a radio playlist screen: it lists the tracks of one playlist in a RecyclerView, drives
 * playback by sending intents to AudioService, and mirrors that service's state back into play,
 * pause and stop buttons, a title line and a ticking time text. The displayed playlist comes
 * either from a saved file or from array resources through Radio93447_PlaylistManager, whose
 * outcome returns as local broadcasts to PlaylistManagerReceiver. onStart binds AudioService and
 * AudioCacheService and registers three local receivers, and onStop undoes each of those steps, so
 * broadcasts are only handled between the two. Long-pressing a row opens a context menu whose
 * group id selects an action and whose item id carries the track index; the actions lead to track
 * info dialogs filled by background tasks, cache downloads, sharing, or a permission chain that
 * ends in SetRingtoneService.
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

import com.pridetia.britishradio.Playlist.ExpandMode;
import com.pridetia.britishradio.Playlist.PlaylistExpander;
import com.pridetia.britishradio.Playlist.RepeatMode;
import com.pridetia.britishradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Main activity class for Radio93447_activity
 */
public class Radio93447 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Decides whether the parent activity can be reached
     */
    private static ParentChecker compatHelper = new ParentChecker();

    /**
     * Theme color, looked up on first create
     */
    int accentColor = -1;
    /**
     * Color of the play/pause/stop buttons and the texts beside them
     */
    private int textColor = -536870913;
    /**
     * Secondary color derived from the toolbar theme
     */
    private int secondaryColor = -536870913;
    /**
     * Whether AudioService is bound
     */
    private boolean serviceBound = false;
    /**
     * True if AudioService binding has been requested
     */
    private boolean serviceBindingRequested = false;
    /**
     * Playlist displayed by the activity (may not be the one being played)
     */
    private Playlist playlist;
    /**
     * The type of audio player used for playback
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Provides access to the service from the activity
     */
    private AudioService audioService;
    /**
     * Watches for broadcasts from AudioService
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Watches for broadcasts from the playlist manager
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Watches for broadcasts from SetRingtoneService
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Provides access to the service from the activity
     */
    private AudioCacheService audioCacheService;
    /**
     * True if AudioCacheService is bound
     */
    private boolean cacheServiceBound;
    /**
     * Local broadcast  manager manages local broadcasts
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Toast popup
     */
    private Toast toast = null;
    /**
     * Task that syncs cache states with the playlist
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View used for showing track info in a dialog
     */
    private View trackInfoView;
    /**
     * Scroll position of description in dialog
     */
    int trackInfoScrollY;
    /**
     * Title line shown in the track info dialog
     */
    String trackInfoTitle;
    /**
     * Album line shown in the track info dialog
     */
    String trackInfoAlbum;
    /**
     * Artist line shown in the track info dialog
     */
    String trackInfoArtist;
    /**
     * Year line shown in the track info dialog
     */
    String trackInfoYear;
    /**
     * Server info shown in the track info dialog
     */
    String trackInfoShoutcast;
    /**
     * Description line shown in the track info dialog
     */
    String trackInfoDescription;
    /**
     * Item whose track info is being retrieved
     */
    AudioItem pendingTrackInfoItem;
    /**
     * For retrieving track info in an AsyncTask
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live item's URI before retrieving its info
     */
    volatile String lastBadHtml;

    /**
     * True if the playlist can be expanded from its sources
     */
    private boolean playlistExpandable;
    /**
     * Set to true to start playback when the activity is started,
     * in cases where the intent wasn't from a notification
     */
    private boolean autoPlayOnStart;
    /**
     * If true, is retaining instance due to an orientation change
     */
    private boolean retainingInstance;

    /**
     * Used to display playlist titles in a list
     */
    protected RecyclerView recyclerView;
    /**
     * Recycler view layout manager
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item for the refresh indicator
     */
    private MenuItem refreshMenuItem;

    /**
     * Set to true to show the refresh indicator when it becomes available
     */
    private boolean progressPending;

    /**
     * Whether the refresh menu item is shown
     */
    private boolean refreshNeeded;
    /**
     * True if track info is being shown
     */
    boolean showingTrackInfo;
    /**
     * Toolbar color for this activity
     */
    private int toolbarColor;

    /**
     * Pending permission request code
     */
    private int pendingPermissionRequest = -1;
    /**
     * Pending track index
     */
    private int pendingTrackIndex = -1;

    /**
     * Controls at the bottom of the activity
     */
    private SeekBar seekBar;
    /**
     * Posts work to the UI thread
     */
    private final Handler handler = new Handler();
    /**
     * Views looked up lazily with findViewById. trackTitleView also works as a signal: playTrack
     * and onStop set it to null, and refreshPlaybackUi reloads the title from the service only
     * while it is null. The title is therefore refreshed once after a new track is started or the
     * activity comes back to the foreground.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The current text displayed as the track title
     */
    private String statusText;
    /**
     * Whether ringtone is allowed
     */
    private boolean ringtoneAllowed = false;
    /**
     * Whether notification is allowed
     */
    private boolean notificationAllowed = false;
    /**
     * Whether alarm is allowed
     */
    private boolean alarmAllowed = false;
    /**
     * Whether share is allowed
     */
    private boolean shareAllowed = true;
    /**
     * Whether share UI is visible
     */
    private boolean shareVisible = true;
    /**
     * Used when blinking the current time text
     */
    private boolean blinkVisible = false;
    /**
     * Index for the track to automatically start playing on startup
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Display rotation when the activity was created
     */
    private int displayRotation = -1;
    /**
     * Connects this activity to AudioService
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once the bind from onStart or playTrack completes. Beyond storing the service, it
        // reconciles playlists: the activity's playlist is handed to a service that has none, or
        // is replaced by the service's own instance when both describe the same playlist. It then
        // performs any pending auto-play, which refreshList performs instead if the playlist
        // arrives after the service.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's serviceRef yields the service instance; the later steps still check
            // audioService for null before using it.
            Radio93447.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio93447.this.serviceBound = true;
            // Updates title, time text and buttons now that the service is reachable; it does
            // nothing unless the service already holds this activity's playlist.
            refreshPlaybackUi();
            // A reconnect while the service is paused on this playlist restarts the blinking time
            // text, which onStop stopped.
            if ((audioService != null) && (Radio93447.this.isPlayingCurrentPlaylist()) &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                // See if audio service is playing our playlist already
                // If it is, use the service's playlist instead
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If the service doesn't have one, set our playlist in the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // An explicit track index from the launching intent takes precedence over plain
                // auto-play. Both flags are cleared afterwards so a later reconnect does not
                // restart playback. As in the list refresh, auto-play starts only when the service
                // is stopped, or paused on a different playlist.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist);
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            // This should happen only if the service has been destroyed.
            Radio93447.this.serviceBound = false;
        }
    };
    /**
     * Connects the activity to the AudioCacheService
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Bound in every onStart and unbound in every onStop. Each time the connection is made,
        // audio_cache.dat is selected and then the activity's own cache file name is passed to
        // mergeAndDelete, in that order.
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93447_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            // This should happen only if the service has been destroyed.
            cacheServiceBound = false;
            playlistSync = null;
        }
    };
    private CacheSession playlistSync;
    /**
     * Blinks the current time text
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick applies the visibility stored in blinkVisible and then flips it, so starting
        // from false the text goes invisible, visible, invisible and so on. A Paused broadcast and
        // a reconnect while paused start it; Preparing, Playing, Stopped and onStop stop it and
        // force the text visible so it never stays hidden.
        @Override
        public void run() {
            if (Radio93447.this.timeCurrentView != null) {
                if (blinkVisible) {
                    Radio93447.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio93447.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Runnable that updates the UI with the detailed playback state
     */
    private Runnable progressUpdater = new Runnable() {
        // Self-rescheduling one-second loop: it copies the service position into the seek bar and
        // time text, then posts itself again only while the service reports playing, so pausing or
        // stopping ends the loop without an explicit cancel. A position of -1 is shown as 0:00.
        // refreshPlaybackUi starts it after removing any pending copy, and onStop removes it.
        @Override
        public void run() {
            if (audioService != null) {
                // seekBar is only looked up in the Stopped branch of the broadcast receiver and is
                // nulled in onStop, so until a Stopped broadcast has been handled this loop runs
                // through the else branch and posts on the time view.
                if (Radio93447.this.seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        Radio93447.this.seekBar.setProgress(progress);
                        Radio93447.this.setTimeText(TimeFormatter.format(progress));
                    } else {
                        Radio93447.this.seekBar.setProgress(progress);
                        Radio93447.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Radio93447.this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        Radio93447.this.setTimeText(TimeFormatter.format(progress));
                    } else {
                        Radio93447.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Radio93447.this.timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, then whichever of artist, album and year are
     * present inside parentheses joined by commas, then the URI for remote items, all wrapped in
     * the listening_to format. For title Song, artist Band, empty album and year 1999 the inner
     * text is Song (Band, 1999). With no title the inner text is the URI alone and the remote
     * check is skipped; a null item gives the format with an empty argument.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                nowPlayingText = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Requests storage permission so ringtone can be set
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        // Storage step of the ringtone chain; request codes 1, 2 and 3 stand for ringtone,
        // notification and alarm. The code and track are parked in pendingPermissionRequest and
        // pendingTrackIndex because the answer may come back later through a dialog or
        // onRequestPermissionsResult. With the permission already granted it acts at once and
        // clears both; otherwise it either explains first with a confirm dialog or asks the system
        // directly.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK asks for the permission with the parked code, so the
                // result lands in the matching case of onRequestPermissionsResult; Cancel, any
                // other button and a back-press all forget the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio93447.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation is needed here, so the system prompt is shown at once;
                // onRequestPermissionsResult later reads pendingTrackIndex, which stays set until
                // then.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes outside 1 to 3 match no case and only clear the pending state.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Loads the playlist
     *
     * @param maxAgeInMillisecs Maximum age of saved playlist will be loaded
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        // Asks the playlist manager service to read Radio93447_playlist.json, the same file
        // savePlaylist and expandPlaylist write. Nothing is returned here; the outcome is expected
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, both in PlaylistManagerReceiver's
        // filter, and a failed load there leads to expandPlaylist. onCreate passes 0 while track
        // info is shown and 86400000 ms (24 hours) otherwise; onRestart passes 86400000.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93447.PlaylistManager.action.LOAD", null,
                Radio93447.this, Radio93447_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93447_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Shows track info from a result
     *
     * @param item   The item to show info about
     * @param result Info about the track
     * @param tags   The file's tags, or null
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result, final AudioItem tags) {
        // Final step of the track info flow started by context group 6. It may be called from a
        // task listener or directly from onPrepareDialog, so it clears the task and pending item
        // at once and does the UI work through handler, which was created with the activity on the
        // main thread. The posted block closes the progress dialog, fills the trackInfo fields
        // that onPrepareDialog reads for dialog 2, and shows that dialog.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss progress dialog if it isn't already gone
                    removeDialog(3);
                    String shoutcastInfo;
                    // Identity comparison: ShoutcastInfo.empty() is the value passed for local
                    // files and for URIs already marked bad, so either null or that value shows
                    // only the item title and no server lines.
                    if ((result == null) || (result == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // A non-empty song title is placed two line separators under the item
                            // title; a station named Station X playing Song A becomes Station X, a
                            // blank line, then Song A.
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String online;
                        // Any non-zero status counts as online; the listener, peak, maximum and
                        // bitrate lines follow, one per line, in that order.
                        if (result.status != 0) {
                            online = getString(R.string.metadata_status_online);
                        } else {
                            online = getString(R.string.metadata_status_offline);
                        }
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                result.bitrate);
                        shoutcastInfo = online + newline +
                                currentListeners + newline +
                                peakListeners + newline +
                                maxListeners + newline +
                                bitrate;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year come from the file's tags, else are reset, so fields
                    // from a previously shown item never carry over into this dialog.
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog case 2, which fills the view only
                    // while showingTrackInfo is true, so the flag must be set before this call.
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Saves the shuffle mode and shows a message
     */
    private void setPlaybackMode(ShuffleMode shuffleMode, String message) {
        // Applies the shuffle mode to the displayed playlist and to the service's playlist, which
        // may be the same object, and stores its name under PLAYLIST_MODE. getPlaybackMode reads
        // that key before anything else, so the stored choice wins over either playlist's own mode
        // in later loads and expansions. commit writes synchronously; a null or empty message
        // skips the toast, which the options menu relies on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Saves the repeat mode and shows a message
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // Same pattern as setPlaybackMode for repeat: the service gets the mode through
        // setRepeatMode, the displayed playlist directly, and the name is stored under
        // REPEAT_MODE. The repeat indicator in onClick reads playlist.repeatMode to pick the next
        // step, so this assignment drives that cycle.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shows dialog asking for confirmation
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument; a
        // back-press or outside tap goes to cancelListener instead. Callers therefore clear their
        // pending state in both the negative branch and the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Updates the UI by showing/hiding play and pause buttons
     */
    private void updatePlayPauseButtons(boolean buffering) {
        // When the argument is true and the service holds this playlist, play is hidden and pause
        // shown; in every other case play shows and pause hides. Callers pass
        // audioService.isPlaying() or true, so a paused service, or a service holding another
        // playlist, leaves the play button visible. Buttons not found are looked up again on each
        // call.
        boolean gone = buffering && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (gone) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (gone) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the given URI differs from the last bad one
     */
    private boolean hasNewHtml(String html) {
        // Returns false for a null URI and true for any other URI unless it equals lastBadHtml,
        // the value a StreamMetadataTask last reported to its listener. A stream URI that once
        // came back bad is therefore not queried again, and onPrepareDialog shows empty server
        // info for it. lastBadHtml survives recreation through onSaveInstanceState.
        if (html == null) {
            return false;
        }
        return !html.equals(Radio93447.this.lastBadHtml);
    }

    /**
     * Checks whether a cached file exists
     */
    private static boolean isCachedFile(Radio93447 activity, String fileName) {
        // Static and given the activity so CacheSyncTask can call it from its background work. It
        // is false when no cache service is attached or the name is null or empty, and otherwise
        // tests whether the path returned by getFilePath exists on disk.
        return (activity.audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(activity.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the user to allow writing system settings
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        // First step of the ringtone chain when the app may not write system settings. OK opens
        // the system screen for this package with request code 50; onActivityResult then checks
        // the grant and continues with requestStoragePermissionThenSet using the parked code and
        // track. Cancel, other buttons and a back-press clear the pending values so a later result
        // does nothing.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Shows a short message on the screen in a Toast popup
     */
    private void showToast(String text) {
        // One Toast is created lazily and reused, so a new message replaces the visible text
        // instead of queueing another popup. Null or empty text shows nothing.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Set the theme colors
     */
    private void applyThemeColors(int selectedColor) {
        // Set the text color
        if (selectedColor == -1) {
            // A selectedColor of -1 means no color was supplied, so the toolbar theme's primary
            // color is used; if the theme attribute resolves to 0 the previous textColor stays.
            // onCreate passes -1 and onToolbarSwatchReady passes its title color.
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeRes));
            }
        } else {
            textColor = selectedColor;
        }
        // secondaryColor starts equal to textColor and is replaced by the theme accent when the
        // toolbar theme resolves, with textColor given to getAccentColor as its second argument.
        secondaryColor = textColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeRes), textColor);
        }
        // SRC_IN keeps each icon's shape and fills it with textColor, so play, pause and stop are
        // tinted to match the title and time texts.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView progressView = (TextView) this.findViewById(R.id.time_current);
        if (progressView != null) {
            progressView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Copies item to ringtone folder
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in a fixed order and each failure shows its own long toast and stops: storage
        // not mounted, no playlist, an index that is invalid or yields no item, a live stream, and
        // a ringtone request on a device without telephony. Notification and alarm sounds skip the
        // telephony check. On success the item, the playlist's folder and the type are handed to
        // SetRingtoneService.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the display of the current time of play
     */
    private void setTimeText(String text) {
        // Look these up as late as possible instead of caching them
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Plays a specific track in the playlist
     */
    private void playTrack(int trackIndex) {
        // Marks the track current on the displayed playlist, gives that playlist to the service
        // and starts its play action with TRACK_INDEX. The item is read from the adapter, so
        // nothing plays until refreshList has attached one, and nothing plays while audioService
        // is null. When the service is not bound yet, the start intent doubles as the bind intent
        // and onServiceConnected refreshes the UI; otherwise the UI is refreshed here.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Radio93447.this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes refreshPlaybackUi load the new track's title from the
            // service.
            trackTitleView = null;
            if (!serviceBound) {
                // Bind the service to this activity.
                serviceBindingRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText keeps the text for onSaveInstanceState and for the comparisons with the no_track
     * string in the audio receiver, even when the view cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; the default label comes
     * first, but Java still matches the named cases, so only an unknown type reaches the
     * exception.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Gets the analytics event name
     */
    private static String getAnalyticsEvent() {
        // Lower-casing Radio gives radio, so this always returns radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist
     */
    private void expandPlaylist() {
        // Rebuilds the playlist from the four array resources through the playlist manager. A
        // playlist with the effective shuffle mode and repeat OFF is built from the path and
        // stored with setLastPlaylist before the service starts; the intent carries the resource
        // ids, the file name and SAVE_AFTER_EXPANDING. The refresh indicator is shown at once and
        // is hidden again by a PLAYLIST_EXPANDED broadcast or an ERROR with status
        // ERROR_EXPANDING.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93447.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93447_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio93447/radio_playlist_461289_504518_93447";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Radio93447_PlaylistManager.setLastPlaylist(playlist);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93447_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93447_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93447_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93447_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93447_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Refreshes the whole list
     */
    private void refreshList() {
        // Attaches the adapter on the first call and afterwards only points it at the current
        // playlist, then scrolls to listIndex from the activity's own preferences, written by
        // saveListPosition. The auto-play part needs both a playlist and a bound service;
        // refreshList and onServiceConnected each try it, so whichever finds both present first
        // plays and clears the flags, and the other then does nothing.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio93447));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll list to inital position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int listIndex = 0;
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        // Auto-play starts only when the service is stopped, or paused on another playlist.
        // Reopening the screen while this playlist is paused leaves it paused, while a stopped
        // service plays track autoPlayTrackIndex, or track 0 when only autoPlayOnStart is set.
        if (autoPlayTrackIndex >= 0) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Returns shared preferences
     *
     * @return The shared preferences for this activity
     */
    private SharedPreferences getPrefs() {
        // Named file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from getPreferences,
        // the per-activity store that saveListPosition and refreshList use for listIndex.
        return Radio93447.this.getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the shuffle mode
     */
    private ShuffleMode getPlaybackMode() {
        // The saved mode comes first, then the playlist's or the service's.
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        // ShuffleMode.valueOf throws IllegalArgumentException for a name that is not a constant;
        // setPlaybackMode writes the key with name(), which round-trips. With nothing saved and
        // neither a playlist nor a service, the result is SEQUENTIAL.
        ShuffleMode shuffleMode = (savedMode != null) ? ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves current position of list
     */
    private void saveListPosition() {
        // Stores the first fully visible row as listIndex so the list reopens there.
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example on an empty list, and that is stored as 0. The playlist's playback state name
        // and current index go into the same commit.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Detects whether current playlist is playing
     *
     * @return True if current playlist is playing
     */
    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds a playlist that isSameAs the displayed one, whether or not
        // anything is playing; a paused or stopped service still counts. The audio receiver,
        // refreshPlaybackUi and the button updates use it to ignore state that belongs to another
        // playlist.
        if (audioService == null || playlist == null) {
            return false;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSameAs(servicePlaylist);
    }

    /**
     * Determines if the app can write System Settings
     *
     * @return True if the app can write System Settings
     */
    private boolean canWriteSettings() {
        // Below API level M there is no per-app write-settings grant to check, so writing is
        // treated as allowed and the write-settings dialog is never shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Is the phone on a telephone network?
     *
     * @return True if device can make and receive telephone calls
     */
    private boolean isPhoneCapable() {
        // PHONE_TYPE_NONE marks a device without a telephony radio, such as a Wi-Fi-only tablet;
        // there the ringtone entry is not offered and a ringtone request is refused. A missing
        // TelephonyManager counts as phone-capable.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Shows the refresh indicator, or remembers to show it once the menu item exists
     */
    private void updateRefreshMenu() {
        // The refresh item exists only after onCreateOptionsMenu has run with refreshNeeded set.
        // If it exists, its action view is expanded now; if not, progressPending records the
        // request, onCreateOptionsMenu applies it later, and onSaveInstanceState carries it across
        // recreation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Hides progress indicator
     */
    private void hideRefreshIndicator() {
        // Collapses the action view when present and always drops a pending request, so a menu
        // created later starts without the indicator.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Updates the playback controls from the service state
     */
    private void refreshPlaybackUi() {
        // Brings the controls in line with the service, and only when the service is present and
        // holds this playlist. With a current track it sets the title while the view is not
        // cached, the time text and, while playing, the progress loop; without one it shows 0:00.
        // The play and pause buttons follow the service's playing flag in both cases.
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    setTimeText("0:00");
                }
                // This starts the one-second progress loop. A pending one is removed first, so it
                // runs only once however often this is called while playing.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the displayed playlist with setLastPlaylist and asks the manager to write it to
     * Radio93447_playlist.json, the file loadPlaylist reads back. onStop calls it only while the
     * manager is neither saving nor expanding, and the PLAYLIST_LOADED handler calls it after
     * adopting a loaded list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93447.PlaylistManager.action.SAVE", null,
                this, Radio93447_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93447_playlist.json");
        Radio93447_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Plays selected item
     */
    @Override
    public void onItemClick(int index) {
        // A negative index is ignored; any other index starts that row playing through playTrack.
        if (index < 0) {
            return;
        }
        int trackIndex = index;
        playTrack(trackIndex);
        String event = getAnalyticsEvent();
        String title = getActivityTitleForAnalytics();
    }

    /**
     * Creates context menu for playlist item
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry uses the track index as its item id and the action number as its group id,
        // the pair onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound,
        // 3 alarm sound, 4 share. Long-pressing row 3 with sharing allowed adds an entry with
        // group 4 and id 3. Track info is offered only when the playlist returns an item, and
        // ringtone only on phone-capable devices; with the flags as declared, only track info and
        // share appear.
        if ((playlist == null) || (!playlist.isValidIndex(trackIndex))) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && isPhoneCapable()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio93447_activity_title);
    }

    /**
     * Gets the general category of the activity
     *
     * @return The category of the activity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The activity does not set a custom window color
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return parent class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return false i.e. this is not a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @return whether the parent activity can be reached
     */
    @Override
    protected boolean isParentReachable() {
        return compatHelper.isReachable(this, "material");
    }

    /**
     * @return true i.e. activity has a toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when the write settings window is closed
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from the write-settings screen opened with code 50. The grant is
        // judged by canWriteSettings rather than resultCode; if granted while a request and track
        // are still parked, the chain continues with the storage step, otherwise both are cleared.
        // Every result, including code 50, still goes to the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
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
     * Handles button clicks along the bottom row of the screen
     */

    @Override
    public void onClick(View v) {
        // Bottom-row and indicator clicks. Play hands the displayed playlist to the service and
        // starts playback at the playlist's current index, or 0 without a playlist; pause and stop
        // only send their action. All three do nothing while audioService is null.
        if (v == null) {
            return;
        }
        int itemId = v.getId();
        if (itemId == R.id.play) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(intent);

                String event = getAnalyticsEvent();
                String title = getActivityTitleForAnalytics();
            }

        } else if (itemId == R.id.pause) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

        } else if (itemId == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

        } else if (itemId == R.id.prev) {

            // Previous and next go through the service only when it holds this playlist; otherwise
            // the displayed playlist's cursor moves locally and the rows are redrawn, so the
            // selection changes without playback starting.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else if (itemId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else if (itemId == R.id.indicator_shuffle) {
            // Shuffle toggles against the effective mode from getPlaybackMode, not the playlist
            // field, so a stored choice decides which way it flips.
            if (getPlaybackMode() == ShuffleMode.SEQUENTIAL) {
                setPlaybackMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (itemId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
            // current mode reads as OFF, so the first tap selects ONE_TRACK.
            RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
            }
        }
    }

    /**
     * Handles long-press context menu
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Decodes the entries built in onCreateContextMenu: the item id is the track index and the
        // group id the action. An id of -1 and any unknown group go to the superclass. Cases that
        // return early report true, and cases that break also end in the final return true.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Set as ringtone
            case 1:
                // Ringtone, notification and alarm share one chain: without the write-settings
                // grant the user is first sent to the settings screen and onActivityResult resumes
                // with the storage step; with it, the storage step runs now. The group number
                // doubles as the request code, which requestStoragePermissionThenSet and
                // onRequestPermissionsResult map back to a ringtone type.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(1, trackIndex);
                    }
                    return true;
                }
                break;
            // Set as notification sound
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(2, trackIndex);
                    }
                    return true;
                }
                break;
            // Set as alarm sound
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(3, trackIndex);
                    }
                    return true;
                }
                break;
            // Share
            case 4:
                // Shares the text from getNowPlayingText as plain text; a missing playlist or item
                // shows an error toast instead and nothing is sent.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    String nowPlayingText;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        ThemeColors.getColorName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Track info
            case 6:
                // The item is parked in pendingTrackInfoItem and the progress dialog, id 3, is
                // shown; onPrepareDialog for that dialog reads the parked item and starts the
                // matching retrieval task.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrackInfoItem = track;
                        showDialog(3);
                    }
                }
                return true;

            // Play now, downloading first
            case 11:
                // Downloads a file item and plays it when done; only downloadable, non-live items
                // qualify. A PLAY intent for AudioService is prepared with the track, player type,
                // playlist id, manager prefix, optional title and a PendingIntent that reloads the
                // saved playlist, then wrapped in a PendingIntent handed to the cache download as
                // its autoplay callback.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream())) {
                        // Fresh request codes keep each PendingIntent distinct: with flags 0, a
                        // request matching an existing PendingIntent by request code and intent,
                        // extras aside, returns the existing one with its older extras.
                        int requestCode = RequestCodes.next();
                        Intent replyIntent = null;
                        String title;
                        title = track.title;
                        replyIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this,
                                AudioService.class);
                        replyIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                        replyIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            replyIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playlist.id);
                        }
                        replyIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio93447_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            replyIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio93447_PlaylistManager.createLoadIntent(this,
                                "Radio93447_playlist.json");
                        int loadCode = RequestCodes.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadCode, loadIntent, 0);
                        replyIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, replyIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // the same request goes out as a DOWNLOAD intent with AUTOPLAY true
                            // and the callback.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        String event = getAnalyticsEvent();
                        String analyticsTitle = getActivityTitleForAnalytics();
                    }
                }
                break;

            // Download
            case 12:
                // Download only: the same split between a direct call and a DOWNLOAD intent, with
                // AUTOPLAY false and no callback.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
                            intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling needs the bound cache service; without it the case breaks and the
                // selection is still reported as handled.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;

            // Clear cached item
            case 18:
                // If the track is current on the service's playlist, playback stops before its
                // progress is reset to 0; otherwise only the progress is reset, which needs the
                // cache service. The rows are redrawn when anything changed, and the entry counts
                // as handled whenever a service and playlist exist.
                if ((audioService != null) && (playlist != null)) {
                    boolean needsUpdate = false;
                    if ((playlist.isSameAs(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(trackIndex))) {
                        // Stop playing if this track is currently playing
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                        }
                        needsUpdate = true;
                    } else if (audioCacheService != null) {
                        // Not playing this playlist but still have to delete
                        audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }
                break;

            // Delete cached file
            case 19:
                // Deletes the cached file for the track, directly when the cache service is bound
                // and through a DELETE intent otherwise.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        } else {
                            Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            // Play or resume
            case 14:
            case 15:
                // Play and resume both go through playTrack, which sets the track current and
                // sends the play action.
                playTrack(trackIndex);
                break;

            // Pause
            case 16:
                // Pause and stop act only on the track that is current on the service's own
                // playlist; for any other row the case breaks without sending anything.
                if ((audioService != null) && (playlist != null &&
                        (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Stop
            case 17:
                if ((audioService != null) && (playlist != null &&
                        (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        String event = getAnalyticsEvent();
        String title = getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, and the
     * recycler and layout manager exist before refreshList can run in the resource branch. Saved
     * state restores the track info fields, title and menu flags; auto-play is armed only on a
     * fresh start not launched from a notification. The playlist then comes from the saved file,
     * from resources, or, when the manager is already busy, from that pending request's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title in the toolbar
        setToolbarTitle(R.string.Radio93447_activity_title);

        // Inject inflator into the stub view in media_content
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View mediaContentView = stub.inflate();
            if (mediaContentView == null) {
                // Couldn't inflate controls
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

        // Create recyclerview
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, which lets it skip relayout of
        // itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Radio93447.this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up the theme color once
        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }

        // Restore state
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key is read as LastBad7Html, the same spelling onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                // The local flag also turns true while a track info request was in flight, which
                // only affects the load age chosen below; the field keeps the saved dialog state.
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Recreation from saved state never replays the launch extra, so a rotation does not
            // restart playback.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);
        // With the manager idle, an expandable playlist is loaded from its saved file and a fixed
        // one is built from the array resources and shown at once. With a load or expansion
        // already running, nothing new is started and the result is expected through
        // PlaylistManagerReceiver; only a fresh start recomputes refreshNeeded, and the refresh
        // indicator is shown while an expansion runs.
        if (!Radio93447_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio93447_track_types,
                    R.array.Radio93447_track_files);
            if (playlistExpandable) {
                // Load the saved playlist; any age will do while track info is being shown
                refreshNeeded = true;
                loadPlaylist((this.showingTrackInfo || showingTrackInfo) ? 0L : 86400000L);
            } else {
                // Build playlist from resources
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Radio93447/radio_playlist_461289_504518_93447";
                expander = expander.withResources(this,
                        R.array.Radio93447_track_files,
                        R.array.Radio93447_track_titles,
                        R.array.Radio93447_track_descriptions,
                        R.array.Radio93447_track_types);
                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio93447_track_types,
                        R.array.Radio93447_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio93447_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: each id is created once and reused until removeDialog, while
     * onPrepareDialog fills it before every showing. Id 3 is the cancellable progress shown while
     * info is fetched; id 2 is the track info dialog, whose inflated view is kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState. OK and cancel on dialog 2 both clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            // Progress while getting track info
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // When a task is running, cancelling it also forgets the parked item and
                        // removes the dialog, so the next request creates a fresh progress dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Radio93447.this.removeDialog(3);
                        }
                    }
                });
                return progress;

            // Track info
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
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
                return dialog;
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * Share is pinned to the toolbar when shareVisible. The refresh item survives only when
     * refreshNeeded, and a progress request recorded before the menu existed is applied now;
     * removing the item also nulls refreshMenuItem so updateRefreshMenu falls back to
     * progressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels a running info task and drops the service reference; the unbinding itself happens in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position first, so refreshList can scroll back once the expanded
     * playlist arrives. The three repeat entries need a playlist and are otherwise passed to the
     * superclass. Stop sends the service's stop action when a service is present and is reported
     * as handled either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String event = getAnalyticsEvent();
                String title = getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                setPlaybackMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setPlaybackMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, plus the URI for a remote current item; otherwise the displayed
                // playlist's current item is formatted. If both give nothing, the accent color's
                // name goes into the listening_to format.
                String subject = "";
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        subject += getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    subject = getNowPlayingText(audioItem);
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
        }
        // Otherwise, allow the superclass to provide default behavior.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saving on every pause means refreshList finds a recent position after the activity is
     * recreated or restarted.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Case 2 copies the trackInfo fields into the kept view, hiding each section's heading,
     * divider and text when its value is null or empty; a missing title becomes
     * track_has_no_title. Case 3 starts the retrieval for pendingTrackInfoItem: stream metadata
     * for live items, AssetInfoTask for assets and StreamInfoTask for other items, each ending in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Track info
            case 2:
                // Nothing is filled unless showTrackInfo or the restored state has set
                // showingTrackInfo.
                if (!showingTrackInfo) {
                    break;
                } else {
                    // Supply dialog content
                    if (trackInfoView != null) {

                        // Set title
                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            String title = trackInfoTitle;
                            if ((title == null) || (title.length() <= 0)) {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleTextView.setText(title);
                        }

                        // Set artist
                        View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHead != null) {
                                artistHead.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHead != null) {
                                artistHead.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        // Set album
                        View albumHead = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHead != null) {
                                albumHead.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHead != null) {
                                albumHead.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        // Set year
                        View yearHead = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHead != null) {
                                yearHead.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHead != null) {
                                yearHead.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        // Set shoutcast
                        View scastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View scastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView scastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (scastHead != null) {
                                scastHead.setVisibility(View.VISIBLE);
                            }
                            if (scastLine != null) {
                                scastLine.setVisibility(View.VISIBLE);
                            }
                            if (scastTextView != null) {
                                scastTextView.setText(trackInfoShoutcast);
                                scastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (scastHead != null) {
                                scastHead.setVisibility(View.GONE);
                            }
                            if (scastLine != null) {
                                scastLine.setVisibility(View.GONE);
                            }
                            if (scastTextView != null) {
                                scastTextView.setVisibility(View.GONE);
                            }
                        }

                        // Set description
                        View descHead = trackInfoView.findViewById(R.id.description_heading);
                        View descLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descHead != null) {
                                descHead.setVisibility(View.VISIBLE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.VISIBLE);
                            }
                            if (descTextView != null) {
                                descTextView.setText(trackInfoDescription);
                                descTextView.setVisibility(View.VISIBLE);

                                // Scroll to previous position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog is laid
                                    // out; ScrollView clamps scrollTo to its child's height, which
                                    // is still zero before layout.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descHead != null) {
                                descHead.setVisibility(View.GONE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.GONE);
                            }
                            if (descTextView != null) {
                                descTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;
                }
            // Progress while getting track info
            case 3:
                // Start retrieval task
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Internet playback
                        if (hasNewHtml(audioItem.uri)) {
                            // Keeping the item parked while the task runs lets onSaveInstanceState
                            // store it, so a recreated activity knows a request was in flight.
                            pendingTrackInfoItem = audioItem;
                            StreamMetadataTask.Listener taskListener =
                                    new StreamMetadataTask.Listener() {
                                        @Override
                                        public void onMetadataLoaded(ShoutcastInfo result, String badHtml) {
                                            // The listener records any bad value before showing
                                            // the result, so hasNewHtml refuses that URI next
                                            // time.
                                            if (badHtml != null) {
                                                lastBadHtml = badHtml;
                                            }
                                            showTrackInfo(audioItem, result, null);
                                        }
                                    };
                            StreamMetadataTask task = new StreamMetadataTask(taskListener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            // Unable to get info; it hasn't changed
                            showTrackInfo(audioItem, ShoutcastInfo.empty(), null);
                        }
                        break;
                    }
                    // Local playback
                    pendingTrackInfoItem = audioItem;
                    TrackInfoTask.Listener taskListener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoLoaded(AudioItem tags) {
                                    // Files have no status page: the item's own title and description are shown,
                                    // with the tags' artist, album and year.
                                    showTrackInfo(audioItem, ShoutcastInfo.empty(), tags);
                                }
                            };
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(taskListener);
                        trackInfoTask = task;
                        try {
                            String fileName = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty folder is prefixed, so folder music and uri a.mp3 open
                            // music/a.mp3 from the assets.
                            if ((folder != null) && (!"".equals(folder))) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show track info without metadata
                                        removeDialog(3);
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoTitle = audioItem.title;
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(taskListener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                    break;
                }
                // With no parked item there is nothing to fetch, so the progress dialog is removed
                // in a posted step, after the showDialog call that prepared it has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing to show; dismiss the progress dialog
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage request made with codes 1 to 3. A grant in the first slot sets the
     * parked track as the matching type; a denial, or the empty result arrays a cancelled prompt
     * gives, does nothing. Other codes go to the superclass, and the parked values are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs when the activity returns from stopped. For an expandable playlist the ads are
     * refreshed and the manager's last status decides: EXPANDED triggers a new expansion, SAVED a
     * reload accepting files up to 86400000 ms (24 hours) old, and any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93447_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Notifies the new activity instance that this one is being retained
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the system keeps this instance's data across a configuration change; onPause
        // clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key written here is read back in onCreate under the same spelling. The dialog's scroll
     * offset is taken from the live view only while track info is showing; otherwise the key is
     * left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            // Remember the scroll position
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService unless a bind is already active or requested, so playTrack and this
     * method never bind twice; the START intent carries a PLAYER_TYPE extra. AudioCacheService is
     * bound on every start, matching the unconditional unbind in onStop. The three local receivers
     * are registered only when absent, and since audioService keeps its reference across onStop,
     * refreshPlaybackUi can update the controls before the new bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindingRequested) {
            // Start AudioService with this activity's audio parameters
            serviceBindingRequested = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.pridetia.britishradio.Radio93447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93447.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Reverses onStart: the playlist is saved when expandable and the manager is idle, the sync
     * task is cancelled, both services are unbound, all three receivers are unregistered, and the
     * progress loop and blink stop with the time text left visible. Nulling trackTitleView and
     * seekBar forces fresh lookups and a title reload after a restart, and the refresh indicator
     * is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Radio93447_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Only a completed bind is unbound here; serviceBindingRequested is reset with it so the
        // next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindingRequested = false;
        }
        unbindService(this.cacheServiceConnection);
        this.cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress loop restarts through refreshPlaybackUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if ((progressBlinker != null) && (timeCurrentView != null)) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshIndicator();
    }

    /**
     * Set UI color scheme
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int titleColor) {
        // A mutedColor of -1 leaves the controls background unchanged; the title color is passed
        // on, and -1 there makes applyThemeColors fall back to the theme's primary color.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Sets activity layout
     */
    @Override
    protected void setContentView() {
        // Layout containing the views found in onCreate: the music_controls stub, the recycler and
        // the ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles broadcast messages from SetRingtoneService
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

    /**
     * Handles broadcast messages from an AudioService in a service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives AudioService broadcasts and drops every one while the service holds another
         * playlist. STATE_CHANGED drives buttons, title, progress and blink by state and then
         * redraws the rows; POSITION_CHANGED moves the seek bar and time text;
         * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title line.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // We can ignore information from other playlists
                return;
            }
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                int playerType = intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // anything else, including null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the pause button, stops the blink and zeroes the progress
                    // before the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((progressBlinker != null) && (timeCurrentView != null)) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // refreshPlaybackUi starts the one-second loop, and the explicit true
                        // keeps the pause button shown.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((progressBlinker != null) && (timeCurrentView != null)) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blinking time text.
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    case Stopped:
                        // Stopped is the only place the seek bar is looked up; it and the time
                        // text go to zero. The title is cleared unless it already shows the
                        // no_track string, so a stopped screen shows either an empty line or that
                        // placeholder.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((progressBlinker != null) && (timeCurrentView != null)) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                }
                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Non-empty text arriving while the
                // service is stopped is blanked when the current title is not no_track, so a late
                // update naming a track after stop leaves the line empty rather than showing it.
                String nowPlaying = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing
            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Handles broadcast messages from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's outcome. LOADED and EXPANDED adopt the playlist from
         * getLastPlaylist, forcing repeat OFF and the effective shuffle mode, and hand it to the
         * service only when the service has none, its list matches, or its list isSameAs the new
         * one. LOADED then saves and refreshes the controls, EXPANDED hides the refresh indicator;
         * NOT_LOADED falls back to expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.britishradio.Radio93447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is computed before the displayed playlist is replaced: true when the
                // service has no playlist or holds one isSameAs the old displayed list.
                boolean playing = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                RepeatMode repeat = RepeatMode.OFF;
                ShuffleMode shuffle = getPlaybackMode();
                Playlist sharedPlaylist = Radio93447_PlaylistManager.getLastPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist:
                    if ((audioService != null) && (playlist != null)) {
                        Playlist serviceList = audioService.getPlaylist();
                        if (serviceList != null) {
                            Playlist.prepare();
                            if (!serviceList.matches(playlist)) {
                                // A service holding some other playlist is left untouched: the
                                // labelled break skips both the index transfer and setPlaylist.
                                if (!serviceList.isSameAs(sharedPlaylist)) {
                                    break syncServicePlaylist;
                                }
                                // Keep the service's current track
                                int currentIndex = serviceList.getCurrentIndex();
                                // The service list's index is kept while it still points at the
                                // playing item; otherwise that item is looked up in the new list
                                // with indexOf, then indexOfUri. If index 2 now holds another item
                                // and the playing item is found at 5, 5 is set; a miss gives -1,
                                // which isValidIndex rejects, so the new list's index stays as
                                // built.
                                if ((currentIndex == -1) ||
                                        (!AudioItem.areSame(serviceList.getItem(currentIndex),
                                                audioService.getCurrentItem()))) {
                                    AudioItem audioItem = audioService.getCurrentItem();
                                    if (audioItem != null) {
                                        currentIndex = sharedPlaylist.indexOf(audioItem);
                                        if (currentIndex == -1) {
                                            currentIndex = sharedPlaylist.indexOfUri(audioItem.uri);
                                        }
                                    } else {
                                        currentIndex = -1;
                                    }
                                }
                                if (sharedPlaylist.isValidIndex(currentIndex)) {
                                    sharedPlaylist.setCurrentIndex(currentIndex);
                                }
                            }
                            // The new list takes the service's playback state before it replaces
                            // the service's list.
                            sharedPlaylist.playbackState = audioService.getPlaybackState();
                        }
                        audioService.setPlaylist(sharedPlaylist);
                        audioService.playerType = 3;
                    }
                    refreshList();

                    // Save the playlist to internal storage
                    savePlaylist();

                    // Update the audio service playlist
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if ((audioService != null) &&
                            (isPlayingCurrentPlaylist()) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Initial load failed; expand instead
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                RepeatMode repeat = RepeatMode.OFF;
                ShuffleMode shuffle = getPlaybackMode();
                Playlist sharedPlaylist = Radio93447_PlaylistManager.getLastPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Same reconciliation as for PLAYLIST_LOADED, without the save and control
                    // refresh that follow it there.
                    syncServicePlaylist:
                    if ((audioService != null) && (playlist != null)) {
                        Playlist serviceList = audioService.getPlaylist();
                        if (serviceList != null) {
                            Playlist.prepare();
                            if (!serviceList.matches(playlist)) {
                                if (!serviceList.isSameAs(sharedPlaylist)) {
                                    break syncServicePlaylist;
                                }
                                // Keep the service's current track
                                int currentIndex = serviceList.getCurrentIndex();
                                if ((currentIndex == -1) ||
                                        (!AudioItem.areSame(serviceList.getItem(currentIndex),
                                                audioService.getCurrentItem()))) {
                                    AudioItem audioItem = audioService.getCurrentItem();
                                    if (audioItem != null) {
                                        currentIndex = sharedPlaylist.indexOf(audioItem);
                                        if (currentIndex == -1) {
                                            currentIndex = sharedPlaylist.indexOfUri(audioItem.uri);
                                        }
                                    } else {
                                        currentIndex = -1;
                                    }
                                }
                                if (sharedPlaylist.isValidIndex(currentIndex)) {
                                    sharedPlaylist.setCurrentIndex(currentIndex);
                                }
                            }
                            sharedPlaylist.playbackState = audioService.getPlaybackState();
                        }
                        audioService.setPlaylist(sharedPlaylist);
                        audioService.playerType = 3;
                    }
                    refreshList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshIndicator();
            } else if ("com.pridetia.britishradio.Radio93447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing
            } else if ("com.pridetia.britishradio.Radio93447.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed with valueOf, which throws for an unknown name; only
                // ERROR_EXPANDING has a visible effect, ending the refresh indicator that
                // expandPlaylist started.
                String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that makes the cache service's per-item records agree with the files on disk
     * and with the service's playback. onStop cancels it, each loop stops at the next item once
     * cancelled, and onPostExecute redraws the rows only when some record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The associated activity
         */
        Radio93447 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needsUpdate = false;
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                final AudioCacheService cacheService = activity.audioCacheService;
                // When CacheSettings.isCacheEnabled() returns false, stillExists is always false
                // below, so every cached flag is cleared and every DOWNLOADED record is reset to
                // NONE whether or not its file remains.
                final boolean cacheOnStart = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist;
                    AudioItem savedCurrentItem;
                    playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        savedCurrentItem = activity.audioService.getCurrentItem();
                    } else {
                        savedCurrentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String itemId = audioItem.uri;
                            boolean thisCurrentItem = audioItem.isSameAs(savedCurrentItem);
                            // Set local file as cached, if it exists
                            if (cacheService.hasItem(itemId)) {
                                final CacheItem cacheItem = cacheService.getItem(itemId);
                                // Flagged as cached but the file is gone: the flag is cleared. Not
                                // flagged but DOWNLOADED: the flag is set when the file exists,
                                // otherwise the record drops to NONE.
                                if (cacheItem.cached) {
                                    boolean stillExists = cacheOnStart && Radio93447.isCachedFile(activity,
                                            itemId);
                                    if (!stillExists) {
                                        cacheService.setItemFlag(itemId, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean stillExists = cacheOnStart && Radio93447.isCachedFile(activity,
                                                itemId);
                                        if (stillExists) {
                                            cacheService.setItemFlag(itemId, true);
                                        } else {
                                            cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                        }
                                        needsUpdate = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED items are downloaded unless they
                                // are not downloadable or are live; a PLAYING or STREAMING record
                                // on any item other than the service's current one in this
                                // playlist is set to STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                                        ; // Do nothing for streams
                                    } else {
                                        // Download item
                                        cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // Remove state if not in current playlist or not the playing item
                                    if ((!playingThisPlaylist) || (!thisCurrentItem)) {
                                        cacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // Set states for current item
                            if (playingThisPlaylist && thisCurrentItem) {
                                // The current item's record is then set from the service:
                                // STREAMING or PLAYING while playing, PAUSED while paused, and
                                // left as it was when stopped.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    } // For each item
                } else {
                    // Set local file as cached, if it exists
                    int count = activity.playlist.size();
                    // Without a bound audio service only the file checks run, and no playback
                    // states are touched.
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String itemId = audioItem.uri;
                            if (cacheService.hasItem(itemId)) {
                                final CacheItem cacheItem = cacheService.getItem(itemId);
                                // Clear cached flag if file doesn't exist
                                if (cacheItem.cached) {
                                    boolean stillExists = cacheOnStart && Radio93447.isCachedFile(activity,
                                            itemId);
                                    if (!stillExists) {
                                        cacheService.setItemFlag(itemId, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean stillExists = cacheOnStart && Radio93447.isCachedFile(activity,
                                                itemId);
                                        if (stillExists) {
                                            cacheService.setItemFlag(itemId, true);
                                        } else {
                                            cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                        }
                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(needsUpdate);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            if (!isCancelled()) {
                if (needsUpdate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
