/*
 * Shows a station list with play, pause, stop, previous and next controls and keeps it in step
 * with a bound playback service and a bound cache service. onCreate either builds the playlist at
 * once from resource arrays or asks the playlist manager service to load or expand it, and the
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts later hand the result to the list adapter and,
 * through syncServicePlaylist, to the playback service. Playback broadcasts flow into
 * AudioServiceReceiver, which updates the title, time text, seek bar and play or pause button, but
 * only while the service is playing this screen's playlist. onStart binds both services and
 * registers three local receivers, and onStop unbinds and unregisters them, so the two must stay
 * paired. Context menu groups lead to ringtone setting (with storage and write-settings permission
 * round trips), sharing, cache downloads and a track info dialog, which background tasks fill in
 * through the main-thread handler.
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
 * Radio player screen: shows the station list, playback controls and track info.
 */
public class Radio93363 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Dialog ids for the managed showDialog and removeDialog calls, switched on in onCreateDialog
     * and onPrepareDialog; the getting-info dialog is a progress spinner shown while a fetch runs,
     * and the track info dialog shows the result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone request that was waiting for that permission.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Written to the service's playerType field and sent as the PLAYER_TYPE extra every time this
     * screen hands its playlist to the playback service or starts playback.
     */
    private static final int PLAYER_TYPE_STREAM = 3;
    /**
     * File name the playlist manager service loads from and saves to; loadPlaylist, savePlaylist,
     * expandPlaylist and the reload intent built for download-then-play all pass this same name.
     */
    private static final String PLAYLIST_FILENAME = "Radio93363_playlist.json";

    private static boolean showMusicControls = true;

    /**
     * Checks whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * with the instance state and compared with the no-track string to decide whether a stop or an
     * empty now-playing update should blank the title.
     */
    private String statusText;
    /**
     * Set when the playback bind connects and cleared in onDestroy; it stays null until the first
     * connection, so every playback action checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between the cache service's connect and disconnect callbacks, and cleared in onStop
     * after unbinding.
     */
    private boolean cacheBound;
    /**
     * Cache service instance taken from its binder on connect; the download, cancel, delete and
     * progress actions and the cache refresh task use it when it is non-null and fall back to
     * start intents otherwise.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache check task; onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Inflated each time onCreateDialog builds the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text; saved with the instance state, applied after
     * layout in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog; onPrepareDialog hides the heading, rule and text of
     * any field that is null or empty, and all of them are saved and restored with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null from the moment its progress dialog is requested
     * until the fetch reports back, and saved as a parcelable so a recreated screen counts as
     * restoring track info.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Last badHtml value reported by a stream metadata fetch; isNewHtml compares a stream URL
     * against it and skips the fetch on a match. Declared volatile so a write made on another
     * thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from expanding the resource arrays through the playlist
     * manager; it decides whether onRestart reloads or re-expands and whether onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; whichever of
     * refreshTrackList or onServiceConnected first has both a playlist and a service starts track
     * 0 and clears it.
     */
    private boolean playFirstOnStart;
    private boolean retainingConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; while it is null
     * startRefreshAnimation only records a pending start.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should run once the menu exists; saved with the instance
     * state so it survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show its fields; set just before showDialog and
     * cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist; replaced by the playlist manager's broadcasts or by the service's
     * own instance when the two are the same, and handed to the service before any play request.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession trackInfoLoader;
    /**
     * View references looked up lazily with findViewById and cached; onStop clears the title view
     * and the seek bar so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate stores ThemeColors.getAccentColor there; both share actions pass it to
     * ThemeColors.getColorName to build the fallback share message.
     */
    int stationId = -1;
    /**
     * Ringtone choice (1 ringtone, 2 notification, 3 alarm) and row index kept across a permission
     * prompt; -1 means nothing pending, and every prompt outcome resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private int themeColor = -536870913;
    private int secondaryThemeColor = -536870913;
    /**
     * serviceBound is true between connect and disconnect; bindRequested stops onStart and
     * playTrack from binding again while a bind is pending, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate both the context menu entries and their handlers; of these four only canShare starts
     * true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    private boolean blinkState = false;
    /**
     * Created during activity construction on the main thread, so runnables posted from fetch
     * callbacks change dialogs and views on the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the launch intent's AutoPlayTrack extra; played once when both a playlist and
     * the service are available, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef gives the service instance,
            // which may be null if that reference has been cleared.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons at once; when the service is paused on this
            // playlist the time text starts blinking again, since onStop stopped the blink.
            updateNowPlayingUi();
            if ((audioService != null) && isPlaylistActive() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkScheduler != null) {
                    blinkScheduler.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty playlist equal to this one, the
                // service's instance replaces the local one and the adapter, so the current index
                // and state come from the service; a non-empty but different service playlist is
                // left alone.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // An empty or missing service playlist is replaced by this screen's, with
                    // autoplay off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                }
                // An AutoPlayTrack request takes priority over play-first; either plays only when
                // the service is stopped, or is paused on a different playlist. Example: paused on
                // this same playlist, nothing plays, but both flags are still cleared so no later
                // event plays it.
                if (autoPlayTrackIndex >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    playFirstOnStart = false;
                    return;
                }
                if (playFirstOnStart) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    playFirstOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Toggles the visibility of the current time to make it blink while paused.
    private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the time text between visible and invisible; the BlinkTimer decides
            // when runs happen, and the Playing, Preparing and Stopped states stop it and force
            // the text visible.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    // Updates the playback position once per second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the seek bar is still set to it
                    // and the text shows 0:00 instead of a formatted time.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Re-posts itself one second later only while the service is playing, so the
                    // chain ends on its own after a pause or stop; updateNowPlayingUi starts it
                    // again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, posting through the time view
                // instead.
                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Receives playback broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // playback started from another screen leaves these controls alone.
            if ( ! isPlaylistActive()) {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // for a missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                // Preparing shows the pause button before sound starts, stops any blink and resets
                // the seek bar and time to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);

                    if (blinkScheduler != null && currentTimeView != null) {
                        blinkScheduler.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    break;

                case Playing:
                    updateNowPlayingUi();
                    updatePlayButtons(true);

                    if (blinkScheduler != null && currentTimeView != null) {
                        blinkScheduler.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Paused shows the play button and starts the time blink; the progress updater
                // stops by itself because the service is no longer playing.
                case Paused:
                    updatePlayButtons(false);

                    if (blinkScheduler != null) {
                        blinkScheduler.start();
                    }
                    break;

                // The seek bar is looked up again because onStop clears it. The title is blanked
                // unless it is null or already shows the no-track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    updatePlayButtons(false);

                    if (blinkScheduler != null && currentTimeView != null) {
                        blinkScheduler.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // After any state change the adapter rebinds every row so the rows follow the new
                // state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts update the seek bar and time directly, with 0 when the
                    // extra is missing.
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no-track string; non-empty text while the
                // service is stopped and a title other than no-track is shown becomes an empty
                // title instead.
                String status = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");

                if ((status == null) || (status.length() == 0)) {
                    status = getString(R.string.no_track);
                }
                else if ((audioService != null) && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }

                setTrackTitle(status);
            }
            else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title as it is.
                String message = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the results of setting a ringtone; no action is taken on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives broadcasts from the playlist manager when a playlist has been
     * loaded, saved or expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // serviceUsed is computed before playlist is replaced: it is true when the service has
            // no playlist or holds one the same as the current local one, and then the new
            // playlist is also pushed to the service after saving.
            if ("com.pridetia.britishradio.Radio93363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Finished loading any previously-saved playlist.
                boolean serviceUsed = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Repeat is always reset to OFF on load, while shuffle comes from getShuffleMode,
                // which reads the saved preference first.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager service publishes the loaded playlist through its static
                // current-playlist slot, not through the broadcast intent.
                Playlist urlPlaylist = Radio93363_PlaylistManager.getCurrentPlaylist();

                if (urlPlaylist != null) {
                    playlist = urlPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current index and state are copied in before the adapter
                    // redraws, and the result is then written back to the playlist file.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    savePlaylist();

                    if (serviceUsed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }

                    updateNowPlayingUi();
                    if ((audioService != null) && isPlaylistActive() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkScheduler != null) {
                            blinkScheduler.start();
                        }
                    }
                }
            }
            else if ("com.pridetia.britishradio.Radio93363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.pridetia.britishradio.Radio93363.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except no save is sent here because expandPlaylist
                // already asked the manager to save after expanding; the refresh spinner stops
                // whether or not a playlist arrived.
                boolean serviceUsed = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistFromLastTime = Radio93363_PlaylistManager.getCurrentPlaylist();

                if (playlistFromLastTime != null) {
                    playlist = playlistFromLastTime;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (serviceUsed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.pridetia.britishradio.Radio93363.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Finished saving current playlist.
            }
            else if ("com.pridetia.britishradio.Radio93363.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs action, stopping the spinner that expandPlaylist
                // started; the other statuses change nothing here, and valueOf throws for a name
                // that is not a PlaylistStatus.
                String statusName = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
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
     * Passes a newly loaded playlist to the service, keeping the current
     * track index when the service is already playing a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the playback service is connected and a playlist is given.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist listToMatch = audioService.getPlaylist();

            if (listToMatch != null) {
                Playlist.prepare();
                // When the service's list fails matches against the local playlist (which the
                // receivers have already set to newPlaylist) but passes isSameAs with the new one,
                // the current index is carried across; when both tests fail the method returns
                // without touching the service.
                if (!listToMatch.matches(playlist)) {
                    if (!listToMatch.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: a service index of 4 whose item is still the service's current item
                    // is kept; when the index is -1 or points at another item, the current item is
                    // searched in the new list by equality, then by URI, giving -1 when it is
                    // absent.
                    int playlistIndex = listToMatch.getCurrentIndex();

                    // See if we need to get a new index for the playlist
                    // from the current track or its URL.
                    if ((playlistIndex == -1) ||
                            ! AudioItem.areSame(listToMatch.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();

                        if (track != null) {
                            playlistIndex = newPlaylist.indexOf(track);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        }
                        else {
                            playlistIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including when
                // matches held and the index was left alone.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Formats now-playing text for sharing.
     * <p>
     * If the item has a non-empty title, the text consists of the title,
     * followed by album, artist and year in parentheses (if available), and
     * the item's URL if it is a stream.
     * <p>
     * If the item has no title, its URL is used.
     *
     * @param item the AudioItem to describe
     * @return the description wrapped in the "listening to" text
     */
    private String formatNowPlaying(AudioItem item) {
        StringBuilder status = new StringBuilder();

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                // Album, artist and year go in one pair of parentheses in that order, comma
                // separated, skipping empty ones. Example: title Song, no album, artist A and year
                // Y give "Song (A, Y)"; only a year gives "Song (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder albumInfo = new StringBuilder( title);

                    albumInfo.append(" (");
                    if (hasAlbum) {
                        albumInfo.append(album);
                        if (hasArtist) {
                            albumInfo.append(", ");
                            albumInfo.append(artist);
                        }
                        if (hasYear) {
                            albumInfo.append(", ");
                            albumInfo.append(year);
                        }
                    }
                    else if (hasArtist) {
                        albumInfo.append(artist);
                        if (hasYear) {
                            albumInfo.append(", ");
                            albumInfo.append(year);
                        }
                    }
                    else if (hasYear) {
                        albumInfo.append(year);
                    }
                    albumInfo.append(")");

                    title = albumInfo.toString();
                }
                // Remote items get the URI appended after the title and a space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        status.append(title);
                        status.append(" ");
                    }
                    status.append(item.uri);
                }
                else {
                    status.append(title);
                }
            }
            else {
                // Without a title the URI alone is used; with neither, the listening_to format
                // receives an empty string.
                String name = item.uri;

                if ((name != null) && (name.length() > 0)) {
                    status.append( item.uri);
                }
            }
        }
        return getString(R.string.listening_to, status.toString());
    }

    private boolean cacheBoundPlaceholderUnused;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast assumes the cache service's binder is a ServiceBinder; selectFile and
            // mergeAndDelete then run on every connection, that is after each bind made in
            // onStart.
            ServiceBinder serviceBinder = (ServiceBinder)binder;

            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio93363_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The info loader reference is dropped with the connection.
            trackInfoLoader = null;
        }
    };

    /**
     * Stores the request, then makes sure storage write permission is granted before calling
     * startSetRingtoneService. The ringtone type 1, 2 or 3 doubles as the permission request code,
     * so onRequestPermissionsResult can tell which sound to set, reading the row from
     * pendingTrackIndex.
     */
    private void startSetRingtone(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog comes first; the negative
            // button, any other button or a cancel clears the pending request, and only the
            // positive button asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio93363.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRingtoneType);
                                    break;

                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        ringtoneType);
            }
        }
        else {
            // Maps menu group numbers to RingtoneManager types: 1 ringtone, 2 notification, 3
            // alarm; any other number sets nothing but still clears the pending values.
            switch (ringtoneType) {
            case 1:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * MAX_AGE_MILLISECS: 86400000 (24 hours) on a normal start, 0 when track info is showing or
     * being restored. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93363.PlaylistManager.action.LOAD", null, this, Radio93363_PlaylistManager.class);

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the stream metadata listener; the task and item are cleared at once, and the
     * dialog switch runs later on the main thread through handler, filling the info fields before
     * showDialog so onPrepareDialog finds them.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes the shuffle mode to the local playlist, the service's playlist and the PLAYLIST_MODE
     * preference, which getShuffleMode reads before anything else; a null or empty message shows
     * no toast.
     */
    private void setSequenceMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Sets repeat on the service and the local playlist and saves REPEAT_MODE; the repeat button
     * cycles from the local playlist's value, so without a playlist it always starts from OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // The empty check is an identity comparison with the object ShoutcastInfo.empty() returns.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title is added under the item title after a blank line, using the
            // platform line separator.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Status reads online when info.status is non-zero, followed by current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each on its own line.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared so values from an earlier track never show for a
        // stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument;
        // back or an outside touch reaches the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play or pause stays visible; pause shows only when playing is true and the
     * service holds this playlist. Example: a playing state while the service plays another
     * screen's playlist still shows play.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlaylistActive()) {
            showPause = true;
        }
        else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean cachedFileExists(String path) {
        // True only when the cache service is connected, the path is non-empty and the file the
        // service maps it to exists on disk.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    private boolean isNewHtml(String url) {
        // False for a null URL or for the value last stored in lastBadHtml, which makes the
        // metadata fetch for that stream be skipped.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks for confirmation, then opens the system write-settings screen for this package; the
     * result returns to onActivityResult under WRITE_SETTINGS_REQUEST, which retries
     * startSetRingtone from the pending values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;

                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(String message) {
        // One Toast is created lazily and reused, its text replaced for each message; null or
        // empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int color) {
        // -1 means take the toolbar theme's primary color; if the theme attribute is missing,
        // themeColor keeps its previous value. The accent color, derived from the same theme with
        // themeColor as its fallback, goes to secondaryThemeColor, while only themeColor tints
        // play, pause, stop, the title and the time.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                themeColor = color;
            }
        }
        else {
            themeColor = color;
        }
        secondaryThemeColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryThemeColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), themeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and for a ringtone a phone; the first failure shows a long toast and returns. Passing
        // all of them starts SetRingtoneService with the item, the playlist folder and the
        // RingtoneManager type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text) {
        // The time view is looked up once and cached; without one in the layout nothing is shown.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int trackIndex) {
        // Moves the local index even when the adapter has no item there or the service is missing,
        // in which case nothing else happens.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        // With an item and a service, the playlist is handed over and the service's play action
        // starts with the row index. trackTitleView is cleared so updateNowPlayingUi sets the
        // title again; when not yet bound the same intent is used to bind, and onServiceConnected
        // refreshes the UI instead.
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    private void setTrackTitle(String title) {
        // Stored even when the view is missing, so the text survives into onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        // Maps a RingtoneManager type to its display name; any type other than ringtone,
        // notification or alarm throws IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Sets the manager's current playlist from the expander settings, then asks the manager to
        // fill it from the four resource arrays and save it to PLAYLIST_FILENAME. The
        // PLAYLIST_EXPANDED broadcast later picks up the result, and it or ERROR_EXPANDING stops
        // the spinner started here.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93363.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93363_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93363/radio_playlist_461289_504518_93363";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio93363_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93363_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93363_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93363_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93363_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        // The adapter is created on the first call with this activity as context and both
        // listeners; later calls only swap its playlist.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93363));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the first visible row that savePlaybackPosition stored, 0 when nothing was
        // saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a playlist or a connected service both play flags stay set, so
        // onServiceConnected can act on them; this block mirrors that callback, so whichever of
        // the playlist and the connection arrives last starts playback.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // Without an auto-play index, track 0 plays only on a fresh launch; playing needs
                // the service stopped, or paused on a different playlist.
                if (!playFirstOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstOnStart = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Named preference file holding PLAYLIST_MODE and REPEAT_MODE; the list position and track
        // use the activity's own getPreferences file instead.
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // The saved mode is used first, then the playlist's, then the service's, and SEQUENTIAL
        // when none exists.
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // A stored name that matches no ShuffleMode makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible, and with a
            // playlist also its playback state and current index; nothing is saved without a
            // layout manager.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistActive() {
        // True when the service's playlist is the same as this screen's by Playlist.isSameAs; the
        // receivers, buttons and title updates are gated on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 write-settings must be granted by the user in system settings; on earlier
        // versions this returns true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE counts
        // as none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        boolean pending;
        // Expands the refresh item's action view when the menu exists; otherwise the request is
        // recorded and onCreateOptionsMenu starts it once the item is found.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        // Also clears the pending flag, so a menu created later does not start the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateNowPlayingUi() {
        // Does nothing unless the service holds this playlist. The title is set only when
        // trackTitleView is null, which playTrack and onStop arrange; the updater is removed
        // before being posted so only one one-second chain runs.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist reaches the manager through its static current-playlist slot, set before
        // the service starts, while the intent carries only the file name.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93363.PlaylistManager.action.SAVE", null, this,
                Radio93363_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio93363_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick (int trackIndex){
        if (trackIndex < 0) {
            // Probably tapped empty space below any rows.
            return;
        }
        playTrack(trackIndex);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu (ContextMenu menu, int itemIndex){
        // Group ids are the action codes onContextItemSelected switches on and item ids carry the
        // row index. Track info (group 6) is offered only for a non-null item, and the ringtone
        // entry also needs a phone.
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item!=null){
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);}
            else {menu.setHeaderTitle(R.string.audio_context_menu_title);}
            if (canSetRingtone && hasTelephony()){
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);}
            if (canSetNotificationSound){
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);}
            if (canSetAlarmSound){
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);}
            if (canShare){
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);}
        }
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Radio93363_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    protected boolean isParentReachable(){
        // Delegates to the shared static checker with the "material" key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // After the write-settings screen returns, the permission is checked again instead of
        // trusting resultCode; if granted and a request is pending it continues with
        // startSetRingtone, otherwise the request is dropped.
        switch (requestCode) {
        case WRITE_SETTINGS_REQUEST:
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    startSetRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
            break;

        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the playlist to the service and starts its current index, or 0 without a
            // playlist; pause and stop send the service's own actions and do nothing while the
            // service is unbound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist; otherwise
                // they just move the local index and redraw the rows, without starting playback.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle starts from the effective mode, which is the saved preference first,
                // so the button follows what was last chosen even before a playlist exists.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setSequenceMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setSequenceMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves on from this playlist's current repeat mode.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {    // called after user selects an item from a context menu
        // The item id is the row index and the group id the action; id -1 goes straight to the
        // superclass, as do unknown groups, while known groups return true even when their checks
        // stop them.
        int index = item.getItemId();

        if (index == -1) { return super.onContextItemSelected(item); }

        boolean handled = true;
        int menuGroup = item.getGroupId();    // enumerate menu groups

        switch (menuGroup) {
        // Ringtone, notification and alarm share one path: with write-settings already granted,
        // startSetRingtone goes on to the storage permission; otherwise the write-settings prompt
        // runs first and onActivityResult resumes the request.
        case 1:
            if (canSetRingtone) {
                if (canWriteSettings()) {
                    startSetRingtone(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;

        case 2:
            if (canSetNotificationSound) {
                if (canWriteSettings()) {
                    startSetRingtone(2, index);
                }
                else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;

        case 3:
                if (canSetAlarmSound){
                        if (canWriteSettings()) {
                    startSetRingtone(3, index);
                }
                else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;

        case 4:
                if (canShare){
                        Intent intent = null;
                // Shares the formatted text for the chosen row through a plain-text SEND intent;
                // the fallback message uses the station color name when the formatted text is
                // empty.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {
                        String message = formatNowPlaying(selectedItem);

                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, ThemeColors.getColorName(this, stationId));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", message);
                    }
                    else {    // shouldn't ever get here - null item instance
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {    // shouldn't ever get here - null items list instance
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        case 6:
            // Only stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);

                if (track != null) {
                    track.type.isLiveStream();
                    gettingTrackInfoItem = track;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            break;

        case 11:
            // Download then play: builds a PLAY intent for this row with the playlist id, the
            // manager's action prefix and the title, attaches a pending intent that reloads the
            // playlist file, and gives the result to the cache download. Live streams and items
            // that are not downloadable are skipped.
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);

                if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                    Intent autoplayIntent;
                    PendingIntent startPendingIntent;
                    int flags = 0;
                    int requestCode = RequestCodes.next();
                    Playlist itemPlaylist = playlist;
                    String name = track.title;

                    autoplayIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                    autoplayIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
                    autoplayIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                    if (itemPlaylist != null    ) {
                        autoplayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", itemPlaylist.id);
                    }
                    autoplayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93363_PlaylistManager.getActionPrefix());
                    if ((name != null) && !name.isEmpty()) {
                        autoplayIntent.putExtra("com.pridetia.britishradio.extra.TITLE", name);
                    }

                    Intent loadIntent = Radio93363_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                    autoplayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                            this, RequestCodes.next(), loadIntent, flags));
                    startPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, flags);
                    if (startPendingIntent != null) {
                        // Without a connected cache service the request goes in a DOWNLOAD intent
                        // with AUTOPLAY true, which starts that service.
                        if (cacheService != null) {
                            cacheService.startDownload(track.uri, false, true, startPendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", startPendingIntent);

                            startService(downloadIntent);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
            break;

        case 12:
            // Plain download without autoplay, through the connected service or a DOWNLOAD intent
            // with AUTOPLAY false.
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);

                if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(track.uri);
                    }
                    else {    // cache service not yet running
                        Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;

        case 13:
            // Cancelling needs a connected cache service; without one nothing happens.
            if ((playlist != null) && (cacheService != null)) {
                AudioItem track = playlist.getItem(index);

                if (track != null) {
                    cacheService.cancelDownload(track.uri);
                }
            }
            break;

        case 14:
        case 15:
            // Same as tapping the row.
            playTrack(index);
            getEventPrefix();
            getActivityTitleForAnalytics();
            break;

        case 16:
            // Pause and stop act only when the row is the current item of the playlist the service
            // is playing, with autoplay turned off first.
            if (audioService != null) {
                if ((playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

        case 17:
            if (audioService != null) {
                if ((playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

        case 18:
            // Resets a track's saved progress to 0: for the current row of the active playlist
            // playback stops first, otherwise only the cache entry is reset, which needs the cache
            // service. Both cases need the playback service, and rows redraw only if something
            // changed.
            if (audioService != null) {
                boolean changedProgress = false;

                if (playlist != null) {
                    if ((playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(index), 0);
                        }
                        changedProgress = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUrl(index), 0);
                        changedProgress = true;
                    }
                    if (changedProgress) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

        case 19:
            // Deletes the cached file through the connected service, or through a DELETE intent
            // that starts it.
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);

                if (track != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(track.uri);
                    }
                    else {
                        Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;

        default:
            handled = false;
            break;
        }
        if (!handled) {
            return super.onContextItemSelected(item);
        }
        else {
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93363_activity_title);

        // Inflates the radio controls into the stub; with NO_ID the inflated root keeps the id
        // from its own layout, and a failed inflate hides the stub.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop route their clicks to onClick; previous, next, shuffle and repeat
        // ids are handled there too when present.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list keeps a fixed size and a vertical linear layout; its adapter comes later from
        // refreshTrackList.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = ThemeColors.getAccentColor(this);
        }

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            // Restores dialog and menu state; a saved fetch item means a fetch was interrupted,
            // which also counts as restoring track info and makes loadPlaylist use a 0 age limit.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();

        if (intent != null) {
            // The auto-play index is read only on a fresh start, never on recreation.
            autoPlayTrackIndex = savedInstanceState == null ?
                    intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnStart = (savedInstanceState == null) && !fromNotification; // don't play automatically when restoring state or coming back via the notification

        // When the manager is idle, an expandable playlist is loaded from its saved file, and any
        // other playlist is built at once from the resource arrays and shown. When the manager is
        // busy its broadcast will deliver the playlist, so only the spinner is restarted if it is
        // expanding.
        if( ! Radio93363_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93363_track_types, R.array.Radio93363_track_files);
            if ( playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch with no info dialog passes 86400000 ms, that is 24
                // hours.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio93363/radio_playlist_461289_504518_93363";
                Playlist.PlaylistExpander withFiles =
                        expander.withResources(this, R.array.Radio93363_track_files, R.array.Radio93363_track_titles,
                                R.array.Radio93363_track_descriptions, R.array.Radio93363_track_types);

                withFiles.expandMode = Playlist.ExpandMode.AUTOMATIC;

                withFiles.shuffleMode = getShuffleMode();
                withFiles.repeatMode = Playlist.RepeatMode.OFF;
                withFiles.ownerClassName = getClass().getName();
                playlist = withFiles.build();
                refreshTrackList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio93363_track_types, R.array.Radio93363_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio93363_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColor(-1);    // -1 indicates to derive color from theme
    }

    @Override
    protected Dialog onCreateDialog(int id){
        // The progress dialog is indeterminate; cancelling it cancels the running fetch and
        // removes the dialog so the next showDialog builds a new one. The info dialog's view is
        // kept in trackInfoView for onPrepareDialog, and OK or cancel clears showingTrackInfo.
        switch (id) {
        case GETTING_TRACK_INFO_DIALOG:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage( getString(R.string.getting_track_info));
            progress.setIndeterminate (true);
            progress.setOnCancelListener (new
                                                  DialogInterface.OnCancelListener() {

                                                      @Override
                                                      public final void onCancel(DialogInterface dialog) {
                                                          // Request that the info task stop.
                                                          if (infoTask != null) {
                                                              ((AsyncTask)infoTask).cancel(true);
                                                              // Nothing is cleared when no fetch is running.
                                                              infoTask = null;
                                                              gettingTrackInfoItem = null;
                                                              removeDialog(GETTING_TRACK_INFO_DIALOG);
                                                          }
                                                      }
                                                  });
            return (Dialog)progress;

        case TRACK_INFO_DIALOG:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = (View)factory.inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();

        default:
            break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced to an always-visible action with its icon; refresh is kept only when
        // needRefreshAction is set, and a spinner requested before the menu existed starts now.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops references; unbinding and unregistering happen in
        // onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        String name;
        String message;
        // Handle item selection
        boolean handled = true;
        // goto_current_track only shows a toast. Refresh saves the scroll position first so
        // refreshTrackList can restore it once the expanded playlist arrives.
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            savePlaybackPosition();
            expandPlaylist();

            getEventPrefix();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            // The repeat items need a playlist; without one they pass to the superclass.
            if (playlist != null) {
                message = null;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                handled = true;
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                message = null;
                setRepeatMode(Playlist.RepeatMode.OFF, message);
                handled = true;
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                message = null;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                handled = true;
            }
            else {
                handled = false;
            }
            break;

        case R.id.share:
            // With a current track in the service the message is its now-playing text plus the URI
            // for remote items; otherwise the playlist's current item is formatted, and an empty
            // result falls back to the station color name.
            message = "";

            if ((audioService != null) && audioService.hasCurrentTrack()) {
                name = audioService.getNowPlayingText();

                if ((name != null) && (name.length() > 0) && !name.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, name);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if ((currentItem != null) && currentItem.isRemote()) {
                    if (message.length() > 0  ) {
                        message = message + " ";
                    }
                    message = message + currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                // The service isn't active, so describe the playlist's current item.
                message = formatNowPlaying(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, ThemeColors.getColorName(this, stationId));
            }

            Intent intent = new Intent("android.intent.action.SEND");

            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", message);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            // The shuffle items change the mode without a toast and still pass the item on to the
            // superclass.
            message = null;
            setSequenceMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            message = null;
            setSequenceMode(Playlist.ShuffleMode.SHUFFLE, message);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent( audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if (!handled){
            if (super.onOptionsItemSelected(item)){
                return true;
            }
            else{
                return false;
            }
        }
        else{
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playlist state each time the screen loses the foreground.
        savePlaybackPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TRACK_INFO_DIALOG:
            // Each of artist, album, year, stream and description shows its heading, rule and text
            // only when non-empty; a missing title shows the no-title string.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView infoView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoArtist);
                        infoView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoAlbum);
                        infoView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoYear);
                        infoView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }


                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoShoutcast);
                        infoView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoDescription);
                        infoView.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the view has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case GETTING_TRACK_INFO_DIALOG:
            // Starts the fetch when the progress dialog is shown. Live streams fetch stream
            // metadata unless isNewHtml rejects the URL, which shows empty info at once; other
            // items read tags from an asset descriptor or from their URL, and every path ends by
            // removing the progress dialog and showing the info dialog on the handler.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        StreamMetadataTask downloader = new StreamMetadataTask(new StreamMetadataTask.Listener() {
                            @Override
                            public final void onMetadataLoaded(final ShoutcastInfo result, String badHtml) {
                                // A reported badHtml value is remembered so the next request for a
                                // matching URL skips the fetch.
                                if (badHtml != null) {
                                    lastBadHtml = badHtml;
                                }
                                showTrackInfo(item, result);
                            }
                        });
                        infoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {    // ! item.source.isLive()
                    gettingTrackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfoLoaded(final AudioItem result) {

                            // The listener may run off the main thread, so the dialog work is
                            // posted through handler.
                            gettingTrackInfoItem = null;
                            infoTask = null;
                            if (handler != null) {
                                handler.post( new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        // A null result falls back to the item title with empty
                                        // artist, album and year.
                                        if (result != null) {
                                            trackInfoTitle = result.title;
                                            trackInfoArtist = result.artist;
                                            trackInfoAlbum = result.album;
                                            trackInfoYear = result.year;
                                        }
                                        else {
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            // The asset path is the playlist folder, a slash and the item's uri
                            // when the folder is non-empty. Example: folder a and uri b.mp3 open
                            // a/b.mp3.
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            if ((folder != null) && !"".equals(folder)) {
                                fileName = (new StringBuilder(folder)).append("/").append(fileName).toString();
                            }
                            assetTask.execute(new AssetFileDescriptor[]{ getResources().getAssets().openFd(fileName)});
                        }
                        catch(IOException ie) {
                            // If the asset cannot be opened the info dialog still appears, with
                            // only the item title and description.
                            ie.printStackTrace();
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post( new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else {    // ! item.isAsset()
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no item to fetch, the progress dialog is swapped for the info dialog
                // showing the fields already held.
                if (handler != null) {
                    handler.post( new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
            break;

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone types from startSetRingtone; a grant sets the
        // matching sound for pendingTrackIndex, and the pending values are cleared whatever the
        // outcome.
        switch (requestCode) {
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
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
        // Only for expandable playlists: refreshes ads, then re-expands when the manager reports
        // EXPANDED or reloads a SAVED playlist with a 1000 * 60 * 60 * 24 = 86400000 ms age limit.
        if (!playlistExpandable) {
            return;
        }
        AdManager.refresh();

        PlaylistStatus status = Radio93363_PlaylistManager.getStatus(this);

        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED) {
            loadPlaylist( 1000 * 60 * 60 * 24);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way.
        retainingConfig = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Keys here are the ones onCreate reads back; the scroll offset is taken from the live
        // view only while the info dialog is showing.
        if (gettingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollable = trackInfoView.findViewById(R.id.scrollview);

            if (scrollable != null) {
                trackInfoScrollY = scrollable.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds the cache service on every start, matching the unbind in every onStop, and binds
        // the playback service only when it is neither bound nor pending.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            int servicePlayerType = PLAYER_TYPE_STREAM;

            bindRequested = true;

            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", servicePlayerType);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so starts and stops stay balanced.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.pridetia.britishradio.Radio93363.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction( "com.pridetia.britishradio.Radio93363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction( "com.pridetia.britishradio.Radio93363.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction( "com.pridetia.britishradio.Radio93363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction( "com.pridetia.britishradio.Radio93363.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory( Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Redraws the controls at once when the playback service is still bound from before.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        unbindService(cacheConnection);
        cacheBound = false;

        if (playlistExpandable && !Radio93363_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancels a running cache check so it does not touch the list after the screen stops.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound) {
            // Clearing bindRequested lets the next onStart bind again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress updates and the paused blink stop with the screen; onStart's refresh and
        // the next service connection start them again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (blinkScheduler != null) {
            blinkScheduler.stop();
        }

        // Cleared so both views are looked up again after a restart, and so updateNowPlayingUi
        // sets the title on the next connection.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int mainSwatch, int accentSwatch){
        // A main swatch of -1 leaves the controls background alone; the accent swatch goes on to
        // applyThemeColor, where -1 again means take the theme color.
        if (mainSwatch != -1) {
            toolbarColor = mainSwatch;

            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accentSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks each playlist item's cache entry against the files on disk and the service's playback
     * state, returning true when any entry changed so onPostExecute redraws the list. The activity
     * field must be set before execute, since doInBackground reads it without a null check.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio93363 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean didCheckFiles = false;

            // Needs both a playlist and a connected cache service; otherwise it returns false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty(), so no row is treated as the current one.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();

                    for (int index = 0; index < numItems; ++index) {
                        if (isCancelled()) {break;}

                        final AudioItem item = activity.playlist.getItem(index);

                        if (item == null) {
                            continue;
                        }
                        String itemUrl = item.uri;
                        boolean isMember = item.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(itemUrl)) {
                            CacheItem cacheEntry = activity.cacheService.getItem( itemUrl);

                            // A cached entry whose file is gone loses its flag; with caching off
                            // the file is never looked for, so every cached entry loses it.
                            if (cacheEntry.cached) {
                                boolean fileExists = false;

                                if (useCache) {
                                    // Ensure download operation completed, leaving a local copy.
                                    fileExists = activity.cachedFileExists(itemUrl);
                                }
                                if ( ! fileExists) {
                                    activity.cacheService.setItemFlag(itemUrl, false);
                                    didCheckFiles = true;
                                }
                            }
                            else {    // ! entry.permanent
                                // A DOWNLOADED entry gains the flag when its file exists and goes
                                // back to NONE otherwise.
                                if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (useCache) {
                                        // Ensure download operation completed, leaving a local copy.
                                        fileExists = activity.cachedFileExists(itemUrl);
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    didCheckFiles = true;
                                }
                            }

                            CacheItem.CacheState state = cacheEntry.state;

                            // With auto-download on, queued items that are downloadable and not
                            // live start downloading; a PLAYING or STREAMING entry that is not the
                            // service's current item becomes STOPPED and skips the rest of this
                            // pass.
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if ( !samePlaylist || !isMember) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    didCheckFiles = true;
                                    continue;
                                }
                            }
                        }

                        // The current item of the active playlist gets STREAMING, PLAYING or
                        // PAUSED from the service state; a stopped service changes nothing here.
                        if (samePlaylist && isMember) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus( itemUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                }
                                didCheckFiles = true;
                                continue;
                            }
                            if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                didCheckFiles = true;
                            }

                        }
                    }
                    return new Boolean(didCheckFiles);
                }
                else {    // service is not bound

                    // Without the playback service only the file checks run, and play states are
                    // left as they are.
                    int numItems = activity.playlist.size();

                    for (int index = 0; index < numItems; ++index) {
                        if (isCancelled()) {break;}

                        AudioItem item = activity.playlist.getItem(index);

                        if (item == null) {

                            continue;
                        }
                        String itemUrl = item.uri;

                        if (activity.cacheService.hasItem(itemUrl)) {
                            CacheItem cacheEntry = activity.cacheService.getItem(itemUrl);

                            if (cacheEntry.cached) {
                                boolean fileExists = false;

                                if (useCache) {
                                    // Ensure download operation completed, leaving a local copy.
                                    fileExists = activity.cachedFileExists(itemUrl);
                                }
                                if ( ! fileExists) {
                                    activity.cacheService.setItemFlag(itemUrl, false);
                                    didCheckFiles = true;
                                }
                            }
                            else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;

                                if (useCache) {
                                    // Ensure download operation completed, leaving a local copy.
                                    fileExists = activity.cachedFileExists(itemUrl);
                                }
                                if (fileExists) {
                                    activity.cacheService.setItemFlag( itemUrl, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus( itemUrl, CacheItem.CacheState.NONE);
                                }
                                didCheckFiles = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(didCheckFiles);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object checkedFiles) {
            // Rows redraw only when the task finished without being cancelled and reported a
            // change.
            if ( !isCancelled() && ((Boolean)checkedFiles).booleanValue()) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
