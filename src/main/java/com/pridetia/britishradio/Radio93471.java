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

public class Radio93471 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
// Constants
    private static final String CLASS_NAME = "Radio93471";
    private static final String PLAYLIST_FILENAME = CLASS_NAME + "_playlist.json";
    private static final String PLAYLIST_PATH = CLASS_NAME + "/"
            + "radio_playlist_461289_504518_93471";
    private static final String CACHE_FILENAME = CLASS_NAME + "_cache.dat";

    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    // Context menu groups
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_BELOW = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_PLAYBACK = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    private static final String SHOWING_TRACK_INFO_TAG = "ShowingTrackInfo";
    private static final String LAST_BAD_7HTML_TAG = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_TAG = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_TAG = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_TAG = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_TAG = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_TAG = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_TAG = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_TAG = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_TAG = "TrackInfoScrollY";
    private static final String STATUS_TEXT_TAG = "StatusText";
    private static final String NEED_REFRESH_ACTION_TAG = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_READY_TAG = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_TAG = "PlaylistIsExpandable";

    final static private String LIST_INDEX_TAG = "listIndex";

    private static boolean enabled = true;

// Members

    private static ParentChecker parentChecker = new ParentChecker();

    int accentColor = -1;
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private int textColor = -536870913;
    private int tintColor = -536870913;

    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder holds only a reference to the service, and get() can return null. The
            // null checks that follow depend on this.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            // If the service is paused on this playlist, the time text starts blinking to mark the
            // pause.
            if ((audioService != null) && isPlayingPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) blinker.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service is handed this playlist without autoplay. A service that
                // already holds the same playlist is adopted instead, so the list shows the
                // service's live position.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            AudioListAdapter audioListAdapter = (AudioListAdapter)adapter;
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track index from the launching intent takes priority over autoplay-on-start.
                // Both are cleared after use, so a later reconnect does not start playback again.
                // As in the list refresh, autoplay happens only when the service is stopped, or
                // paused on a different playlist.
                boolean sameAsPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameAsPlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, then this activity's own cache file is
            // merged into it and deleted. The order matters: the merge target must be chosen
            // before merging.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;

            // A lost cache connection also drops any pending cache callback, so it never runs
            // against a dead service.
            pendingCallback = null;
        }
    };

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private Playlist playlist;
    private CacheSession pendingCallback;
    private CacheSyncTask cacheSyncTask;
    private boolean autoPlayOnStart;
    private boolean playlistIsExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean configChanging;

    private MenuItem refreshMenuItem;

    //UI elements
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private String statusText;

    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private int toolbarColor;
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    private final Handler handler = new Handler();

    private boolean timeVisible = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Track progress
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // Check if we should continue updating
                    if (audioService.isPlaying()) {
                        // The updater posts itself again every 1000 ms only while the service
                        // reports that it is playing. Pausing or stopping therefore ends the loop
                        // without an explicit cancel.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Radio
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    // Check if we should continue updating
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // The following variables are all related to
    // showing the track info dialog
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    AudioItem gettingTrack;

    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;

// Methods
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int viewID = view.getId();

        if (viewID == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());

                int selectedIndex = 0;
                if (playlist != null) selectedIndex = playlist.getCurrentIndex();
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", selectedIndex);
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewID == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewID == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewID == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                String text = getString(R.string.error_no_playlist);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        } else if (viewID == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                String text = getString(R.string.error_no_playlist);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        } else if (viewID == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getPlaybackMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewID == R.id.indicator_repeat) {
            // The repeat button starts from the playlist's current mode, so each tap selects the next.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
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
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int childAdapterPosition) {
        if (childAdapterPosition < 0) return;

        playTrack(childAdapterPosition);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int childAdapterPosition) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(childAdapterPosition)) return;

        AudioItem item = playlist.getItem(childAdapterPosition);

        if (item != null) {
            String title = item.title;
            menu.setHeaderTitle(title);
            menu.add(CONTEXT_MENU_TRACK_INFO, childAdapterPosition, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Set to ringtone
        // Only offered on devices that have a phone
        if (ringtoneEnabled && isCellularPhone()) {
            menu.add(CONTEXT_MENU_RINGTONE, childAdapterPosition, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, childAdapterPosition, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, childAdapterPosition, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        // Share
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, childAdapterPosition, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        // Items without a track index (id -1) go straight to the superclass.
        if (index == -1) return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        boolean isStream = item.type.isLiveStream();

                        gettingTrack = item;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }

                return true;
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // The number passed here (1, 2 or 3) is the ringtone kind.
                        // setAsMediaWithPermission maps it to TYPE_RINGTONE, TYPE_NOTIFICATION or
                        // TYPE_ALARM. The same number is also used as the permission request code.
                        setAsMediaWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setAsMediaWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setAsMediaWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_SHARE: {
                if (shareEnabled) {
                    String text;
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            text = getNowPlayingText(item);

                            // A blank now-playing text falls back to "listening to" plus the app's
                            // default title.
                            if (text.length() == 0) {
                                String defaultTitle = ThemeColors.getColorName(this, accentColor);
                                text = getString(R.string.listening_to, defaultTitle);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            text = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        text = getString(R.string.error_no_playlist);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    return true;
                }
                break;
            }

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_BELOW:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case CONTEXT_MENU_PAUSE: {
                if (audioService != null) {
                    // Pause, stop and reset affect the service only when it holds this playlist
                    // and the index can be played.
                    if ((playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case CONTEXT_MENU_STOP: {
                if (audioService != null) {
                    if ((playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                             playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case CONTEXT_MENU_RESET_PLAYBACK: {
                if (audioService != null) {
                    boolean needRefresh = false;
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                            }

                            needRefresh = true;
                        } else {
                            // For a playlist the service is not playing, only the saved progress
                            // is reset, and only if the cache service is bound.
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                                needRefresh = true;
                            }
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                // When the cache service is bound, it is called directly.
                                // Otherwise an intent starts it with the download request.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item.uri);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.pridetia.britishradio.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                return true;
                            }
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                // The play intent is wrapped in a PendingIntent so the cache
                                // service can start playback once the download finishes. It
                                // carries the playlist id, the manager prefix and a load intent,
                                // so the playlist can be rebuilt if needed.
                                int requestCode = RequestCodes.next();
                                PendingIntent autoplayIntent;

                                Playlist parent = playlist;
                                String title = item.title;

                                Intent intent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
                                        null, this, AudioService.class);
                                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
                                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

                                if (parent != null) {
                                    intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID",
                                            parent.id);
                                }
                                intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio93471_PlaylistManager.getPrefix());
                                // An empty title is left out of the intent rather than sent as "".
                                if ((title != null) && !title.isEmpty()) {
                                    intent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                                }

                                Intent loadIntent = Radio93471_PlaylistManager
                                        .createLoadIntent(this, PLAYLIST_FILENAME);
                                intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(
                                                this, RequestCodes.next(), loadIntent, 0));

                                autoplayIntent = PendingIntent.getService(
                                        this, requestCode, intent, 0);

                                if (autoplayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(item.uri,
                                                false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.pridetia.britishradio.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra(
                                                "com.pridetia.britishradio.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra(
                                                "com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(downloadIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                } else {
                                    String message = getString(
                                            R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                }

                break;
            }

            case CONTEXT_MENU_DELETE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.pridetia.britishradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the one used when opening the write-settings screen. The pending
        // action continues only if permission is now granted and both pending values are still
        // set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
                    setAsMediaWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93471_activity_title);

        // Inflate the player controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();

            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        //use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) accentColor = ThemeColors.getAccentColor(this);

        boolean gettingTrackInfo = false;

        // Restore player state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_TAG);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML_TAG);

            gettingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO_TAG);
            gettingTrackInfo = (gettingTrack != null);

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_TAG);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_TAG);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_TAG);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_TAG);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_TAG);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_TAG);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_TAG, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_TAG);
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_TAG);

            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_TAG);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_TAG);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay happens only on a fresh launch. It does not happen on recreation from saved
        // state, or when the activity was opened from the playback notification.
        autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);

        // While the playlist manager is loading or expanding, no new load is started. The result
        // arrives later through PlaylistManagerReceiver.
        if (!Radio93471_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Radio93471_track_types, R.array.Radio93471_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved playlist up to 24 * 60 * 60 * 1000 = 86,400,000
                // ms (one day) old. If a track-info dialog is being restored, 0 is passed instead.
                boolean forceReload = !showingTrackInfo && !gettingTrackInfo;
                loadPlaylist(forceReload ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);

                expander.path = PLAYLIST_PATH;

                expander = expander.withResources(
                        this,
                        R.array.Radio93471_track_files,
                        R.array.Radio93471_track_titles,
                        R.array.Radio93471_track_descriptions,
                        R.array.Radio93471_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();
                updatePlaylistView();
            }
        } else {
            // Flags are recomputed only on a fresh start. On recreation, the values restored from
            // the bundle are kept.
            if (savedInstanceState == null) {
                playlistIsExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio93471_track_types, R.array.Radio93471_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // An expansion already in progress shows the spinner again, so the spinner survives
            // rotation.
            if (Radio93471_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // The refresh item stays only for expandable playlists. A spinner requested before the
        // menu existed is started here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.shuffle_mode_off:{
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                isHandled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                isHandled = false;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share: {
                String shareText = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        // The shared text is the title (unless it is the "no track" text),
                        // followed by the current item's URI.
                        if (shareText.length() > 0) shareText += ' ';
                        shareText = shareText + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = getNowPlayingText(currentItem);
                }

                // If nothing else supplied text, the share falls back to the app's default title.
                if (shareText.length() == 0) {
                    String defaultTitle = ThemeColors.getColorName(this, accentColor);
                    shareText = getString(R.string.listening_to, defaultTitle);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                break;
            }
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                isHandled = false;
                break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        // The configChanging flag is set in onRetainCustomNonConfigurationInstance and cleared on
        // every pause.
        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93471_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // On restart, an expanded-but-unsaved playlist is expanded again. A saved one is
                // reloaded if it is at most one day (86,400,000 ms) old.
                loadPlaylist(24 * 60 * 60 * 1000L);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save player state
        if (gettingTrack != null) {
            // The track whose info is being fetched is saved, so onCreate can tell that a fetch
            // was in progress and skip the forced playlist reload.
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_TAG, gettingTrack);
        }
        savedInstanceState.putString(LAST_BAD_7HTML_TAG, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_TAG, showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing and its view exists.
        // Otherwise the earlier value stays.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_TAG, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_TAG, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_TAG, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_TAG, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_TAG, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_TAG, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_TAG, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_TAG, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_TAG, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_TAG, playlistIsExpandable);

        savedInstanceState.putString(STATUS_TEXT_TAG, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding is guarded by both flags, so repeated starts before onServiceConnected do not
        // bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pridetia.britishradio.Radio93471.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93471.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93471.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The UI is refreshed at once from any already-bound service. The broadcasts registered
        // above only report later changes.
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint () {

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Title
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title)));
                    }

                    // Artist
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                            (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistDividerView != null) {
                            artistDividerView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistDividerView != null) {
                            artistDividerView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumDividerView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumDividerView != null) {
                            albumDividerView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumDividerView != null) {
                            albumDividerView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearDividerView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearDividerView != null) {
                            yearDividerView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearDividerView != null) {
                            yearDividerView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast info
                    View shoutcastHeadingView =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDividerView != null) {
                            shoutcastDividerView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastDividerView != null) {
                            shoutcastDividerView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeadingView =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDividerView != null) {
                            descriptionDividerView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The scroll is posted so that it runs after layout.
                                        // Scrolling before the description text is measured would
                                        // have no effect.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionDividerView != null) {
                            descriptionDividerView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                if (gettingTrack != null) {
                    AudioItem.TrackType source = gettingTrack.type;
                    final AudioItem requestTrack = gettingTrack;

                    // Stream metadata is fetched only if this URL is not the one that last
                    // returned nothing. A repeat of that URL shows an empty info dialog without a
                    // network request.
                    if (source.isLiveStream()) {
                        // Verify URL
                        if (isNewHtml(requestTrack.uri)) {
                            gettingTrack = requestTrack;
                            StreamMetadataTask.Listener callback =
                                    new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastInfo data, String badHtml) {
                                    AudioItem track = requestTrack;
                                    lastBadHtml = null;
                                    // Both null data and the shared empty instance count as "no
                                    // metadata". The URL is remembered so the next request for it
                                    // is skipped.
                                    if ((data != null) && (data != ShoutcastInfo.empty())) {
                                        showTrackInfo(track, data, null);
                                    } else {
                                        lastBadHtml = track.uri;
                                        showTrackInfo(track, ShoutcastInfo.empty(), null);
                                    }
                                }
                            };
                            trackInfoTask = new StreamMetadataTask(callback);
                            trackInfoTask.execute(requestTrack.uri);
                        } else {
                            // URL already known to give no metadata
                            showTrackInfo(requestTrack, ShoutcastInfo.empty(), null);
                        }
                    } else {
                        // Local file, either on asset or on disk
                        gettingTrack = requestTrack;
                        TrackInfoTask.Listener callback =
                                new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(AudioItem tags) {
                                // Files have no status page: the item's own title and description are shown,
                                // with the tags' artist, album and year.
                                showTrackInfo(requestTrack, ShoutcastInfo.empty(), tags);
                            }
                        };
                        // An asset path is prefixed with the playlist's audio folder when one is
                        // set. With "tracks" as the folder, "a.mp3" opens as "tracks/a.mp3".
                        if (requestTrack.isAsset()) {
                            trackInfoTask = new AssetInfoTask(callback);
                            try {
                                AssetFileDescriptor afd = null;
                                String assetPath = requestTrack.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if ((audioFolder != null) && !"".equals(audioFolder)) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }
                                afd = getAssets().openFd(assetPath);
                                trackInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(requestTrack, ShoutcastInfo.empty(), null);
                                        }
                                    });
                                }
                            }
                        } else {
                            trackInfoTask = new StreamInfoTask(callback);
                            trackInfoTask.execute(requestTrack.uri);
                        }
                    }
                } else {
                    // No track info to show
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showingTrackInfo = false;
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                Dialog dialog;
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                .setIcon(R.drawable.ic_note_dark)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();

                return dialog;
            }

            case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task and removes the progress dialog, so
                        // the next request creates it fresh. This happens only if a task exists.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            gettingTrack = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop only when the manager is not already saving or expanding,
        // to avoid overlapping writes to the same file.
        if (playlistIsExpandable && !Radio93471_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags so that onStart binds again. If a bind is still pending
        // (binding but not bound), no unbind happens here.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(this.cacheConnection);
        this.cacheBound = false;
        // Receivers are unregistered on stop and set to null. onStart registers a fresh set only
        // when the field is null, so registration never doubles.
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
        // The updates restart through refreshPlaybackUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // The cached views are dropped so they are looked up again after restart.
        // refreshPlaybackUi sets the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaybackMode() {
        // The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
        Playlist.ShuffleMode defaultMode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            defaultMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (defaultMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return defaultMode;
    }

    private void savePlaybackState() {
        if (layoutManager == null) return;

        int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        // When no row is fully visible, 0 is saved, so the restored list opens at the top.
        if (firstItem == RecyclerView.NO_POSITION) firstItem = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) return;

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;

        editor.putInt(LIST_INDEX_TAG, firstItem);
        if (playlist != null) {
            editor.putString("playerState",
                    playlist.playbackState.name());
            editor.putInt("currentTrack",
                    playlist.getCurrentIndex());
        }

        editor.commit();
    }

    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // A pending update is removed first, so only one chain of updates runs.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private boolean isCellularPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A device with no telephony service is treated as a phone. Only PHONE_TYPE_NONE rules it
        // out.
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startSetRingtone(int item, int ringtoneType) {
        // Setting a ringtone requires mounted external storage. Streams cannot be used as
        // ringtones, and a device without phone hardware cannot set a ringtone.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String typeString = getRingtoneTypeName(ringtoneType);
            String text = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(item)) audioItem = playlist.getItem(item);

            if (audioItem != null) {
                if (!audioItem.type.isLiveStream()) {
                    if (!isCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        String text = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        Intent sendIntent = new Intent(this, SetRingtoneService.class);

                        sendIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        sendIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        sendIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(sendIntent);
                    }
                } else {
                    String typeString = getRingtoneTypeName(ringtoneType);
                    String text = getString(R.string.unable_to_set_live_stream, typeString);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            } else {
                String text = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.error_no_playlist);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types are accepted. Any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
      // Save mode in current playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

      // Save mode in player, if any
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

      // Save mode in app preferences
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty toast text saves the mode silently, which the options menu relies on.
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
      // Save mode in player, if any
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

      // Save mode in current playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

      // Save mode in app preferences
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    private void showToast(String text) {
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

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void applyThemeColors(int bgColor) {
        // A value of -1 means the text color is taken from the toolbar theme. Any other value is
        // used as the text color directly.
        if (bgColor == -1) {
            // Use theme colors to set the text color
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, resId));
        } else textColor = bgColor;

        tintColor = textColor;

        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0)
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, resId), textColor);

        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        final TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) title.setTextColor(textColor);

        final TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) time.setTextColor(textColor);

        final ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A bgColor of -1 leaves the control tray background unchanged.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout tray = (LinearLayout) findViewById(R.id.music_controls);
            if (tray != null) tray.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93471_activity_title);
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both pending values are reset after any permission result, including a denial.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    private boolean canWriteSettings() {
        // Writing system settings needs a runtime grant only from API 23. Older versions always
        // allow it.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void setAsMediaWithPermission(int ringtoneType, int id) {
        permissionRequestCode = ringtoneType;
        pendingItemIndex = id;
        // The pending type and index are stored first. The permission callback and the rationale
        // dialog read them after this method returns.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio93471.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1: startSetRingtone(id, RingtoneManager.TYPE_RINGTONE); break;
                case 2: startSetRingtone(id, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: startSetRingtone(id, RingtoneManager.TYPE_ALARM); break;
            }
            // When permission is already held, the action runs at once and the pending state is
            // cleared.
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int ringtoneType, int id) {
        permissionRequestCode = ringtoneType;
        pendingItemIndex = id;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this package's own
                                // write-settings permission. The result comes back in
                                // onActivityResult with code 50.
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });

    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void playTrack(int selectedIndex) {
        // The current index is set before the service is given the playlist, so the service starts
        // from the chosen track.
        if (playlist != null) playlist.setCurrentIndex(selectedIndex);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) item = ((AudioListAdapter)adapter).getItem(selectedIndex);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", selectedIndex);
                startService(intent);

                // Clearing the cached title view lets refreshPlaybackUi set the new track title.
                trackTitleView = null;
                // If the service is not bound yet, binding with the play intent connects it.
                // onServiceConnected then refreshes the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause is shown instead of play only when the service is playing this playlist.
        boolean usePlayPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (usePlayPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (usePlayPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93471.PlaylistManager.action.LOAD", null,
                this, Radio93471_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93471.PlaylistManager.action.SAVE", null,
                this, Radio93471_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed to the manager in static state before the save intent starts. The
        // service reads it from there rather than from the intent.
        Radio93471_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93471.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93471_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_PATH;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The empty built playlist goes to the manager first. The manager then expands it from the
        // resource arrays and saves it to the playlist file.
        Radio93471_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93471_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93471_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93471_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93471_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(
                            this, this, this, playlist, R.layout.audio_list_row_radio93471));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
                audioListAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        int listIndex = 0;
        if (preferences != null) {
            listIndex = preferences.getInt(LIST_INDEX_TAG, 0);

            // The list is scrolled back to the first fully visible row saved by savePlaybackState.
            // The default is the top.
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameAsPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Autoplay happens only when the service is active, or when it is paused on a
                // different playlist. A pause on this playlist is left as it is.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean sameAsPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaylist)) {
                    playTrack(0);
                }
            } else return;

            autoPlayOnStart = false;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Autoplay is decided before the playlist field is replaced, so the comparison
                // uses the old playlist. It is true when the service holds no playlist or already
                // holds this one.
                boolean autoplay =
                        ((audioService != null) &&
                         ((audioService.getPlaylist() == null) ||
                          audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist newPlaylist = Radio93471_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    int newPosition = -1;
                    Playlist servicePlaylist = null;
                    if (audioService != null) servicePlaylist = audioService.getPlaylist();
                    if ((audioService != null) && (playlist != null)) {
                        boolean samePlaylist = true;
                        if (servicePlaylist != null) {
                            // The service playlist is compared with the freshly loaded one. If
                            // they are the same playlist but not the same object, the current
                            // position is carried over to the new instance.
                            Playlist.prepare();
                            if (!servicePlaylist.matches(playlist)) {
                                samePlaylist = servicePlaylist.isSameAs(playlist);
                                if (samePlaylist) {
                                    newPosition = servicePlaylist.getCurrentIndex();
                                    // The service's current index is kept only if it still points
                                    // at the item the service is playing. Otherwise the playing
                                    // item is looked up in the new list, first as an item and then
                                    // by its URI.
                                    if ((newPosition == -1) ||
                                            !AudioItem.areSame(servicePlaylist.getItem(newPosition),
                                                    audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        newPosition = -1;
                                        if (currentItem != null) {
                                            newPosition = playlist.indexOf(currentItem);
                                            if (newPosition == -1) {
                                                newPosition = playlist.indexOfUri(currentItem.uri);
                                            }
                                        }
                                    }

                                    // An index of -1, or one past the end of the new list, leaves
                                    // the new playlist's current index untouched.
                                    if (playlist.isValidIndex(newPosition)) {
                                        playlist.setCurrentIndex(newPosition);
                                    }
                                }
                            }

                            // The playback state is copied only when the service is playing this
                            // same playlist. A different playlist keeps its own state.
                            if (samePlaylist) {
                                playlist.playbackState = audioService.getPlaybackState();
                            }
                        }

                        if (samePlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }

                    updatePlaylistView();
                    // The merged playlist is written back right after loading, so the saved file
                    // holds the restored position and modes.
                    savePlaylist();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93471.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // This mirrors the LOADED branch, with two differences: the expanded playlist is
                // not saved here, and the refresh spinner is always hidden, even when no playlist
                // came back.
                boolean autoplay =
                    ((audioService != null) && ((audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist newPlaylist = Radio93471_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    int newPosition = -1;
                    Playlist servicePlaylist = null;
                    if (audioService != null) servicePlaylist = audioService.getPlaylist();
                    if ((audioService != null) && (playlist != null)) {
                        boolean samePlaylist = true;
                        if (servicePlaylist != null) {
                            Playlist.prepare();
                            if (!servicePlaylist.matches(playlist)) {
                                samePlaylist = servicePlaylist.isSameAs(playlist);
                                if (samePlaylist) {
                                    newPosition = servicePlaylist.getCurrentIndex();
                                    if ((newPosition == -1) ||
                                            !AudioItem.areSame(servicePlaylist.getItem(newPosition),
                                                    audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        newPosition = -1;
                                        if (currentItem != null) {
                                            newPosition = playlist.indexOf(currentItem);
                                            if (newPosition == -1) {
                                                newPosition = playlist.indexOfUri(currentItem.uri);
                                            }
                                        }
                                    }

                                    if (playlist.isValidIndex(newPosition)) {
                                        playlist.setCurrentIndex(newPosition);
                                    }
                                }
                            }

                            if (samePlaylist) {
                                playlist.playbackState = audioService.getPlaybackState();
                            }
                        }

                        if (samePlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }

                    updatePlaylistView();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.pridetia.britishradio.Radio93471.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.pridetia.britishradio.Radio93471.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name that the PlaylistStatus enum does not
                    // define. Only ERROR_EXPANDING changes the UI, by stopping the refresh
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            // Broadcasts from the shared audio service are ignored unless that service is playing
            // this activity's playlist. This stops another screen's playback from driving these
            // controls.
            if (!isPlayingPlaylist()) return;

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(broadcastAction)) {
                String stateString = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or does not match a PlaybackState
                // name.
                AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(stateString);

                switch (playbackState) {
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);

                        setTimeText("0:00");

                        updatePlayButtons(false);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // When playback stops, any title other than the "no track" text is
                        // cleared, so a stale track name does not stay on screen.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                {
                    // Every state change redraws the whole list, so the row icons follow the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
              // Update seekbar
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
                String nowPlayingText =
                        intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");

                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Once stopped, a non-empty now-playing update is blanked if a real title is
                    // already shown. This keeps a late metadata broadcast from bringing back the
                    // old track name.
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(broadcastAction)) {
            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(broadcastAction)) {
                String errorMessage =
                        intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();

            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {
            } else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(broadcastAction)) {
            }
        }
    }

    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        // A missing item yields "listening to" with an empty text. An item without a title uses
        // its URI.
        if (audioItem == null) return getString(R.string.listening_to, nowPlayingText);

        String title = audioItem.title;
        if ((title == null) || (title.length() <= 0)) {
            String path = audioItem.uri;
            if ((path != null) && (path.length() > 0)) {
                nowPlayingText = audioItem.uri;
            }
            return getString(R.string.listening_to, nowPlayingText);
        }

        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;

        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));

        nowPlayingText = title;
        // Details follow the title in parentheses, in the order album, artist, year. For example,
        // "Song", "LP" and "2001" with no artist give "Song (LP, 2001)", followed by the URI when
        // there is one.
        if (hasAlbum || hasArtist || hasYear) {
            nowPlayingText += " (";
            if (hasAlbum) {
                nowPlayingText += album;
                if (hasArtist) nowPlayingText += ", " + artist;
                if (hasYear) nowPlayingText += ", " + year;
            } else if (hasArtist) {
                nowPlayingText += artist;
                if (hasYear) nowPlayingText += ", " + year;
            } else if (hasYear) {
                nowPlayingText += year;
            }

            nowPlayingText += ")";
        }

        if (audioItem.isRemote()) {
            if (nowPlayingText.length() > 0) nowPlayingText += ' ';
            nowPlayingText += audioItem.uri;
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    void showRefreshProgress() {
        // If the refresh menu item does not exist yet, the request is remembered.
        // onCreateOptionsMenu then starts the spinner when the menu is built.
        startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isNewHtml(String html) {
        // Null is never "new". Any other URL is new unless it equals the last URL that returned no
        // metadata.
        return (html != null) && !html.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata, final AudioItem tags) {
        // The task and pending track are cleared at once, but the dialog work is posted to the
        // handler. The callbacks may run off the UI thread, and showDialog must run on the main
        // thread.
        trackInfoTask = null;
        gettingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    String newline = System.getProperty("line.separator");
                    // The stream title is added after a blank line below the item title. Artist,
                    // album and year come from a file's tags, else are blank.
                    if ((metadata == null) || (metadata == ShoutcastInfo.empty())) {
                        // No stream metadata to display
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String title = metadata.getSongTitle();
                        trackInfoTitle = audioItem.title;
                        if (title.length() > 0) trackInfoTitle += newline + newline + title;

                        StringBuilder sb = new StringBuilder();
                        // A nonzero streamStatus is shown as online. The listener counts and
                        // bitrate fill the formatted string resources in order.
                        sb.append(getString(metadata.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }

                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Background pass that brings the cache service's per-item state in line with the playlist and
     * the player. It returns TRUE if any item changed, so the list is redrawn. The activity field
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio93471 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean keepData = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean sameAsPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    // When the service is playing another playlist, an empty item is used for
                    // matching, so no row here is marked as playing.
                    if (sameAsPlaylist) currentItem = activity.audioService.getCurrentItem();
                    else currentItem = AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String key = item.uri;
                        boolean match = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);

                            // A flagged item keeps its flag only if files are kept and its cached
                            // file still exists on disk. Otherwise the flag is cleared.
                            if (cacheItem.cached) {
                                // Clear the flag if the cached file is no longer kept or present
                                boolean keep = keepData &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.filePath != null) &&
                                        (cacheItem.filePath.length() > 0) &&
                                        (new File(activity.audioCacheService
                                                  .getFilePath(key))
                                                .exists());
                                if (!keep) {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // If it is downloaded and the file still exists, flag the item
                                boolean keep = keepData &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.filePath != null) &&
                                        (cacheItem.filePath.length() > 0) &&
                                        (new File(activity.audioCacheService
                                                  .getFilePath(key))
                                                .exists());
                                if (keep) {
                                     activity.audioCacheService.setItemFlag(key, true);
                                } else {
                                    // Otherwise set the item to use the "none" state so that the
                                    // current cache items stop displaying the "downloaded" icon
                                    activity.audioCacheService.setItemStatus(
                                            key, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only when auto-download is on, and
                            // never for streams.
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) {
                                if (!sameAsPlaylist || !match) {
                                    activity.audioCacheService.setItemStatus(
                                            key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item gets STREAMING, PLAYING or PAUSED from the live
                        // service. An idle service leaves it unchanged and does not count as a
                        // change.
                        if (sameAsPlaylist && match) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(
                                            key, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            key, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(
                                        key, CacheItem.CacheState.PAUSED);
                            } else continue;

                            changed = true;
                        }
                    }
                } else {
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String key = item.uri;
                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);

                            if (cacheItem.cached) {
                                // Clear the flag if the cached file is no longer kept or present
                                boolean keep = keepData &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.filePath != null) &&
                                        (cacheItem.filePath.length() > 0) &&
                                        (new File(activity.audioCacheService
                                                  .getFilePath(key))
                                                .exists());
                                if (!keep) {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    changed = true;
                                }

                                continue;
                            }

                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

                            // If it is downloaded and the file still exists, flag the item
                            boolean keep = keepData &&
                                    (activity.audioCacheService != null) &&
                                    (cacheItem.filePath != null) &&
                                    (cacheItem.filePath.length() > 0) &&
                                    (new File(activity.audioCacheService
                                              .getFilePath(key))
                                            .exists());
                            if (keep) {
                                activity.audioCacheService.setItemFlag(key, true);
                            } else {
                                // Otherwise set the item to use the "none" state so that the
                                // current cache items stop displaying the "downloaded" icon
                                activity.audioCacheService.setItemStatus(
                                        key, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A cancelled task does not touch the list, even if it changed cache state before
            // cancellation.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
