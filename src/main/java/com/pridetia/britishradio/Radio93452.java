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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Radio93452 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean debugEnabled = true;

    /**
     * Starts at -1 so that onCreate fills it once from ThemeColors.getAccentColor. Both share
     * paths pass this value to ThemeColors.getColorName to build a fallback listening_to text when
     * there is no track text to share.
     */
    int defaultStationId = -1;

    /**
     * applyThemeColors replaces this with either the toolbar theme's primary color or the color
     * passed in by onToolbarSwatchReady. It then tints the play, pause and stop icons and colors
     * the title and time texts.
     */
    private int textColor = -536870913;
    /**
     * Derived in applyThemeColors: it starts as a copy of textColor and is replaced by the toolbar
     * theme's accent color when that theme attribute resolves.
     */
    private int accentColor = -536870913;
    /**
     * Assigned only by onToolbarSwatchReady, and only when the swatch color is not -1. The same
     * call paints it onto the music controls background.
     */
    private int toolbarColor;

    /**
     * Registers the three receivers in onStart and unregisters them in onStop.
     * LocalBroadcastManager delivers only within the app's own process, so these broadcasts come
     * from the app's own services.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Filled from the binder in onServiceConnected. onStop unbinds but keeps this reference, and
     * only onDestroy clears it, so a null check here does not prove the service is currently
     * bound.
     */
    private AudioService audioService;
    /**
     * Cleared by onStop after unbinding and by onServiceDisconnected. playTrackAt reads it to
     * decide whether it needs to bind again.
     */
    private boolean serviceBound = false;
    /**
     * Non-null exactly while the receiver is registered: onStart creates and registers it only
     * when it is null, and onStop unregisters it and sets it back to null. The same holds for the
     * two receivers below.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when cacheServiceConnection connects. While it is null, the download and delete menu
     * actions send start intents to AudioCacheService instead of calling it, and CacheSyncTask
     * skips its work.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound = false;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Together with the next field, this carries one ringtone request across the permission
     * dialogs and the system settings screen. This field holds the AUDIO_SET_* request code (1, 2
     * or 3), and the next one holds the playlist row. Either field at -1 means nothing is pending,
     * and each way out of the flow resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These three flags control both whether the context menu offers each sound entry and whether
     * onContextItemSelected acts on it. The ringtone entry additionally requires the device to
     * have telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * shareEnabled controls the per-row share entry in the context menu. shareMenuEnabled decides
     * whether onCreateOptionsMenu keeps the toolbar share item or removes it.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * onStop cancels and clears this. CacheSyncTask's loops test isCancelled before each row, so a
     * cancelled sync stops between rows.
     */
    private CacheSyncTask cacheTask;

    private CacheSession cacheSession;

    /**
     * The inflated body of the track info dialog. It is kept so that onPrepareDialog can fill its
     * views and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold the text of the track info dialog and survive recreation through the
     * saved-state bundle, so a rebuilt dialog shows the same content at the same scroll offset. A
     * null or empty value hides that section's heading, divider line and text view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. Non-null means the progress dialog is open or should
     * be reopened. It is saved as a Parcelable for that reason, and each fetch outcome clears it.
     */
    AudioItem trackInfoItem;
    /**
     * The fetch currently running. Cancelling the progress dialog cancels it, and so does
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream address equal to this value skips the network probe, and the info dialog opens
     * at once without stream data. It is volatile because the metadata listener writes it before
     * that listener posts back to the main thread.
     */
    volatile String lastFailedUrl;

    /**
     * True when the track resources describe a playlist that must be expanded asynchronously. In
     * that case onCreate loads the playlist through the manager, the refresh action is offered,
     * onStop saves the playlist, and onRestart may reload or re-expand it.
     */
    private boolean playlistExpandable;

    /**
     * Set in onCreate on a fresh launch that did not come from a notification. The first of
     * onServiceConnected and refreshPlaylistAdapter to see both a playlist and a service may play
     * track 0, and then clears this flag.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set. The refresh animation
     * expands and collapses this item's action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a refresh animation that was requested before the options menu existed.
     * onCreateOptionsMenu starts the animation once it finds the menu item, and the flag is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open. It is saved across recreation, and onPrepareDialog
     * fills the dialog's views only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. It can be replaced by the playlist the manager loaded, or by
     * the service's own copy when both refer to the same playlist.
     */
    private Playlist playlist;

    /**
     * The three buttons are looked up lazily and are found again wherever they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Found lazily by the code that writes to them. onStop sets seekBar and trackTitleView back to
     * null, so both are looked up again later.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Flipped on each blinker tick to alternate the time label between visible and invisible.
     */
    private boolean timeBlinkVisible = false;

    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string when deciding whether a stop should blank the title.
     */
    private String statusText;

    private Toast toast = null;

    /**
     * Reuses a single Toast, so a second mode change replaces the text of the toast already on
     * screen instead of queuing a new one. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Reconciles each playlist row's cache record with the files on disk and with the service's
     * live playback state, on a background thread. If anything changed, it redraws the list once
     * at the end. The activity field must be set before execute, because both callbacks
     * dereference it without checking.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio93452 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Each setItemFlag or setItemStatus call below sets this flag, so onPostExecute
            // redraws the list once instead of once per row.
            boolean changed = false;

            // Needs both a playlist and a cache service. With no audio service it takes the
            // simpler branch further down, which checks only whether files exist.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioCacheService cacheService;
                int count;
                int index;
                String source;
                if (activity.audioService != null) {
                    // Only a row of the service's own playlist can be the playing one. For any
                    // other playlist, currentItem becomes AudioItem.empty(), and isCurrentItem is
                    // used only in checks that also test isCurrentPlaylist.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    count = activity.playlist.size();

                    // isCancelled is tested before every row, so cancel(true) from onStop ends the
                    // loop between rows.
                    for(index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            source = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(source)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(source);
                                // A row marked cached loses that mark when its file is missing, or
                                // when caching is disabled. Example: cached is true and
                                // cacheEnabled is false, so onDisk stays false and the flag is
                                // cleared.
                                if (cacheItem.cached) {
                                    cacheService = activity.audioCacheService;
                                    boolean onDisk = false;
                                    if (cacheEnabled) {
                                        onDisk = isFileOnDisk(activity, cacheItem.filePath);
                                    }

                                    if (!onDisk) {
                                        cacheService.setItemFlag(source, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheService = activity.audioCacheService;
                                    boolean onDisk = false;
                                    if (cacheEnabled) {
                                        onDisk = isFileOnDisk(activity, cacheItem.filePath);
                                    }

                                    if (onDisk) {
                                        cacheService.setItemFlag(source, true);
                                    } else {
                                        cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // Auto-download starts queued rows, but only for downloadable
                                // items that are not live streams.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentItem) ) {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the service's current item is reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(source,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState newState;
                            // The service's current item becomes STREAMING or PLAYING while it
                            // plays, and PAUSED while it is paused. A stopped current item keeps
                            // its recorded state.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }

                                    cacheService.setItemStatus(source, newState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                    cacheService.setItemStatus(source, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only file presence is reconciled. No queued
                    // download starts and no playback state changes.
                    count = activity.playlist.size();

                    for(index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            source = item.uri;
                            if (activity.audioCacheService.hasItem(source)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(source);
                                boolean onDisk;
                                if (cacheItem.cached) {
                                    onDisk = false;
                                    if (cacheEnabled) {
                                        onDisk = isFileOnDisk(activity, cacheItem.filePath);
                                    }

                                    if (!onDisk) {
                                        activity.audioCacheService.setItemFlag(source, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheService = activity.audioCacheService;
                                    onDisk = false;
                                    if (cacheEnabled) {
                                        onDisk = isFileOnDisk(activity, cacheItem.filePath);
                                    }

                                    if (onDisk) {
                                        cacheService.setItemFlag(source, true);
                                    } else {
                                        cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed because this raw AsyncTask returns Object. onPostExecute unboxes it again.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is told to redraw everything only when some row's cache state changed.
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Resolves the stored file name through AudioCacheService.getFilePath and tests whether that
     * file exists. It returns false when the cache service is gone or the name is null or empty,
     * which makes callers drop the cached flag.
     */
    static boolean isFileOnDisk(Radio93452 activity, String file) {
        return activity.audioCacheService != null && file != null && file.length() > 0
                && new File(activity.audioCacheService.getFilePath(file)).exists();
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries the service through serviceRef. A disconnect later clears only
            // the bound flag and cacheSession; the audioCacheService reference is kept.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Radio93452_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the service reference before updatePlaybackUi runs, because that method draws
            // nothing while the reference is null.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service already paused on this playlist restarts the time blink, which onStop had
            // stopped.
            if(audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState =
                        audioService.getPlaybackState();
                if(playbackState == AudioService.PlaybackState.Paused) {
                    if(blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles the two playlists. A service with no playlist, or an empty one, receives
            // this screen's playlist with auto-play off. A service already holding the same
            // playlist keeps its own copy, which this screen and its adapter adopt, so they show
            // the service's current row and state. A service playing a different non-empty
            // playlist is left alone.
            if(playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();

                if(playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Radio93452.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if(Radio93452.this.playlist.isSameAs(playlist)) {
                    Radio93452.this.playlist = playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // An explicit track from the launching intent takes priority over the default
                // auto-play of track 0. Both are cleared so they fire once. As in the adapter
                // refresh, playback starts only if the service is preparing, or is paused on a
                // different playlist.
                boolean samePlaylist = Radio93452.this.playlist.isSameAs(audioService.getPlaylist());
                // Example: a stopped service gives true; a service paused on another playlist
                // gives true; a service paused on this playlist gives false, so resuming it stays
                // a manual action.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }

                    // Both requests are cleared even when playback was refused. The return skips
                    // the track-0 auto-play, so one launch starts at most one track.
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                    return;
                }

                if(autoPlayPending) {
                    if(canAutoPlay) {
                        playTrackAt(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps pointing at the old service object.
            serviceBound = false;
        }
    };

    /**
     * Prevents a second bindService while the first is still pending. onStart and playTrackAt set
     * it before binding, and onStop resets it together with serviceBound after unbinding.
     */
    private boolean serviceBindRequested;

    /**
     * Applies the service's local broadcasts to the controls. Every action is dropped unless the
     * service holds this screen's playlist, so playback belonging to another screen never touches
     * these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingThisPlaylist()) {
                return;
            }

            if("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for an unknown name and for a missing (null) extra, so every
                // STATE_CHANGED broadcast must carry a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                switch(state) {
                    // A track is about to start: show its title, switch to the pause button, end
                    // any blink with the time left visible, and reset the progress to 0:00.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if(blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // updatePlaybackUi restarts the one-second progress loop. Any blink left from
                    // an earlier pause ends with the time visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if(blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Shows the play button and blinks the elapsed time until the next state
                    // change.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    // onStop may have dropped the seek bar, so it is looked up again before its
                    // progress is reset.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if(blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Skipped when the title already reads no_track, so that message survives
                        // a stop while any real title is blanked.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every row is redrawn after any state change so the row indicators match the
                // service. recyclerView is dereferenced here without a check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar receives the raw position and the time label its formatted form.
                // Without a seek bar, only the label is updated.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int milliseconds = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(milliseconds));
                }
            }
            else if("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text;

                // Empty text becomes the no_track string. Otherwise, if the service is stopped and
                // a real title is on screen, the text is replaced with an empty string, so a
                // stopped player shows a blank title.
                text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if(audioService != null &&
                        audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // Only a message that is actually present replaces the title. An error broadcast
                // without one leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {

            }

        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the returned playlist;
     * NOT_LOADED falls back to expanding the playlist from resources; an expansion ERROR stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.pridetia.britishradio.Radio93452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one. True means the service holds nothing or holds this
                // screen's playlist, and only then does the new playlist go to the service.
                boolean savePlaylist = false;

                if(audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    savePlaylist = oldPlaylist == null || oldPlaylist.isSameAs(playlist);
                }

                // Repeat is reset to OFF. getShuffleMode runs before the playlist field is
                // replaced, so its fallback still reads the old playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result leaves the current playlist, adapter and service untouched.
                Playlist loadedPlaylist = Radio93452_PlaylistManager.getLoadedPlaylist();

                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service first receives the playlist with its current row
                    // carried over, then the adapter redraws, then a SAVE request is sent.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    savePlaylist();

                    // audioService is non-null whenever this is true, because the flag stays false
                    // when there is no service.
                    if(savePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if(audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if("com.pridetia.britishradio.Radio93452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved playlist to load, so the playlist is expanded from resources;
                // expandPlaylist also starts the refresh animation.
                expandPlaylist();
            }
            else if("com.pridetia.britishradio.Radio93452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean savePlaylist = false;

                if(audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    savePlaylist = oldPlaylist == null || oldPlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio93452_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if(savePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not a playlist came back, so the animation started by
                // expandPlaylist always stops.
                stopRefreshAnimation();
            }
            else if("com.pridetia.britishradio.Radio93452.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.pridetia.britishradio.Radio93452.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus constant name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    // Only an expansion error changes the screen, by ending the refresh animation.
                    // Save and load errors leave it as it is.
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the current track and playback state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist matches the current one, only the playback state is
                // copied. Otherwise, a service holding an unrelated playlist is left alone, and
                // one holding the same playlist has its current track looked up in the new
                // playlist.
                if(!servicePlaylist.matches(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only when the item at that index is the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first as the same item and then by URI. Example: the service is at
                    // index 4, but its current item now sits at row 2 of the new list, so the
                    // result is 2. An item missing from the new list gives -1, and the new
                    // playlist's index stays as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state onto the new playlist so its rows can show
                // it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all; in that case it simply
            // receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument. Back
     * or a touch outside the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new
                android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alertDialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();

        alertDialog.show();
    }

    /**
     * Second step of the ringtone flow, reached once system settings can be written. If
     * external-storage write permission is missing, it records the request, asks for the
     * permission (after a rationale dialog when Android advises one) and returns, leaving
     * onRequestPermissionsResult to finish. With the permission already held, it sets the sound at
     * once and clears the pending state. requestCode selects the RingtoneManager type;
     * ringtoneType carries the playlist row.
     */
    private void setSoundWithPermission(int requestCode, int ringtoneType) {
        // Stored first so that the rationale dialog's listener and onActivityResult can resume
        // this same request.
        permissionRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if(ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Passes the stored code rather than a new one, so
                                        // onRequestPermissionsResult dispatches on the same value.
                                        ActivityCompat.requestPermissions(Radio93452.this,
                                                new String[]{ android.Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the rationale drops the pending request.
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        };

                String message =
                        getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission
                                .WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // The answer arrives later in onRequestPermissionsResult, so the pending fields must
            // stay set here.
            return;
        }

        // 1, 2 and 3 are the AUDIO_SET_* codes. Any other code sets no sound, but the pending
        // state is still cleared below.
        switch(requestCode) {
            case 1:
                setRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Return from the system write-settings screen. The result code is not consulted;
     * canWriteSettings is asked directly. If writing is now allowed, the saved request resumes at
     * the storage-permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        if(requestCode == AUDIO_WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if(canWriteSettings()) {
                // Both fields must still be set, because cancelling a dialog clears them.
                if(permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    setSoundWithPermission(permissionRequestCode,
                            pendingRingtoneType);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a storage-permission request. A grant for codes 1 to 3 sets that sound for the row
     * in pendingRingtoneType; a denial sets nothing. Other codes go to the superclass. The pending
     * fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch(requestCode) {
            case AUDIO_SET_RINGTONE_PERMISSION_REQUEST_CODE: {
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case AUDIO_SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: {
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case AUDIO_SET_ALARM_SOUND_PERMISSION_REQUEST_CODE: {
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Serve both as requestPermissions codes and as the selectors switched on in
     * setSoundWithPermission. 50 is the activity-result code used for the write-settings screen.
     */
    private static final int AUDIO_SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int AUDIO_SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
    private static final int AUDIO_SET_ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
    private static final int AUDIO_WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * The row named by the launching intent's AutoPlayTrack extra on a fresh launch, -1 otherwise.
     * It is consumed once, by whichever of onServiceConnected and refreshPlaylistAdapter first has
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Before API 23 (M), Settings.System.canWrite does not exist and no runtime grant applies, so
     * the method returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * First step of the ringtone flow when system settings cannot be written. It stores the
     * request, and OK opens the system write-settings page for this package; onActivityResult
     * continues from there. The ringtoneType parameter carries the AUDIO_SET_* request code, and
     * trackRow carries the playlist row.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackRow) {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = trackRow;

        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.
                                        ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                startActivityForResult(intent,
                                        AUDIO_WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

        String message =
                getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, clickListener, cancelListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93452_activity_title);

        // The controls layout has to be inflated into the stub before the button lookups below,
        // because those views come from it. NO_ID leaves the inflated root with the id given in
        // its own layout.
        ViewStub musicControlsStub =
                (ViewStub)findViewById(R.id.music_controls);
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if(musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The activity is the click listener for all three buttons, and onClick dispatches on the
        // view id.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // audio_main must contain the recycler view, because it is used here without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(defaultStationId == -1) {
            defaultStationId = ThemeColors.getAccentColor(this);
        }

        // True when a dialog was open before recreation. It changes the max age passed to
        // loadPlaylist below.
        boolean showingDialog = false;

        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingDialog = showingTrackInfo;

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem =
                    (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) {
                showingDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts back the title text that was on screen before recreation.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if(intent != null) {
            // AutoPlayTrack is honored only on a fresh launch. A recreated activity gets -1, so a
            // rotation does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch auto-plays track 0 unless the fromNotification extra is true.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading or expanding, this activity starts its own load
        // or builds the playlist. Otherwise it waits for the manager's broadcasts and only
        // restores flags and the refresh animation.
        if(!Radio93452_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides, from the track types and track files resources, whether the
            // playlist must be built asynchronously.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio93452_track_types,
                    R.array.Radio93452_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;

                // Example: no dialog open makes bustTheCache true, so the max age is 86400000 ms
                // (24 hours); an open dialog passes 0. The reply arrives as a broadcast handled by
                // PlaylistManagerReceiver.
                boolean bustTheCache = !showingTrackInfo && !showingDialog;
                long maxAge = bustTheCache ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // A fixed playlist is built synchronously from the four resource arrays, with
                // repeat OFF and the saved shuffle mode, and is shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio93452/radio_playlist_461289_504518_93452";
                Playlist.PlaylistExpander expander = builder
                        .withResources(this,
                                R.array.Radio93452_track_files,
                                R.array.Radio93452_track_titles,
                                R.array.Radio93452_track_descriptions,
                                R.array.Radio93452_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();


                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start during a manager operation, the flags are computed here; a
            // recreated activity has already restored them from the bundle.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio93452_track_types, R.array.Radio93452_track_files);
            }

            // Resumes the refresh animation if the manager is still expanding.
            if(Radio93452_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Records the display rotation at creation time in lastRotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Redraws the controls from the service's current state. It does nothing unless a service
     * exists and holds this screen's playlist.
     */
    private void updatePlaybackUi() {
        if(audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if(audioService.hasCurrentTrack()) {
            // The title is re-read only when no title view is cached; playTrackAt and onStop drop
            // that cache to force a refresh.
            if(this.trackTitleView == null) {
                String trackTitle = this.audioService.getNowPlayingText();
                setTrackTitle(trackTitle);
            }

            int seekPos = this.audioService.getPosition();
            // A position of -1 means the service has none, and the label shows 0:00.
            String timeText = seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00";
            setTimeText(timeText);

            if(audioService.isPlaying()) {
                if(timeCurrentView != null) {
                    // Starts the once-a-second progress loop. progressRunnable reposts itself only
                    // while the service keeps playing; a pending one is removed first.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }

        // Pause is shown only while the service is playing this playlist; otherwise play is shown.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * An argument of -1 means: take the primary color of the toolbar theme attribute. Any other
     * value is used directly. When the theme attribute does not resolve, the previous textColor is
     * kept. The play, pause and stop icons are tinted with SRC_IN, and the title and time texts
     * are recolored.
     */
    private void applyThemeColors(int textColor) {
        if(textColor == -1) {
            int headerThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(headerThemeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, headerThemeId));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }

        // Falls back to the text color, and is replaced by the theme's accent color when the
        // toolbar theme resolves.
        this.accentColor = this.textColor;
        int headerThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(headerThemeId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, headerThemeId),
                    this.textColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.textColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(this.textColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One tick of the progress loop. It shows the service's position and reposts itself one second
     * later only while the service reports that it is playing, so a pause or a stop ends the loop
     * by itself.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if(seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        String seekText = TimeFormatter.format(seekPos);
                        setTimeText(seekText);
                    } else {
                        seekBar.setProgress(seekPos);
                        String seekText = "0:00";
                        setTimeText(seekText);
                    }

                    if(audioService.isPlaying()) {
                        // Reposts on the seek bar when there is one, and on the time label
                        // otherwise.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if(seekPos != -1) {
                        String seekText = TimeFormatter.format(seekPos);
                        setTimeText(seekText);
                    } else {
                        String seekText = "0:00";
                        setTimeText(seekText);
                    }

                    if(audioService.isPlaying()) {
                        // timeCurrentView is used here without a check. The loop starts only from
                        // updatePlaybackUi, which posts it on a non-null time view.
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time label between visible and invisible. Every place that stops the
     * blinker also sets the label VISIBLE, because it may stop in the invisible phase.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(timeCurrentView != null) {
                int newVisibility = timeBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(newVisibility);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Finds the time label lazily. Without that view, the text is simply dropped.
     */
    private void setTimeText(String timeText) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Plays the given row. It marks the row current, hands the playlist to the service with
     * auto-play off, and sends a play intent carrying the index. Nothing is sent when the adapter
     * has no item at that row or when audioService is null.
     */
    private void playTrackAt(int position) {
        if(playlist != null) {
            // Set before the checks below, so the row becomes current even when no playback
            // starts.
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // startService keeps the service started independently of the binding that onStop
                // drops.
                Intent play = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                play.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);

                startService(play);

                // Forces updatePlaybackUi to fetch the new track's title.
                trackTitleView = null;

                // audioService can outlive its binding because onStop keeps the reference, so the
                // activity binds again when it is not bound. The connection callback then redraws
                // the controls; when already bound, the controls are redrawn at once.
                boolean mustBind = !serviceBound;
                if(mustBind) {
                    serviceBindRequested = true;
                    bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Stores the text in statusText even when no title view exists, so it is saved and restored
     * with the instance state.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Receives the toolbar swatch. A color other than -1 paints the music controls background, and
     * textColor (where -1 means: resolve from the theme) recolors the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Saves what a recreated activity needs to reopen the progress dialog or the info dialog and
     * to resume the refresh animation. The scroll offset is written only while the info dialog is
     * open; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Reads the live scroll position so the reopened dialog returns to the same place in a
        // long description.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), the playlist's playback
     * state name and its current index in this activity's private preferences.
     * refreshPlaylistAdapter later scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                    }
                    if(playlist != null) {
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    // commit writes the preferences synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }

        int id = view.getId();
        // Play hands the service this playlist and asks it to play the playlist's current row, or
        // row 0 when there is no playlist. The buttons update later, when the state broadcast
        // arrives.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent play = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                play.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                play.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(play);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause) {
            // Pause and stop are sent as service intents and take visible effect only when the
            // resulting state broadcast comes back.
            if(audioService != null) {
                Intent pause = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pause);
            }
        }
        else if(id == R.id.stop) {
            if(audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stop);
            }
        }
        else if(id == R.id.prev) {
            // Previous and next go to the service only when it holds this playlist. Otherwise the
            // screen just moves its own current row and redraws the list.
            if(isPlayingThisPlaylist()) {
                Intent prev = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(prev);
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                Intent next = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(next);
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if(id == R.id.indicator_shuffle) {
            // Toggles from the saved mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
            // SEQUENTIAL. Each change is shown in a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat) {
            // The cycle starts from the playlist's current mode, so each tap selects the next one.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // Example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and ALL_TRACKS becomes
            // OFF, each with its own toast.
            switch(repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll row and the playback info every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainedForConfigChange = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When returning to an expandable playlist, the ad is refreshed and the manager's saved
        // status is read again. EXPANDED triggers a fresh expansion and SAVED a load with the
        // 24-hour max age; any other status leaves the list as it is.
        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio93452_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when the activity is neither bound nor already waiting for a bind. The START
        // action and player type 3 travel with the bind intent.
        if(!serviceBound) {
            if(!serviceBindRequested) {
                serviceBindRequested = true;

                Intent play = new Intent("com.pridetia.britishradio.audio.action.START", null, this,
                        AudioService.class);
                play.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Registered only when null. onStop unregisters and clears each receiver, so every
        // start/stop cycle registers exactly one of each.
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.Radio93452.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93452.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93452.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        // Draws the current state right away when the service reference survived from before
        // onStop.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop, unless the manager is already saving or
        // expanding it.
        if(playlistExpandable && !Radio93452_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops a running cache sync between rows.
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding keeps the audioService reference. serviceBindRequested is reset so the next
        // onStart binds again.
        if(serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The loop restarts through updatePlaybackUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if(timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        if(blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // The cached views are dropped and will be looked up again when next needed.
        trackTitleView = null;

        seekBar = null;

        // onRestart, onCreateOptionsMenu or the manager's broadcasts can start the animation
        // again.
        stopRefreshAnimation();
    }

    /**
     * Cancels any running info fetch, so its AsyncTask callback does not run for a finished
     * activity. This is also the only place where audioService is cleared.
     */
    @Override
    protected void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * One ParentChecker shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources()
                .getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    private int lastRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        int resId = R.string.Radio93452_activity_title;
        String title = getString(resId);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks Radio93452_PlaylistManager to expand the resource-defined playlist and then save it as
     * Radio93452_playlist.json. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.pridetia.britishradio.Radio93452.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93452_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio93452/radio_playlist_461289_504518_93452";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // A playlist built here with the path, modes and owner class is handed to the manager
        // before the request starts.
        Radio93452_PlaylistManager.setLoadedPlaylist(builder.build());

        expand.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93452_track_files); // Resource that defines files
        expand.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93452_track_titles); // Resource that defines titles
        expand.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93452_track_descriptions); // Resource that defines descriptions
        expand.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93452_track_types); // Resource that defines track types
        expand.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
                "Radio93452_playlist.json");
        // Makes the manager write the result to the named file once expansion is done.
        expand.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand);

        startRefreshAnimation();
    }


    /**
     * Requests the saved JSON playlist, no older than maxCacheAgeMillis. The reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxCacheAgeMillis) {
        Intent load = new Intent("com.pridetia.britishradio.Radio93452.PlaylistManager.action.LOAD", null, this,
                Radio93452_PlaylistManager.class);
        load.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93452_playlist.json");
        load.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
        startService(load);
    }

    /**
     * Creates the adapter the first time, and afterwards just swaps its playlist. It then restores
     * the saved scroll row and runs any pending auto-play. Auto-play needs both a playlist and a
     * service, so before the service connects this method returns early and onServiceConnected
     * makes the same check later.
     */
    private void refreshPlaylistAdapter() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio93452));
        }
        else {
            AudioListAdapter adapter =
                    (AudioListAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved in onPause by savePlaylistState.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if(playlist == null || audioService == null) {
            return;
        }

        boolean savePlaylist = false;

        // Here savePlaylist means the service already holds this playlist. Playback starts only
        // when the service is stopped, or paused on some other playlist.
        if(autoPlayTrack >= 0) {
            Playlist oldPlaylist = audioService.getPlaylist();
            savePlaylist = playlist.isSameAs(oldPlaylist);

            boolean playerIsPreparing = audioService.isStopped();

            boolean playerIsPaused = audioService.isPaused();
            if((playerIsPreparing || (playerIsPaused && !savePlaylist))) {
                playTrackAt(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else {
            // With nothing pending, the method returns here.
            if(!autoPlayPending) {
                return;
            }

            Playlist oldPlaylist = audioService.getPlaylist();

            savePlaylist = playlist.isSameAs(oldPlaylist);

            boolean playerIsPreparing = audioService.isStopped();

            boolean playerIsPaused = audioService.isPaused();
            if((playerIsPreparing || (playerIsPaused && !savePlaylist))) {
                playTrackAt(0);
            }
        }

        // Clears the track-0 request even when the row request above took priority, so a launch
        // auto-plays at most once.
        autoPlayPending = false;
    }

    /**
     * Hands this playlist to the manager and asks it to write Radio93452_playlist.json. A
     * PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.pridetia.britishradio.Radio93452.PlaylistManager.action.SAVE", null, this,
                Radio93452_PlaylistManager.class);
        save.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93452_playlist.json");

        Radio93452_PlaylistManager.setLoadedPlaylist(playlist);

        startService(save);
    }

    /**
     * Keys in the shared AudioActivity preferences file: REPEAT_MODE is written by setRepeatMode,
     * and PLAYLIST_MODE holds the shuffle mode that getShuffleMode reads.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
        // valueOf throws if the stored name is not a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if(shuffleMode == null) {
            if(playlist != null) {
                // Example: with nothing saved and a playlist in SHUFFLE, the result is SHUFFLE.
                // With nothing saved and neither a playlist nor a service, it is SEQUENTIAL.
                return playlist.shuffleMode;
            }
            else if(audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * A named preferences file shared under com.pridetia.britishradio.AudioActivity, unlike
     * getPreferences in savePlaylistState, which is private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences prefs =
                getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which can be separate
     * objects, then persists it. A null toast text, as the menu handlers pass, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        if(audioService != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if(audioServicePlaylist != null) {
                audioServicePlaylist.shuffleMode = shuffleMode;
            }
        }

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                String modeName = shuffleMode.name();
                editor.putString(PLAYLIST_MODE_KEY, modeName);
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the local playlist gets it directly. The
     * value is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                String modeName = repeatMode.name();
                editor.putString(KEY_REPEAT_MODE, modeName);
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when isPlaying is true and the
     * service holds this playlist. Example: while another screen's playlist plays, play stays
     * visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playMode = !(isPlaying && isPlayingThisPlaylist());

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playMode) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playMode) {

                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * True whenever the service holds this same playlist, whatever its playback state. False when
     * there is no service or no playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying =
                audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());

        return isPlaying;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
     * telephony. The ringtone menu entry and setRingtoneOrSound both depend on this.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone =
                telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * When the menu item exists, its action view expands and the flag is cleared. Before the menu
     * exists, the flag stays true so onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = true;

        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * IDs for the managed dialogs that showDialog and removeDialog use.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds each managed dialog once. onPrepareDialog fills in its content each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // Cancelling stops the running fetch and removes the dialog, so the next showDialog
            // builds a new one and starts a new fetch.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if(trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        };
                progressDialog.setOnCancelListener(cancelListener);

                dialog = progressDialog;
                break;
            // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach its
            // views. Both OK and cancel mark the dialog as closed.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info,
                                null);

                android.support.v7.app.AlertDialog.Builder builder = new
                        android.support.v7.app.AlertDialog.Builder(this);
                android.support.v7.app.AlertDialog alertDialog = builder
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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
                dialog = alertDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;

        }

        return dialog;
    }

    /**
     * For DIALOG_TRACK_INFO, fills the views from the trackInfo fields. For
     * DIALOG_GETTING_TRACK_INFO, starts the fetch for trackInfoItem; when the fetch ends, the
     * progress dialog is removed and the info dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                // The views are filled only while showingTrackInfo is set.
                if(showingTrackInfo) {
                    if(trackInfoView != null) {
                        TextView titleTextView =
                                (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            String titleText;
                            // A missing or empty title shows the track_has_no_title string.
                            if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                titleText = getString(R.string.track_has_no_title);
                            } else {
                                titleText = trackInfoTitle;
                            }
                            titleTextView.setText(titleText);
                        }

                        View labelTextView;
                        View lineTextView;
                        TextView artistTextView;
                        labelTextView =
                                trackInfoView.findViewById(R.id.artist_heading);
                        lineTextView =
                                trackInfoView.findViewById(R.id.artist_line);
                        artistTextView =
                                (TextView)trackInfoView.findViewById(R.id.artist_text);

                        // Each optional section (artist, album, year, stream info, description)
                        // shows its heading, divider line and text together, or hides all three,
                        // depending on whether its value is non-empty.
                        if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if(labelTextView != null) {
                                labelTextView.setVisibility(View.VISIBLE);
                            }

                            if(lineTextView != null) {
                                lineTextView.setVisibility(View.VISIBLE);
                            }

                            if(artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(labelTextView != null) {
                                labelTextView.setVisibility(View.GONE);
                            }

                            if(lineTextView != null) {
                                lineTextView.setVisibility(View.GONE);
                            }

                            if(artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        labelTextView =
                                trackInfoView.findViewById(R.id.album_heading);
                        lineTextView =
                                trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView =
                                (TextView)trackInfoView.findViewById(R.id.album_text);

                        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if(labelTextView != null) {
                                labelTextView.setVisibility(View.VISIBLE);
                            }

                            if(lineTextView != null) {
                                lineTextView.setVisibility(View.VISIBLE);
                            }

                            if(albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(labelTextView != null) {
                                labelTextView.setVisibility(View.GONE);
                            }

                            if(lineTextView != null) {
                                lineTextView.setVisibility(View.GONE);
                            }

                            if(albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        labelTextView =
                                trackInfoView.findViewById(R.id.year_heading);
                        lineTextView =
                                trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView =
                                (TextView)trackInfoView.findViewById(R.id.year_text);

                        if(trackInfoYear != null && trackInfoYear.length() > 0) {
                            if(labelTextView != null) {
                                labelTextView.setVisibility(View.VISIBLE);
                            }

                            if(lineTextView != null) {
                                lineTextView.setVisibility(View.VISIBLE);
                            }

                            if(yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(labelTextView != null) {
                                labelTextView.setVisibility(View.GONE);
                            }

                            if(lineTextView != null) {
                                lineTextView.setVisibility(View.GONE);
                            }

                            if(yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        labelTextView =
                                trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineTextView =
                                trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView =
                                (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if(labelTextView != null) {
                                labelTextView.setVisibility(View.VISIBLE);
                            }

                            if(lineTextView != null) {
                                lineTextView.setVisibility(View.VISIBLE);
                            }

                            if(shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(labelTextView != null) {
                                labelTextView.setVisibility(View.GONE);
                            }

                            if(lineTextView != null) {
                                lineTextView.setVisibility(View.GONE);
                            }

                            if(shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        labelTextView =
                                trackInfoView.findViewById(R.id.description_heading);
                        lineTextView =
                                trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView =
                                (TextView)trackInfoView.findViewById(R.id.description_text);
                        if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if(labelTextView != null) {
                                labelTextView.setVisibility(View.VISIBLE);
                            }

                            if(lineTextView != null) {
                                lineTextView.setVisibility(View.VISIBLE);
                            }

                            if(descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);

                                descriptionTextView.setVisibility(View.VISIBLE);

                                // The saved offset is applied in a post so that it runs after
                                // layout, when the description has its height and the scroll view
                                // has room to scroll.
                                final ScrollView scrollView =
                                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                            if(labelTextView != null) {
                                labelTextView.setVisibility(View.GONE);
                            }

                            if(lineTextView != null) {
                                lineTextView.setVisibility(View.GONE);
                            }

                            if(descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // When no item is pending, the progress dialog is just removed through the
                // handler.
                if(trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // A live stream is probed over the network unless its address equals
                    // lastFailedUrl. In that case the info dialog opens at once with empty stream
                    // data.
                    if(item.type.isLiveStream()) {
                        if(isDifferentFromLastFailed(item.uri)) {
                            trackInfoItem = item;

                            // Runs from StreamInfoTask.onPostExecute. It clears the task fields
                            // and posts the outcome. No answer, or an error message, is shown in
                            // the artist slot. MP3 content or icy headers lead on to a metadata
                            // fetch. Anything else is reported as an unsupported stream.
                            StreamInfoListener streamInfoCallback = new StreamInfoListener() {
                                @Override
                                public void streamWasFound(final StreamInfo streamInfo) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;

                                    if(handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Null means the server answered with a status other
                                                // than 200.
                                                if(streamInfo == null) {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    String errorMessage =
                                                            getString(R.string.audio_error_stream_not_found,
                                                                    item.uri);
                                                    trackInfoTitle = item.title;
                                                    trackInfoAlbum = "";
                                                    trackInfoArtist = errorMessage;
                                                    trackInfoYear = "";
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;

                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                    // Recording the address makes the next request for
                                                    // the same stream skip the probe.
                                                    lastFailedUrl = item.uri;
                                                }
                                                else if(streamInfo.errorMessage != null) {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    trackInfoTitle = item.title;
                                                    trackInfoAlbum = "";
                                                    trackInfoArtist = streamInfo.errorMessage;
                                                    trackInfoYear = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;

                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                    lastFailedUrl = item.uri;
                                                }
                                                else if(streamInfo.contentType ==
                                                        StreamInfo.ContentType.MP3 ||
                                                        streamInfo.icyHeaders != null) {
                                                    // Fetches metadata with StreamMetadataTask. Its
                                                    // listener stores badHtml in lastFailedUrl when one
                                                    // is given, then shows the info on the main thread.
                                                    StreamMetadataTask shoutcastMetadataTask =
                                                            new StreamMetadataTask(new StreamMetadataTask.Listener() {
                                                                @Override
                                                                public void onMetadataLoaded(final
                                                                                             ShoutcastInfo
                                                                                                     metadata, String badHtml) {
                                                                    if(badHtml != null) {
                                                                        lastFailedUrl = badHtml;
                                                                    }
                                                                    if(handler != null) {
                                                                        handler.post(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                                                                showTrackInfo(item, metadata);
                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                            });
                                                    // The field now points at the metadata task, so
                                                    // cancelling the progress dialog stops it.
                                                    trackInfoTask = shoutcastMetadataTask;
                                                    shoutcastMetadataTask.execute(item.uri);
                                                }
                                                else {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    trackInfoTitle = item.title;
                                                    trackInfoAlbum = "";
                                                    trackInfoArtist = getString(R.string.audio_error_non_shoutcast_stream,
                                                            item.uri);
                                                    trackInfoYear = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;

                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                    lastFailedUrl = item.uri;
                                                }
                                            }
                                        });
                                    }
                                }
                            };

                            StreamInfoTask streamInfoTask =
                                    new StreamInfoTask(streamInfoCallback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                        else {
                            // This address failed before. ShoutcastInfo.empty() makes
                            // showTrackInfo show only the title and the description.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;

                        // Both asset and remote-file lookups end here. A null result reports a
                        // missing file. Otherwise empty tags get fallbacks: no artist becomes the
                        // not-an-MP3 message, no title becomes track_has_no_title, and no
                        // description becomes track_has_no_description.
                        TrackInfoTask.Listener assetInfoCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(final AudioItem assetInfo) {
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            if(assetInfo == null) {
                                                String errorMessage =
                                                        getString(R.string.audio_error_asset_file_not_found,
                                                                item.uri);

                                                trackInfoTitle = getString(R.string.track_has_no_title);
                                                trackInfoAlbum = "";
                                                trackInfoArtist = errorMessage;
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = "";
                                                trackInfoScrollY = 0;

                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);

                                                // Files never set lastFailedUrl, so a later
                                                // live-stream request is not skipped because of
                                                // them.
                                                lastFailedUrl = null;
                                            }
                                            else {
                                                String artist =
                                                        assetInfo.artist != null && assetInfo.artist.length() > 0 ?
                                                                assetInfo.artist :
                                                                getString(R.string.audio_error_asset_file_not_mp3,
                                                                        item.uri);

                                                trackInfoTitle =
                                                        assetInfo.title != null && assetInfo.title.length() > 0 ?
                                                                assetInfo.title :
                                                                getString(R.string.track_has_no_title);
                                                trackInfoAlbum =
                                                        assetInfo.album != null && assetInfo.album.length() > 0 ?
                                                                assetInfo.album : "";
                                                trackInfoArtist =
                                                        artist;
                                                trackInfoYear =
                                                        assetInfo.year != null && assetInfo.year.length() > 0 ?
                                                                assetInfo.year : "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription =
                                                        item.description != null && item.description.length() > 0 ?
                                                                item.description : getString(R.string.track_has_no_description);
                                                trackInfoScrollY = 0;

                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                                lastFailedUrl = null;
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened from the app's packaged assets, under the playlist
                        // folder when one is set. Example: folder "music" and uri "a.mp3" open
                        // "music/a.mp3".
                        if(item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(assetInfoCallback);
                            trackInfoTask = assetTask;

                            String soundUri;

                            String dataSource = item.uri;

                            String folder = playlist != null ? playlist.folder : null;
                            if(folder == null || "".equals(folder)) {
                                soundUri = dataSource;
                            }
                            else {
                                soundUri = folder + "/" + dataSource;
                            }

                            try {
                                AssetFileDescriptor assetFileDescriptor =
                                        getAssets().openFd(soundUri);
                                assetTask.execute(assetFileDescriptor);
                            } catch(IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            String errorMessage =
                                                    getString(R.string.audio_error_asset_file_not_found,
                                                            item.uri);

                                            trackInfoTitle = getString(R.string.track_has_no_title);
                                            trackInfoAlbum = "";
                                            trackInfoArtist = errorMessage;
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                            lastFailedUrl = null;
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Non-asset files use the package-level StreamInfoTask with the same
                            // listener. The fully qualified name selects it over the nested
                            // StreamInfoTask, whose constructor takes a StreamInfoListener
                            // instead.
                            com.pridetia.britishradio.StreamInfoTask remoteTask = new com.pridetia.britishradio.StreamInfoTask(assetInfoCallback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else {
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * False for a null address or for the address last recorded as failed. Any other non-null
     * address returns true while lastFailedUrl is null.
     */
    private boolean isDifferentFromLastFailed(String dataSource) {
        boolean different = dataSource != null && !dataSource.equals(lastFailedUrl);
        return different;
    }

    /**
     * Clears the task fields, then on the main thread replaces the progress dialog with the info
     * dialog. Artist, album and year are blanked, because stream data fills only the title and the
     * stream-info section.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;
                    // Compared by reference against ShoutcastInfo.empty(). Either that or null
                    // yields the plain title with no stream section.
                    if(shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        shoutcast = "";
                        trackInfoTitle = item.title;
                    }
                    else {
                        String separator = System.getProperty("line.separator");
                        int statusId;

                        // Any non-zero status reads as online, and zero as offline.
                        if(shoutcastInfo.status != 0) {
                            statusId = R.string.metadata_status_online;
                        }
                        else {
                            statusId = R.string.metadata_status_offline;
                        }

                        // Example: item title "Radio" and song "Song" give "Radio", two line
                        // separators, then "Song". An empty song title leaves the item title
                        // alone.
                        if(shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    separator +
                                    separator +
                                    shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines, each from a format string: status, current and unique
                        // listeners, peak, maximum, and bitrate.
                        shoutcast = getString(statusId) + separator +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners,
                                        shoutcastInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate,
                                        shoutcastInfo.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastFailed(item.uri);
                }
            });
        }
    }

    /**
     * Adds entries for the row at position. Each entry uses the row as its item id and a group id
     * that names the action, and onContextItemSelected reads both back. An invalid position gets
     * no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if(playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(AUDIO_GET_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, because setRingtoneOrSound refuses ringtones on
        // devices without it.
        if(ringtoneEnabled && hasTelephony()) {
            menu.add(AUDIO_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationSoundEnabled) {
            menu.add(AUDIO_NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmSoundEnabled) {
            menu.add(AUDIO_ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if(shareEnabled) {
            menu.add(AUDIO_MINE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The group id selects the action in onContextItemSelected, and the menu item id carries the
     * row.
     */
    private static final int AUDIO_RINGTONE_GROUP_ID = 1;
    private static final int AUDIO_NOTIFICATION_GROUP_ID = 2;
    private static final int AUDIO_ALARM_GROUP_ID = 3;
    private static final int AUDIO_MINE_GROUP_ID = 4;

    private static final int AUDIO_PLAY_GROUP_ID = 14;
    private static final int AUDIO_PLAY_SHARED_GROUP_ID = 15;
    private static final int AUDIO_PAUSE_GROUP_ID = 16;
    private static final int AUDIO_STOP_GROUP_ID = 17;
    private static final int AUDIO_SET_PLAYBACK_POSITION_TO_0_GROUP_ID = 18;

    private static final int AUDIO_START_AND_PLAY_DOWNLOAD_GROUP_ID = 11;
    private static final int AUDIO_DOWNLOAD_GROUP_ID = 12;
    private static final int AUDIO_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int AUDIO_DELETE_GROUP_ID = 19;

    private static final int AUDIO_GET_TRACK_INFO_GROUP_ID = 6;

    /**
     * Last step of the ringtone flow. With external storage mounted and a valid row that is not a
     * live stream, it starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type. Each refusal is reported in a long toast.
     */
    private void setRingtoneOrSound(int trackRow, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;

            if(playlist != null) {
                if(playlist.isValidIndex(trackRow)) {
                    item = playlist.getItem(trackRow);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        String message =
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG)
                                .show();
                    }
                    else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        Intent setRingtone =
                                new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM",
                                item);
                        setRingtone.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtone.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtone);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message =
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Throws IllegalArgumentException for anything other than the three RingtoneManager types used
     * here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int groupId;
        int position;

        // The item id is the row. -1 marks an item that did not come from onCreateContextMenu, so
        // it goes to the superclass.
        position = menuItem.getItemId();

        if(position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        groupId = menuItem.getGroupId();

        switch (groupId) {
            // Each sound entry checks its feature flag again, then asks for write-settings access
            // first and storage permission second.
            case AUDIO_RINGTONE_GROUP_ID: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(
                                AUDIO_SET_RINGTONE_PERMISSION_REQUEST_CODE,
                                position);
                    } else {
                        requestWriteSettingsPermission(
                                AUDIO_SET_RINGTONE_PERMISSION_REQUEST_CODE,
                                position);
                    }
                }

                return true;
            }
            case AUDIO_NOTIFICATION_GROUP_ID: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(
                                AUDIO_SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE,
                                position);
                    } else {
                        requestWriteSettingsPermission(
                                AUDIO_SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE,
                                position);
                    }
                }

                return true;
            }
            case AUDIO_ALARM_GROUP_ID: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(
                                AUDIO_SET_ALARM_SOUND_PERMISSION_REQUEST_CODE,
                                position);
                    } else {
                        requestWriteSettingsPermission(
                                AUDIO_SET_ALARM_SOUND_PERMISSION_REQUEST_CODE,
                                position);
                    }
                }

                return true;
            }
            // Shares the row's formatted listening_to text as plain text through ACTION_SEND. A
            // row that cannot be found, or a missing playlist, produces a toast instead.
            case AUDIO_MINE_GROUP_ID: {
                if (shareEnabled) {
                    Intent share = null;

                    AudioItem item = null;

                    if (playlist != null) {
                        item = playlist.getItem(position);

                        if (item != null) {
                            String nowPlayingText = formatNowPlaying(item);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        ThemeColors.getColorName(this, defaultStationId));
                            }
                            share = new Intent(Intent.ACTION_SEND);

                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }

                return true;
            }
            // A downloadable item that is not a live stream downloads through the cache service
            // directly, or through a DOWNLOAD start intent with auto-play off when there is no
            // reference to that service.
            case AUDIO_DOWNLOAD_GROUP_ID: {
                Intent audioService = null;

                AudioItem item = null;

                if (playlist != null) {
                    item = playlist.getItem(position);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            audioService = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            audioService.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                            audioService.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);

                            startService(audioService);
                        }
                    }

                }
                return true;
            }
            // Builds a PLAY intent for this row, wraps it in a PendingIntent, and hands it to the
            // cache service with the download request. A second PendingIntent carries the
            // manager's load intent for Radio93452_playlist.json.
            case AUDIO_START_AND_PLAY_DOWNLOAD_GROUP_ID: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own RequestCodes.next() value, so it does
                        // not merge with an earlier PendingIntent for a matching intent.
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = item.title;

                        Intent play = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                        play.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            play.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        play.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio93452_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            play.putExtra("com.pridetia.britishradio.extra.TITLE", trackTitle);
                        }

                        Intent loadPlaylist = Radio93452_PlaylistManager.createLoadIntent(this, "Radio93452_playlist.json");
                        play.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, play, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, playIntent);
                            } else {
                                Intent download = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                                download.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                download.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", playIntent);
                                startService(download);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached only when getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                return true;
            }
            // Cancelling needs a cache service reference; without one, nothing happens.
            case AUDIO_CANCEL_DOWNLOAD_GROUP_ID: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }

                return true;
            }
            // Deletion goes through the cache service directly, or through a DELETE start intent
            // when there is no reference to it.
            case AUDIO_DELETE_GROUP_ID: {
                Intent audioService = null;

                AudioItem item = null;

                if (playlist != null) {
                    item = playlist.getItem(position);

                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            audioService = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            audioService.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);

                            startService(audioService);
                        }
                    }
                }

                return true;
            }
            // Records the pending item and opens the progress dialog. onPrepareDialog then starts
            // the fetch.
            case AUDIO_GET_TRACK_INFO_GROUP_ID: {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(position);

                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            case AUDIO_PLAY_GROUP_ID:
            case AUDIO_PLAY_SHARED_GROUP_ID: {
                playTrackAt(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop apply only when the service holds this playlist and the row is its
            // current one.
            case AUDIO_PAUSE_GROUP_ID: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }

                return true;
            }
            case AUDIO_STOP_GROUP_ID: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }

                return true;
            }
            // When this row is the service's current track, playback stops and the row's cached
            // progress is set to 0. For any other row, only the cached progress is zeroed, and
            // only if there is a cache service. The list redraws when anything changed.
            case AUDIO_SET_PLAYBACK_POSITION_TO_0_GROUP_ID: {
                boolean modified = false;
                if (this.audioService != null && playlist != null) {
                    boolean playerIsSameAsThis =
                            playlist.isSameAs(this.audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);
                    if (playerIsSameAsThis) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (audioCacheService != null) {
                            String url = playlist.getUrl(position);
                            audioCacheService.setItemProgress(url, 0);
                        }

                        modified = true;
                    } else if (audioCacheService != null) {
                        String url = playlist.getUrl(position);
                        audioCacheService.setItemProgress(url, 0);
                        modified = true;
                    }

                    if (modified) {
                        RecyclerView recyclerView = this.recyclerView;
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts only, appends the address for
     * remote items, falls back to the bare address when there is no title, and wraps the result in
     * listening_to. Example: title "A", artist "B", year "C" and no album give "A (B, C)".
     */
    private String formatNowPlaying(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // The parentheses are added only when at least one of album, artist or year is
                // present, and the parts are joined by ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasArtist) {
                            trackTitle += (", " + trackArtist);
                        }
                        if (hasYear) {
                            trackTitle += (", " + trackYear);
                        }
                    } else if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasYear) {
                            trackTitle += (", " + trackYear);
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }

                    trackTitle += ")";
                }
                // Remote items also carry their address, separated by a space.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }

                trackInfo = trackTitle;
            } else {
                // Without a title, the address alone is used. With no address either, the text
                // stays empty inside listening_to.
                String title = item.uri;
                if (title != null && title.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        String nowPlayingText = getString(R.string.listening_to, trackInfo);

        return nowPlayingText;
    }

    /**
     * Keeps or removes the share and refresh items according to their flags. The refresh item is
     * remembered so that an animation requested earlier can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Without needRefreshAction, the refresh item is removed and the reference cleared, so
        // startRefreshAnimation only sets its flag.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for the items handled here and otherwise defers to the superclass. Repeat
     * choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        String trackTitle;

        Playlist.RepeatMode repeatMode;

        Playlist.ShuffleMode shuffleMode;

        int itemId = item.getItemId();
        switch(itemId) {
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // The shuffle choices do not set handled, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            // Saves the scroll position, then expands the playlist again from resources.
            case R.id.refresh: {
                handled = true;
                savePlaylistState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Prefers the service's now-playing text, unless it is the no_track string, plus the
            // address of a remote current item. If the service has no current track, it uses the
            // playlist's current row formatted. Failing both, it shares a text naming
            // defaultStationId through ThemeColors.getColorName.
            case R.id.share: {
                handled = true;

                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    trackTitle = audioService.getNowPlayingText();

                    String emptyTrackTitle = getString(R.string.no_track);
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(emptyTrackTitle)) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = formatNowPlaying(currentItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ThemeColors.getColorName(this, defaultStationId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);

                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(share);
                break;
            }
            case R.id.stop:
                handled = true;
                if(audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stop);
                }
                break;
        }

        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Negative rows are ignored. Any other row starts playing through playTrackAt.
     */
    @Override
    public void onItemClick(int trackNumber) {
        if(trackNumber < 0) {
            return;
        }

        playTrackAt(trackNumber);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Set when the activity is being recreated for a configuration change, and cleared again in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;

        Object retained = super.onRetainCustomNonConfigurationInstance();
        return retained;
    }

    /**
     * Created during construction on the main thread, so Runnables posted from task callbacks run
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Loads the content ad into the same layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /** Receives what a live stream's server answered (StreamInfoTask). */
    interface StreamInfoListener {
        void streamWasFound(StreamInfo streamInfo);
    }

    /** A live stream's content type and icy-* headers, or why its server could not be reached. */
    static final class StreamInfo {
        /**
         * MP3 when the Content-Type starts with audio/mpeg, ignoring case. OTHER for any other
         * type, including a missing one.
         */
        enum ContentType { MP3, OTHER }

        /**
         * errorMessage is set only when the connection failed. icyHeaders stays null unless at
         * least one icy- header came back, and its keys are lower-cased.
         */
        String errorMessage;
        ContentType contentType;
        Map<String, String> icyHeaders;
    }

    /**
     * Opens a live stream's address asking for icy metadata and reads the answer's headers. Null
     * when the server answers without the stream; an error message when it can't be reached.
     */
    static final class StreamInfoTask extends TrackInfoTask<StreamInfo> {
        private final StreamInfoListener listener;

        StreamInfoTask(StreamInfoListener listener) {
            this.listener = listener;
        }

        @Override
        protected StreamInfo doInBackground(Object... urls) {
            // On failure, the returned info carries only errorMessage; contentType and icyHeaders
            // stay null.
            StreamInfo info = new StreamInfo();
            HttpURLConnection connection = null;
            try {
                // The cast fails for URLs whose connection is not HTTP. The catch below turns
                // that, and a malformed URL (an IOException), into an error message.
                connection = (HttpURLConnection) new URL((String) urls[0]).openConnection();
                // A 10-second connect limit and a 10-second read limit keep an unresponsive server
                // from holding the task indefinitely.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Icy-MetaData", "1");
                // getResponseCode sends the request. Any status other than 200 returns null, which
                // the listener reports as stream not found.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                String type = connection.getContentType();
                info.contentType = (type != null && type.toLowerCase(Locale.US).startsWith("audio/mpeg"))
                        ? StreamInfo.ContentType.MP3 : StreamInfo.ContentType.OTHER;
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    // getHeaderFields lists the status line under a null key, which becomes an
                    // empty name here and is skipped.
                    String name = (header.getKey() != null) ? header.getKey().toLowerCase(Locale.US) : "";
                    if (name.startsWith("icy-")) {
                        if (info.icyHeaders == null) {
                            info.icyHeaders = new HashMap<String, String>();
                        }
                        // Only the first value of a repeated header is kept.
                        info.icyHeaders.put(name, header.getValue().get(0));
                    }
                }
            } catch (IOException | ClassCastException e) {
                info.errorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
            } finally {
                // Runs after the early null return too, so the connection is always closed.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return info;
        }

        @Override
        protected void onPostExecute(StreamInfo streamInfo) {
            // Called on the main thread by AsyncTask. A null listener just discards the result.
            if (listener != null) {
                listener.streamWasFound(streamInfo);
            }
        }
    }
}
