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
 * Acts as its own click, list-item and context-menu listener, so the adapter created in
 * refreshPlaylistView receives this activity three times over.
 */
public class Radio93395 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Shared by every instance; isParentReachable passes it this activity and the "material" key.
     */
    private final static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultFlag = true;
    /**
     * -1 means unresolved; onCreate fills it from the theme's accent colour, and its colour name
     * only appears in share text when no track text can be built.
     */
    private int themeColor = -1;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These flags gate both which context-menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on the matching group, so an entry cannot act once its flag is
     * false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Remembers the sound type (1 ringtone, 2 notification, 3 alarm) and track between a
     * permission request and its callback, because those callbacks only receive a request code; -1
     * in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Yields "radio_event": the type name lower-cased with the suffix appended.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Only an initial value; onStart replaces it from PodcastPreferences each time the screen
     * becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so each new message replaces the text of the same
     * toast instead of stacking several.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are dropped without creating the toast.
     */
    private void showToast(String message) {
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

    /**
     * Placeholder colours used until applyToolbarTheme resolves real values in onCreate or
     * onToolbarSwatchReady.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * Resolves the controls' text colour, then tints the play, pause and stop icons with SRC_IN
     * and colours the title and time text; views missing from the inflated layout are skipped one
     * by one.
     */
    private void applyToolbarTheme(int toolbarThemeColor) {
        ImageView imageView;
        TextView textView;

        // -1 asks for the colour to come from the toolbar theme attribute; if that attribute is
        // absent (0) the previous toolbarTextColor is kept.
        if (toolbarThemeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            toolbarTextColor = toolbarThemeColor;
        }

        // The accent starts as the text colour and is replaced by the theme's accent only when a
        // toolbar theme exists, with the text colour passed as its fallback.
        toolbarAccentColor = toolbarTextColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), toolbarTextColor);
        }

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * serviceBound is set by the connection callback; bindingInProgress is set before each
     * bindService so onStart does not bind again while a bind is outstanding, and onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it, and it survives recreation through instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True when the list comes from the playlist manager rather than straight from resources; it
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; means "start track 0 once
     * list and service are both ready" and is cleared after that check runs.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    private AudioService audioService;
    /**
     * The trackInfo fields hold the text that dialog 2 shows; they are written by showTrackInfo
     * and round-tripped through the instance state bundle.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; onPrepareDialog for dialog 3 reads it to start the
     * fetch, and it is cleared when the result arrives or the progress dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task, kept so cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask pendingTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and re-applied after the
     * dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Compared with stream URIs before fetching metadata; volatile gives every thread the latest
     * value without locking.
     */
    volatile String lastBadHtml;

    /**
     * True only for a non-null html that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null value returns true.
     */
    private boolean isDifferentFromLastHtml(final String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Called on the main thread once the AudioService bind completes; it refreshes the now-playing
     * area, reconciles the screen's list with the service's, and then consumes any pending
     * autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceRef, and everything below checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        // Receivers are unregistered while the screen is stopped, so a pause that
                        // happened meanwhile is only learned here; restarting the blink catches
                        // the display up.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // If the service already holds a non-empty copy of this same list, the screen adopts
            // the service's instance so its current index and state show correctly; if the service
            // has no list, the screen's list is pushed to it. A different non-empty list in the
            // service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-off to the service sets player type 3, the same value the
                        // PLAYER_TYPE extras carry, and turns off the service's own autoplay.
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

                // Autoplay may only take over a stopped service, or one paused on another list;
                // something playing, or this same list paused, is never interrupted.
                boolean mayInterrupt = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track index beats the generic pending flag; both are cleared whether
                // or not playback started, so autoplay is attempted at most once per launch.
                if (autoPlayTrackIndex >= 0) {
                    if (mayInterrupt) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayInterrupt) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy drops it.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Bound fresh on every onStart; each connection selects the shared cache file and then calls
     * mergeAndDelete with this screen's own cache file name, in that order.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93395_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Any progress session tied to the old binding is dropped when the cache service goes
            // away.
            progressTracker = null;
        }
    };
    /**
     * Cancelled and released in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheSession progressTracker;

    /**
     * Builds "title (artist, album, year)" from the parts present, e.g. title "Song", artist
     * "Band", no album, year "1999" gives "Song (Band, 1999)"; a title alone stays bare, a missing
     * title falls back to the URI, and a null item gives empty text before formatting.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // Only when at least one of artist, album or year is non-empty are parentheses
                // added; separators go only between parts that exist, so album plus year alone
                // gives "(Album, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    text = title + " (";
                    if (haveArtist) {
                        text = text + artist;
                        if (haveAlbum) {
                            text = text + ", " + album;
                        }
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            text = text + album;
                            if (haveYear) {
                                text = text + ", " + year;
                            }
                        } else if (haveYear) {
                            text = text + year;
                        }
                    }
                    text = text + ")";
                } else {
                    text = title;
                }

                // For remote items the URI is appended after a space, e.g. "Song (Band) " followed
                // by the stream address.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                // Without a title the URI alone is used, and left empty when it is null or empty.
                String fileInfo = audioItem.uri;
                if ((fileInfo != null) && (fileInfo.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }
        // The inner text is always passed through the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the file at the path the cache service maps the name to.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs in the background to bring each playlist item's cache record in line with what is on
     * disk and with the audio service's playback state, returning whether any record changed. It
     * reads the list and services straight from the activity field, which must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Radio93395 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean refreshNeeded = false;

            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // The first setting decides whether a cached flag may stay true (it also needs the
                // file to exist); the second allows QUEUED items to start downloading.
                boolean cacheSizeLimitEnabled = CacheSettings.isCacheEnabled();
                boolean cacheSizeWarningEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another list is playing, so no item of this
                    // list counts as the current one.
                    AudioItem currentPlayingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.playlist.size();
                    // Cancellation is checked before each item, so cancel(true) in onStop ends the
                    // loop between items.
                    for (int i = 0; (i < numItems) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentPlayingItem = item.isSameAs(currentPlayingItem);

                            if (activity.audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                // A record flagged as cached loses the flag when its file is gone
                                // or the first setting is off.
                                if (cacheItem.cached) {
                                    if (!(cacheSizeLimitEnabled && activity.cachedFileExists(filename))) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheSizeLimitEnabled && activity.cachedFileExists(filename)) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    refreshNeeded = true;
                                }

                                CacheItem.CacheState cacheItemStatus = cacheItem.state;

                                // Queued items only start downloading when that setting is on and
                                // the item is downloadable and not a live stream.
                                if (cacheSizeWarningEnabled && (cacheItemStatus == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((cacheItemStatus == CacheItem.CacheState.PLAYING)
                                        || (cacheItemStatus == CacheItem.CacheState.STREAMING))
                                        && ((!isPlayingThisPlaylist) || (!isCurrentPlayingItem))) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }

                            // The current item takes STREAMING or PLAYING from the service, or
                            // PAUSED; a stopped service leaves its record unchanged.
                            if (isPlayingThisPlaylist && isCurrentPlayingItem) {
                                boolean serviceIsPlaying = activity.audioService.isPlaying();
                                if (serviceIsPlaying) {
                                    activity.audioCacheService.setItemStatus(filename,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING
                                    );
                                    refreshNeeded = true;
                                } else {
                                    boolean serviceIsPaused = activity.audioService.isPaused();
                                    if (serviceIsPaused) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                        refreshNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file-consistency checks run; playback
                    // statuses are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = cacheSizeLimitEnabled
                                            && activity.cachedFileExists(filename);
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = cacheSizeLimitEnabled
                                            && activity.cachedFileExists(filename);
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(refreshNeeded);
        }

        /**
         * Runs on the main thread and redraws the list only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean refreshNeeded = ((Boolean) result).booleanValue();
            if (!isCancelled() && refreshNeeded) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles broadcasts from the audio service, but only while this screen's list is the one the
     * service holds, so another list's playback cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateInfo = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                    intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws for a null or unrecognised state string, so the service
                    // must always send one of the PlaybackState names.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateInfo);
                    switch (state) {
                        // Preparing shows the pause button, stops any blink with the time made
                        // visible, and resets seek bar and time to zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before resetting; the title is cleared unless it already shows the
                        // no-track text.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Paused starts the blink, which toggles the time text's visibility on
                        // each timer tick.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                        case Playing: {
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    }

                    // Every state change redraws the list so row indicators follow the service;
                    // recyclerView is set in onCreate before any receiver is registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra, defaulting to 0, both moves the seek bar and is
                    // formatted as time text.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int currentPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track message; while the service is stopped any
                    // other text is blanked unless the title already shows that message.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                    // Errors replace the track title; a broadcast without a message leaves it
                    // unchanged.
                    String error = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Receives both results of the ringtone service; neither action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Handles the playlist manager's load, expand and error results, replacing the screen's list
     * and passing it on to the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before the list field is replaced, since it compares the
                // service's list with the old one; a service with no list at all also counts as
                // playing this list.
                boolean isCurrentyPlayingPlaylist = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))
                );

                // Read from the old list before replacement so the user's repeat and shuffle
                // choices carry over to the reloaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio93395_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before the list view refresh lets the redrawn list show the current
                    // track index carried over from the service.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    // A loaded list is saved again here; the expanded path skips this because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if (isCurrentyPlayingPlaylist) {
                        // The earlier check guarantees audioService is non-null here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentyPlayingPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio93395_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isCurrentyPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no expanded list was returned, so the spinner never stays on
                // after an expand finishes.
                hideRefreshItem();
            } else if ("com.pridetia.britishradio.Radio93395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.britishradio.Radio93395.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error statuses are parsed with valueOf; only ERROR_EXPANDING has an effect,
                // stopping the spinner.
                PlaylistStatus status = null;
                String statusText = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, carrying over the current track when the service plays the same list.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // If the service's list matches the screen's, only the playback state is copied across; a
        // service list unrelated to both lists makes the method return without touching the
        // service.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise the item is searched in the new list by
                    // identity, then by URI. For example, after a reorder index 4 may hold another
                    // item, so the search gives the new position, and -1 leaves the index as it
                    // was.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the service's state lets savePlaybackState record what the service is
                // really doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
    private boolean textBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so work posted to it (such as
     * showTrackInfo's UI update) runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the time text between visible and invisible; started on pause and stopped on
     * play, stop, preparing and onStop, each stop making the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        textBlinkVisible = !textBlinkVisible;
                    }
                }
            }
    );

    /**
     * Refreshes seek bar and time text from the service and posts itself again 1000 ms later only
     * while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentSeekPosition = audioService.getPosition();
                    // -1 from the service means no position yet; the time text then shows 0:00.
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);
                        setTimeText(TimeFormatter.format(currentSeekPosition));
                    } else {
                        seekBar.setProgress(currentSeekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int currentSeekPosition = audioService.getPosition();
                    if (currentSeekPosition != -1) {
                        setTimeText(TimeFormatter.format(currentSeekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Repeat and shuffle choices live in this named preferences file, apart from getPreferences,
     * which holds the list scroll position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the mode from this screen's list, then the service, then the saved preference, and
     * falls back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                SharedPreferences prefs = getPrefs();
                // A stored name must be a ShuffleMode constant, since valueOf throws on anything
                // else.
                String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
                shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the screen's list and the service's list (which may be the same object
     * after adoption), persists it with a synchronous commit, and then shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newShuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reads the mode from this screen's list, and falls back to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        if (playlist != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The service receives the mode through its own setter, while the screen's list gets the field
     * directly; the value is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newRepeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The argument is combined with isPlayingThisPlaylist, so playback of another list never shows
     * a pause button here; exactly one of play and pause is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean wasPlaying) {
        boolean isPlaying = wasPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track index, which onContextItemSelected decodes; an invalid index
     * adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
                contextMenu.setHeaderTitle(selectedItem.title);
                contextMenu.add(
                        6,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_track_info
                );
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone also needs telephony, so devices without a phone radio never see that
            // entry.
            if (canSetRingtone && hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in order: external storage mounted, a list present, a valid item, not a live
     * stream, and telephony only for the ringtone type; the first failure shows its own toast,
     * otherwise SetRingtoneService receives the item, folder and type.
     */
    private void setTrackAsSound(final int trackIndex, final int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)
                                ),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pending request is stored before the check because a later permission callback receives
     * only the request code; the sound type (1 to 3) doubles as that code.
     */
    private void saveTrackToStorage(int storageType, int trackIndex) {
        permissionRequestCode = storageType;
        permissionTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due it asks first; declining or cancelling clears the pending
            // request so a later callback cannot act on stale data.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(
                                        Radio93395.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode
                                );
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        storageType
                );
            }
        } else {
            // Permission already granted: the sound type maps straight to a RingtoneManager type,
            // and other values do nothing but still clear the pending fields.
            switch (storageType) {
                case 1: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult checks again and resumes through saveTrackToStorage with the remembered
     * type and track.
     */
    private void requestWriteSettingsPermission(int storageType, int trackIndex) {
        permissionRequestCode = storageType;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Codes 1 to 3 use the remembered track index; every outcome, including a denial or a code
     * handed to super, clears the pending fields.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        ) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        ) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        ) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults
                );
                break;
            }
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringResId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringResId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                stringResId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                stringResId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(stringResId);
    }

    /**
     * An item id of -1 is not a track row and goes to the base class, as do unknown groups; every
     * handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: {
                // Writing system settings is checked first and storage permission second, so both
                // grants are gathered before the sound is set.
                if (canSetRingtone) {
                    boolean canWriteSettings = canWriteSettings();

                    if (canWriteSettings) {
                        saveTrackToStorage(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            }
            case 2: {
                if (canSetNotificationSound) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        saveTrackToStorage(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                if (canSetAlarmSound) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
                        saveTrackToStorage(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }
            case 4: {
                if (canShare) {
                    String text = "";

                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Share text comes from the selected track, not from whatever is
                            // currently playing.
                            text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // Stored before showDialog(3) because that dialog's onPrepareDialog reads
                        // it to start the fetch.
                        pendingTrackItem = audioItem;

                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null)
                            && audioItem.isDownloadable() && !audioItem.type.isLiveStream()
                            ) {
                        // Download-then-play: a PLAY intent for the service is wrapped in a
                        // PendingIntent and passed to the cache service, which fires it when the
                        // file is ready; the two PendingIntents get separate codes from
                        // RequestCodes.next() so they stay distinct.
                        int requestId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent autoPlayIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", (Uri) null, Radio93395.this, AudioService.class);
                        autoPlayIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93395_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                        }
                        // A PendingIntent that reloads this screen's playlist file travels with
                        // the play request, along with the list id and manager prefix.
                        Intent loadIntent = Radio93395_PlaylistManager.createLoadIntent(this, "Radio93395_playlist.json");
                        autoPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestId, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // the same URI, autoplay flag and PendingIntent go to the service in a
                            // DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);

                                final boolean autoPlay = true;
                                cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", autoPlay);
                                cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            // Without a PendingIntent the download is not started, and the early
                            // return skips the later steps.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null)
                            && audioItem.isDownloadable() && !audioItem.type.isLiveStream()
                            ) {
                        // Plain download with no autoplay, limited to downloadable items that are
                        // not live streams.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; there is no intent path here.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pausing only applies when the chosen row is the current track of the list the
            // service is playing.
            case 16: {
                if (audioService != null) {
                    if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    (Uri) null,
                                    Radio93395.this,
                                    audioService.getClass()
                            );
                            startService(pauseIntent);
                        }
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null) {
                    if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    (Uri) null,
                                    Radio93395.this,
                                    audioService.getClass()
                            );
                            startService(stopIntent);
                        }
                    }
                }
                break;
            }
            // For the current track of the playing list, playback stops and its cache progress is
            // reset to zero; for any other track only the progress is reset. Both need the audio
            // service bound, and the list is redrawn only when something changed.
            case 18: {
                boolean cancelingBuffering = false;

                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                        }
                        cancelingBuffering = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                        cancelingBuffering = true;
                    }

                    if (cancelingBuffering) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly when bound, otherwise through a DELETE intent to
            // the cache service.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * One listener serves both buttons, so each caller switches on the button id; dismissing with
     * back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * May be called off the main thread by a fetch callback: the pending fields are cleared at
     * once, and the rest runs on the handler, which closes the progress dialog, fills the
     * trackInfo fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem pendingItem, final ShoutcastInfo trackResult) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);

                            // Compares by reference with ShoutcastInfo.empty(), so only a real
                            // result builds the metadata text; e.g. station "Radio One" with song
                            // "Tune" gives a title of "Radio One", two line breaks, then "Tune".
                            if ((trackResult != null) && (trackResult != ShoutcastInfo.empty())) {
                                String crlf = System.getProperty("line.separator");
                                trackInfoTitle = trackResult.getSongTitle().length() > 0 ? pendingItem.title + crlf + crlf + trackResult.getSongTitle() : pendingItem.title;
                                trackInfoShoutcast = getString(
                                        trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
                                )
                                        + crlf
                                        + getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(trackResult.currentListeners),
                                        Integer.valueOf(trackResult.uniqueListeners))
                                        + crlf
                                        + getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(trackResult.peakListeners))
                                        + crlf
                                        + getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(trackResult.maxListeners))
                                        + crlf
                                        + getString(R.string.metadata_bitrate,
                                        Integer.valueOf(trackResult.bitrate));
                            } else {
                                trackInfoTitle = pendingItem.title;
                                trackInfoShoutcast = "";
                            }
                            // Artist, album and year are always blank here, so dialog 2 hides
                            // those sections.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = pendingItem.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(2);

                            isDifferentFromLastHtml(pendingItem.uri);
                        }
                    }
            );
        }
    }

    /**
     * With the menu built, the refresh item's action view is expanded at once; before that,
     * progressWhenReady asks onCreateOptionsMenu to do it later.
     */
    private void showRefreshItem() {
        boolean performingExpansion = (refreshMenuItem != null);
        if (performingExpansion) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        progressWhenReady = !performingExpansion;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Saves the first fully visible row (NO_POSITION becomes 0), which refreshPlaylistView scrolls
     * back to, together with the list's playback state and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Does nothing unless the service holds this list; the title is fetched only when
     * trackTitleView is null, as after playTrack or onStop.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int currentSeekPosition = audioService.getPosition();
                if (currentSeekPosition != -1) {
                    setTimeText(TimeFormatter.format(currentSeekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before posting keeps a single update loop; repeated calls would
                        // otherwise each start another once-a-second chain.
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
     * Sets the index on the screen's list, then, if the adapter has the item and the service is
     * bound, sends a PLAY intent with the index; an unbound service means nothing is played.
     */
    private void playTrack(int playListIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playListIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(playListIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, Radio93395.this, audioService.getClass());
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playListIndex);
                startService(intent);

                // Clearing the title view makes updateNowPlayingUi, or the later connection, fetch
                // the new track's title.
                trackTitleView = null;
                if (!serviceBound) {
                    bindingInProgress = true;
                    // Binding uses the same play intent, and bindingInProgress keeps onStart from
                    // starting a second bind.
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * statusText keeps the last title even when the view is missing, for the Stopped check and for
     * instance state.
     */
    private void setTrackTitle(String status) {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Compares with isSameAs, so a separate instance of the same list also counts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the saved file is
     * missing or older than the limit; onCreate passes 0 while track info is involved, otherwise
     * 86,400,000 ms (24 hours).
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.pridetia.britishradio.Radio93395.PlaylistManager.action.LOAD", (Uri) null, this, Radio93395_PlaylistManager.class);
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93395_playlist.json");
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * The list is placed in the manager's static slot before the SAVE intent starts, so the
     * service finds it there.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.pridetia.britishradio.Radio93395.PlaylistManager.action.SAVE", (Uri) null, this, Radio93395_PlaylistManager.class);
        saveIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93395_playlist.json");
        Radio93395_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter the first time and swaps the list afterwards, restores the saved scroll
     * row, then tries a pending autoplay with the same interrupt rule as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio93395
                    )
            );
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            boolean restartPlayback;

            // Only runs when the service is already bound; otherwise onServiceConnected consumes
            // the request. With nothing pending the method returns early.
            if (autoPlayTrackIndex >= 0) {
                restartPlayback = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !restartPlayback)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                restartPlayback = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !restartPlayback)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * -1 means no specific track requested; set in onCreate and cleared once tried.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Seeds the manager with an empty expander-built list, then asks it to fill that list from the
     * four resource arrays and save it; the result comes back as PLAYLIST_EXPANDED or an ERROR,
     * both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.pridetia.britishradio.Radio93395.PlaylistManager.action.EXPAND", (Uri) null, getApplicationContext(), Radio93395_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93395/radio_playlist_461289_504518_93395";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The seed must be in place before the EXPAND intent is delivered.
        Radio93395_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93395_track_files);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93395_track_titles);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93395_track_descriptions);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93395_track_types);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93395_playlist.json");
        // Saving is done by the manager, which is why the PLAYLIST_EXPANDED handler does not call
        // savePlaylist.
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshItem();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93395_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Order matters: controls are inflated before buttons are looked up, the list view exists
     * before any list is shown, and saved state is restored before deciding between autoplay and
     * loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93395_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id rather than replacing it.
            viewStub.setInflatedId(View.NO_ID);

            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean autoPlay = false;
        int autoPlayTrack = -1;

        boolean retrievingTrackInfo = false;
        boolean fromNotification = false;

        if (themeColor == -1) {
            themeColor = ThemeColors.getAccentColor(this);
        }

        // Restores dialog, title and menu state so a rotation keeps the info dialog and refresh
        // spinner as they were.
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            retrievingTrackInfo = wasShowingTrackInfo;

            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                retrievingTrackInfo = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An explicit track only applies on a fresh launch; recreation never replays it.
            autoPlayTrack = savedInstanceState == null ?
                    intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A notification tap or a recreation never autoplays, so current playback is not
        // restarted.
        autoPlay = ((savedInstanceState == null) && !fromNotification);

        autoPlayTrackIndex = autoPlayTrack;
        autoPlayPending = autoPlay;

        // If the manager is already loading, no second load starts; the flags are recomputed on a
        // fresh launch and the spinner shows if an expansion is running.
        if (!Radio93395_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93395_track_types, R.array.Radio93395_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A zero age limit forces a fresh result while track info is shown or being
                // fetched; otherwise a saved list up to a day old is accepted.
                loadPlaylist((showingTrackInfo || retrievingTrackInfo) ? 0 : (24 * 60 * 60 * 1000));
            } else {
                // A non-expandable list is built here straight from the resource arrays and shown
                // at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93395/radio_playlist_461289_504518_93395";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio93395_track_files, R.array.Radio93395_track_titles, R.array.Radio93395_track_descriptions, R.array.Radio93395_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio93395_track_types, R.array.Radio93395_track_files);
            }

            if (Radio93395_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The current rotation is recorded when a default display exists.
            displayRotation = display.getRotation();
        }

        // -1 derives colours from the theme; onToolbarSwatchReady applies them again once a swatch
        // is known.
        applyToolbarTheme(-1);
    }

    /**
     * Prev and next go to the service only when it plays this list; otherwise they just move the
     * screen's own index and redraw. Play pushes the screen's list and current index to the
     * service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), (Uri) null, Radio93395.this, audioService.getClass());
                startService(prevIntent);
            } else {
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
        } else if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, Radio93395.this, audioService.getClass());
                // Falls back to index 0 when there is no list.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getPauseAction(), (Uri) null, Radio93395.this, audioService.getClass());
                startService(playIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), (Uri) null, Radio93395.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), (Uri) null, Radio93395.this, audioService.getClass());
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
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat below cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    break;
                }
                case SHUFFLE: {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    private int displayRotation = -1;

    /**
     * Only expandable lists refresh on return: an EXPANDED status expands again, a SAVED one
     * reloads with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio93395_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    /**
     * Mirrors onStop: binds the cache service every start, binds the audio service with a START
     * intent unless bound or binding, and registers each receiver once; updateNowPlayingUi has no
     * effect until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindingInProgress) {
                bindingInProgress = true;
                Intent bindIntent = new Intent("com.pridetia.britishradio.audio.action.START", (Uri) null, this, AudioService.class);
                bindIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                bindService(
                        bindIntent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE
                );
            }
        }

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
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93395.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Releases everything onStart acquired and saves an expandable list unless a save is already
     * running; cancelling the sync task stops its background loop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unbindService(audioCacheConnection);
        cacheBound = false;

        if (playlistExpandable) {
            if (!Radio93395_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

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

        // The progress updates and the paused blink stop with the screen; onStart's refresh and
        // the next service connection start them again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Cached views are dropped so they are looked up again; a null title view also makes
        // updateNowPlayingUi refresh the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Code 50 is the write-settings screen, which the user may leave without granting; a grant
     * resumes the remembered request, anything else clears it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                boolean canWriteSettings = canWriteSettings();

                if (canWriteSettings) {
                    if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                        saveTrackToStorage(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Dialog 2 fills its title and shows each of artist, album, year, metadata and description
     * (heading, rule and text) only when that value is non-empty; dialog 3 starts the fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String titleStr = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        title.setText(titleStr);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView body = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (body != null) {
                            body.setText(trackInfoArtist);
                            body.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (body != null) {
                            body.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    body = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (body != null) {
                            body.setText(trackInfoAlbum);
                            body.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (body != null) {
                            body.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    body = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (body != null) {
                            body.setText(trackInfoYear);
                            body.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (body != null) {
                            body.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    body = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (body != null) {
                            body.setText(trackInfoShoutcast);
                            body.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (body != null) {
                            body.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    body = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (body != null) {
                            body.setText(trackInfoDescription);
                            body.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog is laid out, when
                            // scrollTo can reach the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (body != null) {
                            body.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            if (pendingTrackItem != null) {
                final AudioItem trackItem = pendingTrackItem;
                // Live streams fetch stream metadata unless their URI equals lastBadHtml, in which
                // case the dialog opens at once with empty metadata.
                boolean isCachedAsset = trackItem.type.isLiveStream();

                if (isCachedAsset) {
                    if (isDifferentFromLastHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;

                        Radio93395$15 trackInfoListener = new Radio93395$15(
                                this,
                                trackItem
                        );

                        StreamMetadataTask task = new StreamMetadataTask(trackInfoListener);
                        pendingTask = task;

                        task.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;

                    Radio93395$16 streamListener = new Radio93395$16(this, trackItem);

                    // Asset tracks are opened through the AssetManager, with the list's folder
                    // prefixed when set, e.g. folder "music" and file "a.mp3" open "music/a.mp3";
                    // other tracks use StreamInfoTask with the URI.
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(streamListener);
                        pendingTask = task;

                        try {
                            String filename = trackItem.uri;
                            String folderName = (playlist != null) ? playlist.folder : null;
                            if ((folderName != null) && !"".equals(folderName)) {
                                filename = folderName + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();

                            pendingTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(
                                        new Radio93395$17(this, trackItem)
                                );
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(streamListener);
                        pendingTask = task;

                        task.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // With no pending item, such as after recreation, the follow-up is posted to the
                // handler instead.
                if (handler != null) {
                    handler.post(
                            new Radio93395$18(this)
                    );
                }
            }
        }
    }

    /**
     * Dialog 2 inflates the info layout and keeps trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK and cancel both clear showingTrackInfo so it is not reopened after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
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
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds a new one.
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {

                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;

                                    pendingTrackItem = null;

                                    removeDialog(3);
                                }
                            }
                        }
                );

                return dialog;
            }
        }

        Dialog dialog = super.onCreateDialog(dialogId);
        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * consumed starts true; cases that leave it false go to the base class, which may still claim
     * the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;
            }
            // Shuffle items change the mode and still pass the item on to the base class.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                consumed = false;
                break;
            }
            // Prefers the service's now-playing text unless it is the no-track message, appending
            // the URI for remote items; without a current service track it describes the list's
            // current item, and empty text falls back to the theme colour name.
            case R.id.share: {
                String text = "";

                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before re-expanding so refreshPlaylistView can
                // restore it.
                savePlaybackState();

                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default: {
                consumed = false;
                break;
            }
        }

        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                consumed = true;
            }
        }

        return consumed;
    }

    /**
     * Share is kept as an always-visible action; the refresh item is kept only when needRefresh
     * holds, and its reference lets showRefreshItem and hideRefreshItem drive the spinner,
     * replaying a request made earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll row current for the next refreshPlaylistView.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Cancels any info fetch and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys written here must match the ones onCreate reads; scroll Y is taken from the live
     * dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }

        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * -1 means no swatch colour, so the controls' background is kept; the text colour then goes to
     * applyToolbarTheme, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTextSwatchColor) {
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(toolbarTextSwatchColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
