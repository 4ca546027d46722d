/*
 * Shows a radio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and drives playback through a bound AudioService while a bound AudioCacheService tracks
 * downloaded and cached files. Loading, expanding and saving the playlist run as service intents
 * to Radio93352_PlaylistManager, and the results come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps in the shared playlist and reattaches it to the player.
 * Playback state, position and now-playing text reach the UI through AudioServiceReceiver, which
 * ignores events unless the service's playlist is this screen's. onStart binds both services and
 * registers the receivers, and onStop unbinds and unregisters them. Context-menu actions set
 * system sounds after write-settings and storage permission checks, share text, fetch track info
 * into a dialog through background tasks, and control downloads.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Playlist of audio items
 *
 */
public class Radio93352 extends AndromoActivity
        implements View.OnClickListener,
                   AudioListAdapter.ItemClickListener,
                   AudioListAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it about reachability with
     * the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Stays -1 until onCreate replaces it with the theme accent; the share actions turn it into a
     * colour name for their fallback text.
     */
    int defaultAccent = -1;                         // Default accent color
    /**
     * Holds the muted swatch colour from onToolbarSwatchReady, which is also painted as the
     * background of the music controls.
     */
    private int toolbarColor;

    /**
     * Mirrors the last text given to setTrackTitle, so it survives a restore through
     * onSaveInstanceState and lets the Stopped and now-playing handlers tell whether the title
     * already shows the no_track text.
     */
    private String statusText;                      // Saved playback/status text
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheConnection when the cache service connects, and cleared on disconnect and in
     * onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop, so a sync never reports back to a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to fill in fields and read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved across restarts and re-applied after the
     * description is laid out.
     */
    int trackInfoScrollY;

    /**
     * These strings are the content of the track info dialog; showTrackInfo or AssetResultListener
     * fill them, onPrepareDialog shows them, and onSaveInstanceState carries them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is pending; onCreate reads it back from the saved state to
     * detect that a fetch was interrupted by recreation.
     */
    AudioItem trackInfoItem;

    /**
     * The running info task, cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Written from MetadataResultListener and read on the UI thread, so it is volatile; it holds
     * the last stream URL whose status page could not be parsed.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources can be expanded by the playlist manager; it decides whether
     * the playlist is loaded and saved asynchronously or built in place.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh start not launched from a notification; consumed once, by onServiceConnected
     * or refreshPlaylistView, to start the first track.
     */
    private boolean autoStartPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Kept only when the options menu has a refresh item; updateRefreshMenu and
     * hideRefreshProgress expand and collapse its action view as a progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the options menu existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession playlistTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Together with pendingItemIndex, holds a system-sound request across the permission and
     * confirmation dialogs; -1 in both means nothing is pending.
     */
    private int pendingSoundType  = -1;
    private int pendingItemIndex  = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast           = null;
    /**
     * Both colours start from one fixed value and are replaced by applyToolbarColor once a theme
     * or swatch colour is known.
     */
    private int currentColor      = -536870913;
    private int accentTint        = -536870913;
    /**
     * serviceBound and serviceBinding together stop onStart and playTrack from binding the player
     * service twice.
     */
    private boolean serviceBound  = false;
    private boolean serviceBinding = false;
    /**
     * Ringtone, notification and alarm items are added to the context menu only when their flag is
     * set; sharing starts enabled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canSetShare = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blinker tick, so the current time text alternates between visible and
     * invisible.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so posted runnables run on the UI thread even when the post comes
     * from a background task callback.
     */
    private final Handler handler = new Handler();
    /**
     * Taken from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh create, or -1; it outranks
     * autoStartPending and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Listener connected to AudioService
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * {@inheritDoc}
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service reference comes from the binder's serviceRef; the steps below check it
            // for null before use.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Update the state of the buttons, etc.
            refreshPlaybackUi();

            // refreshPlaybackUi only sets buttons and time, so a service that is already paused on
            // this playlist also needs the blinker stopped here.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();

                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty player takes this screen's playlist; a player already holding the same
                // playlist is kept, and this screen adopts the service's instance instead, so both
                // work on one object and the adapter shows the live state.
                if ((servicePlaylist == null) ||
                    (servicePlaylist.size() == 0)) {
                    // Hand our playlist to the service
                    audioService.setPlaylist(playlist);
                    // The same player type value 3 is written each time this screen hands the
                    // service a playlist, along with turning the service's own auto play off.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // If the player is in sync with what the user is currently listening to
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto play may start only when nothing would be interrupted: the player is
                // stopped, or paused on another playlist. Example: paused on this same playlist
                // gives false, so a returning user keeps the paused track.
                boolean canAutoPlay = audioService.isStopped() ||
                                      (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));

                // autoPlayTrack wins over autoStartPending, and both are cleared even when
                // playback could not start, so each request fires at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }

                    autoStartPending = false;
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still holds the last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Listener connected to AudioCacheService
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * {@inheritDoc}
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // On connect the shared "audio_cache.dat" file is selected, then mergeAndDelete is
            // called with this screen's own cache file name.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93352_cache.dat");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing playlistTask with the binding drops the session tied to the old connection.
            cacheBound = false;
            playlistTask = null;
        }
    };

    /**
     * Blinks the current time text
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        /**
         * {@inheritDoc}
         */
        @Override
        public final void run() {
            // Each tick shows the time if titleVisible is set and hides it otherwise, then flips
            // the flag; nothing happens before the time view has been found.
            if (timeCurrentView != null) {
                if (titleVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Handler for progress updates (audioService must be actively bound)
     */
    private Runnable progressUpdater = new Runnable () {
        // Reschedules itself every 1000 ms while the service reports playing, and stops
        // rescheduling otherwise. It posts on the seek bar when there is one, else on the time
        // view. A position of -1 means no position and shows "0:00".
        public final void run () {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying() == true) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * AudioService receiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * {@inheritdoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the player broadcasts registered in onStart: state, position, now-playing
            // text, track change and error.
            String intentAction = intent.getAction();

            // Only respond to events that affect the playlist we're playing
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extra holds an enum constant name, parsed with valueOf, so it must match
            // AudioService.PlaybackState exactly.
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                int playerType = intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing: shows the service's now-playing text, switches to the pause
                    // button, starts the blinker and resets position to zero before audio arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ((blinker != null) &&
                            (timeCurrentView != null)) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Playing: refreshPlaybackUi restarts the once-a-second progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if ((blinker != null) &&
                            (timeCurrentView != null)) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused: stopping the blinker leaves the time in whichever visibility the
                    // last tick set.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.stop();
                        }

                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if ((blinker != null) &&
                            (timeCurrentView != null)) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A title that already shows the no_track text is kept; any other title is
                        // blanked when playback stops.
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Both the live cycling indicator, and various state flags will be affected by playback state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The seek position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // An empty or missing text becomes the no_track string. A real text is blanked
                // when the player is stopped and the title is not no_track. Example: stopped,
                // title "Song A", new text "Song B" gives an empty title.
                String newStatusText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");

                if ((newStatusText == null) ||
                    (newStatusText.length() == 0)) {
                    newStatusText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();

                    if ((state == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        newStatusText = "";
                    }
                }

                setTrackTitle(newStatusText);
            }
            else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(intentAction)) {
            }
            else if ("com.pridetia.britishradio.broadcast.ERROR".equals(intentAction)) {
                // A missing error message leaves the current title as it is.
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * AudioCacheService receiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * {@inheritdoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * SetRingtoneService receiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * {@inheritdoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            }
            else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * PlaylistManager receiver (asynchronous loading/saving)
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the loaded playlist by matching the old version against the new one to avoid
         * changing the current audioService connected track (if any)
         */
        @SuppressWarnings("ConstantConditions")
        private void applyLoadedPlaylist() {
            // Reads the playlist field, which the caller has just replaced. If the service's old
            // playlist no longer matches it and is not the same list, nothing is attached.
            // Otherwise the current track is located: first the old index, if it still points at
            // the service's current item; else that item's position in the new list; else its URI.
            // Example: the service plays item X, old index is -1, X sits at 5 in the new list, so
            // the new current index becomes 5.
            Playlist newPlaylist = playlist;

            if ((audioService != null) && (newPlaylist != null)) {
                Playlist oldPlaylist = audioService.getPlaylist();

                if (oldPlaylist != null) {
                    Playlist.prepare();

                    if (!oldPlaylist.matches(playlist)) {
                        if (!oldPlaylist.isSameAs(newPlaylist)) {
                            return;
                        }

                        int track = oldPlaylist.getCurrentIndex();

                        if ((track == -1) ||
                            !AudioItem.areSame(oldPlaylist.getItem(track), audioService.getCurrentItem())) {
                            // If we can't match the old signature with the old track index,
                            // try to match the old signature with the new array
                            AudioItem oldTrack = audioService.getCurrentItem();

                            track = (oldTrack != null) ? newPlaylist.indexOf(oldTrack) : -1;

                            // If we can't match the new track with the old, try matching by URL
                            if ((track == -1) && (oldTrack != null)) {
                                track = newPlaylist.indexOfUri(oldTrack.uri);
                            }
                        }

                        // An index that cannot be found (-1) or is out of range leaves the new
                        // playlist's current index untouched.
                        if (newPlaylist.isValidIndex(track)) {
                            newPlaylist.setCurrentIndex(track);
                        }
                    }

                    // Copies the live state so the new playlist's view of playing or paused
                    // matches the service.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }

                // Note: service expects playlist to be attached
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 3;
            }
        }

        /**
         * {@inheritdoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // All branches act on PlaylistManager broadcasts started by loadPlaylist,
            // expandPlaylist or savePlaylist.
            String intentAction = intent.getAction();

            if ("com.pridetia.britishradio.Radio93352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Worked out from the playlist before it is replaced: true when the service has no
                // playlist or the same list.
                boolean isPlaylistPlaying = (audioService != null) &&
                                            ((audioService.getPlaylist() == null) ||
                                             audioService.getPlaylist().isSameAs(playlist));
                // Loaded playlists always start with repeat off; shuffle comes from
                // getPlaylistMode, so the saved preference wins.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The playlist is not in the intent; it is taken from
                // Radio93352_PlaylistManager.getSharedPlaylist, the same place savePlaylist and
                // expandPlaylist put theirs with setSharedPlaylist. A null result leaves the
                // screen unchanged.
                Playlist loadedPlaylist = Radio93352_PlaylistManager.getSharedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist();
                    refreshPlaylistView();

                    // The loaded list, with its new modes and current index, is written back at
                    // once.
                    savePlaylist();

                    if (isPlaylistPlaying) {
                        // Connect it to the audio player
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) &&
                        isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.pridetia.britishradio.Radio93352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved playlist could be used, so it is rebuilt from the track resources.
                expandPlaylist();
            }
            else if ("com.pridetia.britishradio.Radio93352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same steps as the loaded branch without savePlaylist; expandPlaylist asks the
                // manager to save after expanding.
                boolean isPlaylistPlaying = (audioService != null) &&
                                            ((audioService.getPlaylist() == null) ||
                                             audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio93352_PlaylistManager.getSharedPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist();
                    refreshPlaylistView();

                    if (isPlaylistPlaying) {
                        // Connect it to the audio player
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh indicator is stopped even when no playlist came back.
                hideRefreshProgress();
            }
            else if ("com.pridetia.britishradio.Radio93352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            }
            else if ("com.pridetia.britishradio.Radio93352.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The status extra is an enum constant name parsed with valueOf; only an expand
                // error stops the refresh indicator, as load and save errors never started it.
                String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;  // Do nothing

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when parentChecker reports it for the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns the formatted track text
     *
     * @param item
     * @return
     */
    private String formatTrackText(AudioItem item) {
        // Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
        // three are empty, and appends the URI for remote items. Example: title "Song", artist
        // "Band", year "1999", no album gives "Song (Band, 1999)". With no title the URI alone is
        // used. The result is always wrapped in the listening_to string.
        String trackText = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                trackText = item.title;

                String artist = item.artist;
                String album  = item.album;
                String year   = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum  = (album != null) && (album.length() > 0);
                boolean hasYear   = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";

                    if (hasArtist) {
                        trackText += artist;

                        if (hasAlbum) {
                            trackText += ", " + album;
                        }

                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackText += album;

                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackText += year;
                    }

                    trackText += ")";
                }

                // Remote items add their URI after a space so the shared text carries a link.
                if (item.isRemote()) {
                    if (trackText.length() > 0) trackText += " ";

                    trackText += item.uri;
                }
            }
            else if ((item.uri != null) &&
                     (item.uri.length() > 0)) {
                trackText = item.uri;
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Check permission, show the rationale/confirmation dialog or raised the permission request
     * dialog
     *
     * @param soundType   Sound type
     * @param itemIndex   Item index
     */
    private void setSoundWithPermission(int soundType, int itemIndex) {
        // The request is stored first because the dialog callbacks, onRequestPermissionsResult and
        // onActivityResult read it back.
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Menu codes 1, 2 and 3 map to sound types 1, 2 and 4, the values getSoundTypeName
            // accepts; passing 3 straight through would throw.
            switch (soundType) {
                case 1:
                    setSystemSound(itemIndex, 1);
                    break;

                case 2:
                    setSystemSound(itemIndex, 2);
                    break;

                case 3:
                    setSystemSound(itemIndex, 4);
                    break;

                default:
                    break;
            }

            // Cleared after a direct success so a later permission result cannot replay this
            // request.
            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Explain to the user why we need to set the system sound
            String message = getString(R.string.file_save_permission_request);

            // The rationale dialog asks again only on OK; Cancel or dismissing clears the pending
            // request.
            showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the menu code 1 to 3, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Radio93352.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingSoundType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                });
        }
        else {
            // Asks directly, with the menu code as request code, when no rationale is needed.
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                soundType);
        }
    }

    /**
     * Loads the playlist, calling {@link PlaylistManagerReceiver} methods that ultimately
     * will result in a call to refreshPlaylistView().
     *
     * @param maxAge    Allowable age of saved playlist
     */
    private void loadPlaylist(long maxAge) {
        // Load the playlist
        Intent intent = new Intent("com.pridetia.britishradio.Radio93352.PlaylistManager.action.LOAD", null, Radio93352.this,
                               Radio93352_PlaylistManager.class);

        // Same file name as savePlaylist and expandPlaylist, so load, save and expand all work on
        // one stored playlist.
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93352_playlist.json");
        // Saved playlists older than maxAge are expected to be refused; onCreate passes 0 when a
        // track info dialog was showing or being fetched, and 86400000 ms, one day, otherwise.
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Displays the track info dialog
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the pending fetch first, so onSaveInstanceState no longer records a fetch in
        // progress.
        trackInfoTask = null;
        trackInfoItem = null;

        // Since this may be called by a shared task, remember to show it on the UI thread
        if (handler != null) {
            // Called from task callbacks, so the dialog work is posted to the UI thread handler.
            handler.post(new Runnable() {
                public final void run() {
                    // Closes the progress dialog before the info dialog opens.
                    removeDialog(3);

                    String description = "";
                    String line        = System.getProperty("line.separator");

                    // Only real stream data adds text: the song title joins the item title after a
                    // blank line, and the status lines list online state, current and unique
                    // listeners, peak, maximum and bitrate. An empty result leaves only the item
                    // title.
                    if ((info != null) &&
                        (info != ShoutcastInfo.empty())) {
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                       ? item.title + line + line + info.getSongTitle()
                                       : item.title;
                        description    = getString((info.status != 0) ? R.string.metadata_status_online
                                                                      : R.string.metadata_status_offline) +
                                         line +
                                         getString(R.string.metadata_current_listeners,
                                                   info.currentListeners, info.uniqueListeners) + line +
                                         getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                         line + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                         line + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // Streams have no artist, album or year tags, so those sections are blanked
                    // and onPrepareDialog hides them.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Updates the current playlist shuffle mode
     *
     * @param shuffleMode    New shuffle mode
     * @param message        Message to display, if any
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update the audioService and options menu
        if (playlist != null) {
            // The screen's and the service's playlists may be different objects, so both are
            // updated, and the choice is saved under "PLAYLIST_MODE", which getPlaylistMode reads
            // first.
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Remember settings
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        // Update the UI
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Toggles the repeat mode
     *
     * @param repeatMode    New repeat mode
     * @param message       Message to display, if any
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update the audioService and options menu
        if (audioService != null) {
            // The service gets the mode through its setter; the screen's playlist field is set
            // directly.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Remember settings
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored under "REPEAT_MODE" in the shared preferences file from getPrefs.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Update the UI
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Displays the confirmation dialog
     *
     * @param message  Message to display
     * @param onClick  Click handler
     * @param onCancel Cancel handler
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // OK and Cancel share one listener, which tells them apart by the button code; onCancel
        // covers back and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * Updates the play/pause buttons in the UI
     *
     * @param isPlaying   True if playing, false if stopped or paused
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playback is running and the service is on this screen's
        // playlist; otherwise play is shown.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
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
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the supplied URL is not the same as the currently displayed malformed web page URL
     *
     * @param url   URL of the newly fetched web page
     *
     * @return True if it's a new page, false otherwise
     */
    private boolean isDifferentFromLastHtml(String url) {
        // Null URLs count as not different; any other URL is new unless it equals the last
        // unparseable page.
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Checks whether the app has WRITE_SETTINGS permission
     *
     * @return True if it does, false if it doesn't
     */
    private boolean canWriteSettings() {
        // Before Android M no runtime check exists, so permission is assumed.
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * Displays the WRITE_SETTINGS permission request dialog
     *
     * @param type          Type of ringtone
     * @param selectedItem  Selected item to set as system sound
     */
    private void requestWriteSettings(int type, int selectedItem) {
        // The pending request survives the trip to the system settings screen and is replayed in
        // onActivityResult.
        pendingSoundType = type;
        pendingItemIndex = selectedItem;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            // The package URI opens this app's write-settings page; the result
                            // comes back to onActivityResult with request code 50.
                            intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingSoundType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingSoundType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Displays a short Toast message
     *
     * @param message   Message to display
     */
    private void showToast(String message) {
        // One Toast is reused, so quick messages replace each other instead of queuing; empty
        // messages are ignored.
        if ((message != null) &&
            (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Radio93352.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the toolbar color to the controls
     *
     * @param color     New color, or -1 to use the toolbar theme's color
     */
    private void applyToolbarColor(int color) {
        // -1 means no colour given: the theme's primary colour is used. Without a toolbar theme
        // currentColor keeps its previous value.
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (theme != 0) {
                Resources.Theme themedContext = ThemeUtils.obtainTheme(this, theme);

                color        = ThemeUtils.getPrimaryColor(themedContext);
                currentColor = color;
            }
        }
        else {
            currentColor = color;
        }

        // The accent starts as the current colour and is replaced by the theme accent when a
        // toolbar theme exists.
        accentTint = currentColor;

        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (theme != 0) {
            Resources.Theme themedContext = ThemeUtils.obtainTheme(this, theme);

            accentTint = ThemeUtils.getAccentColor(themedContext, currentColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, and the title and time texts take the
        // same colour.
        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(currentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(currentColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the specified audio item as the new ringtone
     *
     * @param selectedItem  Index of selected item to set as ringtone
     * @param type          Type of ringtone
     */
    private void setSystemSound(int selectedItem, int type) {
        // Checks, in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and for ringtones (type 1) a phone service; the first failing check shows a long
        // toast naming the sound type.
        boolean externalStorageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (!externalStorageReady) {
            String typeName = getSoundTypeName(type);

            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, typeName),
                           Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(selectedItem)
                               ? playlist.getItem(selectedItem) : null;

                if (item != null) {
                    boolean isStreaming = item.type.isLiveStream();

                    if (isStreaming) {
                        String typeName = getSoundTypeName(type);

                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, typeName),
                                       Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean hasPhone = hasPhoneService();

                        if (!hasPhone && (type == 1)) {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Set the ringtone
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                            // SetRingtoneService gets the item, the playlist folder and the type
                            // 1, 2 or 4 as extras.
                            ringtoneIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(ringtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets the text of the current time TextView
     *
     * @param timeText      Text to display
     */
    private void setTimeText(String timeText) {
        // Looked up lazily because onStop and the view stub can leave it null.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Plays the specified track
     *
     * @param position      Track list position
     */
    private void playTrack(int position) {
        // The index is set on the playlist before it is handed over, but the item is taken from
        // the adapter; with no adapter nothing plays even though the index changed.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null) {
            // Set up and start the playback handler, if it's not already started
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio93352.this,
                                               audioService.getClass());

                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);

                // The play intent starts the service; binding comes after, and onServiceConnected
                // then refreshes the UI.
                startService(intent);

                // Clear the title, then update it
                trackTitleView = null;

                // A bound service gets the UI refresh now; otherwise bindService and
                // onServiceConnected do it.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Sets the track title in the title TextView
     *
     * @param title     New title
     */
    private void setTrackTitle(String title) {
        // The text is kept even when the view is missing, so it can be saved and restored.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns the display name of a sound type
     *
     * @param type      Sound type
     * @return  Sound type name
     */
    private String getSoundTypeName(int type) {
        // Only 1 (ringtone), 2 (notification sound) and 4 (alarm sound) are valid; anything else
        // throws IllegalArgumentException.
        int typeName = 0;

        switch (type) {
            case 1:
                typeName = R.string.ringtone;
                break;

            case 2:
                typeName = R.string.notification_sound;
                break;

            case 4:
                typeName = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeName);
    }

    /**
     * Event name (Analytics)
     *
     * @return Event name
     */
    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expand the playlist
     */
    private void expandPlaylist() {
        // Seeds the shared slot with an expander-built playlist carrying path, modes and owner
        // class, then hands the manager the resource array ids. The manager is asked to save after
        // expanding, and the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent expandIntent = new Intent("com.pridetia.britishradio.Radio93352.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                                         Radio93352_PlaylistManager.class);

        // Expand resource-based track titles and locations and set the intent
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path  = "Radio93352/radio_playlist_461289_504518_93352";
        expander.expandMode  = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode  = Playlist.RepeatMode.OFF;
        expander.ownerClassName  = getClass().getName();

        Radio93352_PlaylistManager.setSharedPlaylist(expander.build());

        // Four parallel resource arrays hold files, titles, descriptions and types, presumably
        // indexed alike.
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93352_track_files);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93352_track_titles);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93352_track_descriptions);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93352_track_types);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93352_playlist.json");
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Starts the refresh indicator now, or flags it until the options menu exists.
        updateRefreshMenu();
    }

    /**
     * Updates all playlist-displaying surfaces
     */
    @SuppressWarnings("ConstantConditions")
    private void refreshPlaylistView() {
        // Before onCreate has found the list there is nothing to refresh.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this screen as click and context menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(Radio93352.this,
                                                         Radio93352.this,
                                                         Radio93352.this,
                                                         playlist,
                                                         R.layout.audio_list_row_radio93352));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" lives in getPreferences, the activity-private file written by
        // savePlaybackState, not in the shared file from getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Same auto-play rule as onServiceConnected; with neither request pending it returns
        // early. Without a service or playlist, autoStartPending stays set so the connection
        // callback can act on it.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoStartPending) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            // Reached after either request branch, so the start request fires at most once.
            autoStartPending = false;
        }
    }

    /**
     * Gets the activity preferences
     *
     * @return SharedPreferences or null
     */
    private SharedPreferences getPrefs() {
        // A named file shared by audio screens, unlike getPreferences, which is private to this
        // activity.
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get the playlist shuffle mode (sequential by default)
     *
     * @return Playlist mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // valueOf throws if the saved name is not a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = null;

        // The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;

        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the current playback state
     */
    private void savePlaybackState() {
        // The first fully visible row, or 0 when none is, is saved as "listIndex" for
        // refreshPlaylistView; the playlist's state and current track are stored beside it.
        if (layoutManager != null) {
            int firstVisibleItemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);

                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playbackState.name());

                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if its playlist is the same as the one the player is currently playing
     *
     * @return True if it is, false if not
     */
    private boolean isPlayingThisPlaylist() {
        // Both the service and a playlist are needed; the comparison uses isSameAs, not object
        // identity.
        return (audioService != null) && (playlist != null) &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Determines if the host device has SOME kind of phone service
     *
     * @return True if it does, false if it doesn't
     */
    private boolean hasPhoneService() {
        // Without a TelephonyManager a phone is assumed; with one, only PHONE_TYPE_NONE counts as
        // no phone.
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasPhone           = true;

        if (telephony != null) {
            hasPhone = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    /**
     * Updates the refresh menu item, if refreshMenuItem is valid. Otherwise, just
     * flags startProgressWhenReady to true.
     */
    private void updateRefreshMenu() {
        // Expanding the refresh item's action view is the progress indicator; before the menu
        // exists the request is stored for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            startProgressWhenReady = false;

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh action
     */
    private void hideRefreshProgress() {
        // Always clears the deferred flag, so a hidden indicator is not started later by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Updates the user play time and buttons
     */
    private void refreshPlaybackUi() {
        // Does nothing unless the service plays this playlist. Without a current track only the
        // time is reset; the buttons are updated in both cases.
        if ((audioService != null) &&
            isPlayingThisPlaylist()) {
            if (!audioService.hasCurrentTrack()) {
                setTimeText("0:00");
            }
            else {
                // playTrack nulls trackTitleView, which forces the now-playing text to be
                // reapplied here.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();

                setTimeText((currentPosition != -1) ? TimeFormatter.format(currentPosition)
                                                    : "0:00");

                if ((audioService.isPlaying() == true) &&
                    (timeCurrentView != null)) {
                    // Removing first keeps a single pending updater, so repeated refreshes do not
                    // speed up the ticks.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }

            // Update the buttons if the state was stopped/start or paused/playing
            boolean playbackStarted = audioService.isPlaying();

            updatePlayPauseButtons(playbackStarted);
        }
    }

    /**
     * Saves the current playlist
     */
    private void savePlaylist() {
        // Save the playlist
        Intent intent = new Intent("com.pridetia.britishradio.Radio93352.PlaylistManager.action.SAVE", null, this,
                                   Radio93352_PlaylistManager.class);

        // The shared playlist is set before the service starts, so the manager finds it when
        // handling SAVE.
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93352_playlist.json");
        Radio93352_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        // Play the selected track
        playTrack(position);

        // Analytics values
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id names the action and the item id carries the row position;
        // onContextItemSelected reads both back. Invalid positions get no menu items.
        if ((playlist != null) &&
            playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a phone service.
            if (canSetRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canSetShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93352_activity_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen. If permission now exists, the stored
        // request goes through setSoundWithPermission again, which still checks storage
        // permission; otherwise it is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingSoundType != -1) && (pendingItemIndex != -1)) {
                        setSoundWithPermission(pendingSoundType, pendingItemIndex);
                    }
                }
                else {
                    pendingSoundType = -1;
                    pendingItemIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // Play, pause and stop go to the service as start intents; prev and next go to the service
        // only when it plays this playlist, and otherwise move the local cursor.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Set up and start the playback handler, if it's not already started
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio93352.this,
                                                   audioService.getClass());

                    // Sends the playlist's current index, or 0 without a playlist, and player type
                    // 3.
                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
                                    (playlist != null) ? playlist.getCurrentIndex()
                                                       : 0);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    // Analytics values
                    getEventName();
                    getActivityTitleForAnalytics();

                    return;
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio93352.this,
                                                   audioService.getClass());

                    startService(intent);
                    return;
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio93352.this,
                                                   audioService.getClass());

                    startService(intent);
                    return;
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, Radio93352.this,
                                                   audioService.getClass());

                    startService(intent);
                    return;
                }
                else if (playlist != null) {
                    // Only the local cursor moves; nothing plays, and the list is redrawn to show
                    // the new current row.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio93352.this,
                                                   audioService.getClass());

                    startService(intent);
                    return;
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles from getPlaylistMode, so the saved preference, not the playlist field,
                // decides the next state.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                return;
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap steps on from the playlist's current mode.
                Playlist.RepeatMode oldMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.RepeatMode newMode = oldMode;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
                switch (oldMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));

                        break;

                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));

                        break;

                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));

                        break;

                    default:
                        break;
                }

                return;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu; -1 goes to the base class.
        int position = item.getItemId();

        if (position != -1) {
            Intent intent = null;

            switch (item.getGroupId()) {
                // Groups 1 to 3 check write-settings permission first; storage permission is then
                // handled by setSoundWithPermission.
                case 1: {
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }

                        return true;
                    }

                    break;
                }

                case 2: {
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }

                        return true;
                    }

                    break;
                }

                case 3: {
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }

                        return true;
                    }

                    break;
                }

                case 4: {
                    if (canSetShare) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);

                            if (selectedItem != null) {
                                String text = formatTrackText(selectedItem);

                                // A zero-length text falls back to a listening_to text naming the
                                // default accent colour.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                                     ThemeColors.getColorName(this, defaultAccent));
                                }

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);

                            return true;
                        }
                    }

                    break;
                }

                // Stores the item and opens the progress dialog; onPrepareDialog for dialog 3
                // starts the fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();

                            trackInfoItem = selectedItem;

                            showDialog(3);
                        }
                    }

                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if ((selectedItem != null) &&
                            selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream()) {
                            // Create the action to launch on download completion.
                            int playIntentKey = RequestCodes.next();

                            Playlist autoPlaylist = playlist;
                            String autoTitle = selectedItem.title;
                            Intent autoPlayIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null,
                                                               Radio93352.this, AudioService.class);

                            autoPlayIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

                            if (autoPlaylist != null) {
                                autoPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", autoPlaylist.id);
                            }

                            autoPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio93352_PlaylistManager.getActionPrefix());

                            if ((autoTitle != null) && !autoTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.pridetia.britishradio.extra.TITLE", autoTitle);
                            }

                            // Ensure the service is running when our track is ready for playback
                            Intent loadPlaylistIntent = Radio93352_PlaylistManager.buildLoadIntent(this, "Radio93352_playlist.json");

                            autoPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio93352.this, RequestCodes.next(),
                                                         loadPlaylistIntent, 0));

                            // The intent in a pending call to be launched when the file is ready
                            PendingIntent callback = PendingIntent.getService(this, playIntentKey,
                                                         autoPlayIntent, 0);

                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent carries the same callback.
                            if (callback != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, callback);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(),
                                                                AudioCacheService.class);

                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", callback);

                                    startService(downloadIntent);
                                }
                            }
                            else {
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                                // A null PendingIntent ends the action with an error toast.
                                return true;
                            }

                            // Analytics values
                            getEventName();
                            getActivityTitleForAnalytics();

                            return true;
                        }
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if ((selectedItem != null) &&
                            selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream()) {
                            // Downloads without auto play, through the bound service or a DOWNLOAD
                            // intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                                            null, getApplicationContext(),
                                                            AudioCacheService.class);

                                downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }

                            return true;
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling needs a bound cache service; without it the item is left alone.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    playTrack(position);

                    // Analytics values
                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;
                }

                case 16: {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if ((audioService != null) &&
                        (playlist != null)) {
                        boolean isAvailable = playlist.isSameAs(audioService.getPlaylist()) &&
                                              playlist.isCurrentIndex(position);

                        if (isAvailable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(), null,
                                                        Radio93352.this, audioService.getClass());

                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }

                case 17: {
                    if ((audioService != null) &&
                        (playlist != null)) {
                        boolean isAvailable = playlist.isSameAs(audioService.getPlaylist()) &&
                                              playlist.isCurrentIndex(position);

                        if (isAvailable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getStopAction(), null,
                                                        Radio93352.this, audioService.getClass());

                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }

                case 18: {
                    if ((audioService != null) &&
                        (playlist != null)) {
                        // For the current track playback stops and its saved progress is reset to
                        // 0; for other rows only the progress is reset, which needs the cache
                        // service. Either way the list is redrawn.
                        boolean isAvailable = playlist.isSameAs(audioService.getPlaylist()) &&
                                              playlist.isCurrentIndex(position);
                        boolean shouldUpdate = false;

                        if (isAvailable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                            }

                            shouldUpdate = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                            shouldUpdate = true;
                        }

                        if (shouldUpdate) {
                            // Update the current track link
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            // Deletes through the bound cache service or, unbound, through a
                            // DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                                return true;
                            }
                            else {
                                Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                                            null, getApplicationContext(),
                                                            AudioCacheService.class);

                                deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                    }

                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group that breaks out of the switch still reports the item as
            // consumed.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list first, then restores saved flags, decides auto play, and
        // loads, expands or builds the playlist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the activity
        setToolbarTitle(R.string.Radio93352_activity_title);

        ViewStub ctlStub = (ViewStub)findViewById(R.id.music_controls);

        if (ctlStub != null) {
            // The controls stub is inflated with radio_controls; NO_ID keeps the inflated layout's
            // own id, and the stub is hidden if nothing was produced.
            ctlStub.setLayoutResource(R.layout.radio_controls);
            ctlStub.setInflatedId(View.NO_ID);

            View musicControls = ctlStub.inflate();

            if (musicControls == null) {
                ctlStub.setVisibility(View.GONE);
            }
        }

        // Set up the controls
        if (playButton == null) {
            // Play, pause and stop all route to onClick.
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

        // Create the track list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView must exist in audio_main; it is used without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasState = (savedInstanceState != null);
        boolean isOrientationChanged = false;

        if (defaultAccent == -1) {
            defaultAccent = ThemeColors.getAccentColor(this);
        }

        // Load saved player settings and activity status flags
        if (hasState) {
            // Restores the track info dialog content and the refresh flags saved by
            // onSaveInstanceState; the keys must match, including "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a fetch was in progress, which forces a fresh playlist
            // load below.
            isOrientationChanged = (trackInfoItem != null);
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

        // First... Check if there's an intent with track that was clicked on a notification.
        Intent intent = getIntent();

        boolean autoPlay         = false;

        if (intent != null) {
            // The auto-play extra is honoured only on a fresh create, so rotating does not restart
            // playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }

        // Launches from a notification skip the automatic start of the first track.
        if ((savedInstanceState == null) && !autoPlay) {
            autoStartPending = true;
        }

        // A load or expand already running in the manager will broadcast its result, so only the
        // flags are restored and a pending expand shows the indicator.
        if (!Radio93352_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93352_track_types,
                                                            R.array.Radio93352_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 when a dialog was showing or being fetched, and one day otherwise.
                loadPlaylist((!showingTrackInfo && !isOrientationChanged) ? 86400000L : 0L);
            }
            else {
                // Expand resource-based track titles and locations
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Without expandable resources the playlist is built on the spot from the resource
                // arrays, with repeat off and the saved shuffle mode.
                expander.path = "Radio93352/radio_playlist_461289_504518_93352";

                Playlist.PlaylistExpander resourceExpander =
                        expander.withResources(this, R.array.Radio93352_track_files,
                                               R.array.Radio93352_track_titles,
                                               R.array.Radio93352_track_descriptions,
                                               R.array.Radio93352_track_types);

                resourceExpander.expandMode  = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode  = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName  = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }
        else {
            if (!hasState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio93352_track_types,
                                                                R.array.Radio93352_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio93352_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Set the player to stream-balanced volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad, if configured
        LinearLayout adContent = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The content ad goes into contentAdLayout when configured.
        AdManager.loadContentAd(this, adContent);

        // Save Display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the stored toolbar color
        applyToolbarColor(-1);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                // Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running
                // info task and closes the dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_note_dark)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo so the dialog is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar or removed, depending on showShareAction.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Refresh is kept only for expandable playlists, and a deferred progress request starts
        // once the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again after the base class's delayed load.
        super.onDelayedAdLoad();

        LinearLayout adContent = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adContent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // Cancels any info fetch and drops the service reference so no later callback uses it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);

            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        // Nothing starts the blink timer again once the screen is gone.
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items go to the base class; the shuffle items leave handled false, so they
        // reach it too.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position before expanding, so the reloaded list reopens where
                // the user was.
                savePlaybackState();
                expandPlaylist();

                // Analytics values
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String text = "";

                // Share text comes from the service's now-playing text plus the URI for remote
                // items, else from the playlist's current item; if still empty, a listening_to
                // text naming the default accent colour is used.
                if ((audioService != null) &&
                     audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null) {
                        if ((title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) &&
                        currentItem.isRemote()) {
                        if (text.length() > 0) text += " ";

                        text += currentItem.uri;
                    }
                }
                else if ((playlist != null) &&
                         (playlist.getCurrentIndex() != -1)) {
                    text = formatTrackText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                                     ThemeColors.getColorName(this, defaultAccent));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio93352.this,
                                                    audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and track state are saved each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, an expandable playlist is refreshed from the manager's last status: EXPANDED
        // expands again, SAVED reloads with a one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio93352_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the menu codes from setSoundWithPermission; 3 is mapped to
        // sound type 4. The pending request is cleared for every code, granted or not.
        boolean permissionGranted = (grantResults.length > 0) &&
                                    (grantResults[0] == PackageManager.PERMISSION_GRANTED);

        switch (requestCode) {
            case 1:
                if (permissionGranted) {
                    setSystemSound(pendingItemIndex, 1);
                }
                break;

            case 2:
                if (permissionGranted) {
                    setSystemSound(pendingItemIndex, 2);
                }
                break;

            case 3:
                if (permissionGranted) {
                    setSystemSound(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The dialog's scroll offset is read live while it is showing, so the restored dialog
        // reopens at the same place.
        super.onSaveInstanceState(savedInstanceState);

        // Save the track currently being inspected, and the state of the track info dialog
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the stored fields; dialog 3 starts the background fetch that
        // will later open dialog 2.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Populate passed in fields (title, artist, album)
                if (showingTrackInfo &&
                    (trackInfoView != null)) {
                    // An empty title falls back to the track_has_no_title string.
                    TextView v = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (v != null) {
                        v.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                  ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    v = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, stream status and description each show their heading,
                    // divider and text only when non-empty, and hide all three otherwise.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (v != null) {
                            v.setText(trackInfoArtist);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (v != null) v.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    v = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (v != null) {
                            v.setText(trackInfoAlbum);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (v != null) v.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    v = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (v != null) {
                            v.setText(trackInfoYear);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (v != null) v.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    v = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (v != null) {
                            v.setText(trackInfoShoutcast);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (v != null) v.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    v = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (v != null) {
                            v.setText(trackInfoDescription);
                            v.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (v != null) v.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Without a pending item the progress dialog is closed and a toast is posted
                // instead.
                if (trackInfoItem != null) {
                    boolean isStreaming    = trackInfoItem.type.isLiveStream();
                    final AudioItem item   = trackInfoItem;
                    String stationUrl      = trackInfoItem.uri;

                    if (isStreaming) {
                        // A stream whose last status page could not be parsed is not fetched
                        // again; its basic info is shown.
                        if (isDifferentFromLastHtml(item.uri)) {
                            trackInfoItem          = item;

                            MetadataResultListener callback = new MetadataResultListener(this, item);
                            StreamMetadataTask streamMetadata = new StreamMetadataTask(callback);

                            trackInfoTask = streamMetadata;

                            streamMetadata.execute(new String[] { stationUrl });
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;

                        AssetResultListener callback = new AssetResultListener(this, item);

                        // Asset paths are prefixed with the playlist folder when one is set, then
                        // opened through AssetManager.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfo = new AssetInfoTask(callback);

                            trackInfoTask = assetInfo;

                            try {
                                String assetUrl  = stationUrl;
                                String assetPath = (playlist != null) ? playlist.folder : null;

                                if ((assetPath != null) && !"".equals(assetPath)) {
                                    assetUrl = assetPath + "/" + assetUrl;
                                }

                                AssetManager am = getAssets();
                                AssetFileDescriptor afd = am.openFd(assetUrl);

                                assetInfo.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new AssetFailureRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Non-asset, non-stream items are read from their URI by
                            // StreamInfoTask.
                            StreamInfoTask streamInfo = new StreamInfoTask(callback);

                            trackInfoTask = streamInfo;

                            streamInfo.execute(new String[] { stationUrl });
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new NoTrackRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        // Binds the player only when neither bound nor binding, binds the cache service every
        // time, registers the three receivers if missing, and refreshes the playback UI.
        super.onStart();

        // Set up the player and intent filter
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, Radio93352.this,
                                           AudioService.class);

            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

            // Binding with the START action and player type 3 creates the service if needed;
            // onServiceConnected completes the setup.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Paired with the unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            // The filters match the actions sent through LocalBroadcastManager, so only in-app
            // broadcasts arrive.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.Radio93352.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.pridetia.britishradio.Radio93352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93352.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Uses whatever service reference is already held; the full refresh follows in
        // onServiceConnected.
        refreshPlaybackUi();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saves the expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable &&
            !Radio93352_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);

            cacheSyncTask = null;
        }

        // Both binding flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        // Receivers are unregistered and nulled, so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stop the progress updates; onServiceConnected starts them again once onStart binds.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped and looked up again lazily after restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Reconciles each playlist item's cache entry with the file on disk and the live playback
     * state, and reports whether the list needs redrawing; cancellation is checked before each
     * item.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio93352 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean showUpdated = false;

            if ((activity.playlist != null) &&
                (activity.audioCacheService != null)) {
                // With caching disabled no file is ever found, so cached items lose their keep
                // flag and downloaded ones are reset to NONE.
                boolean saveCacheWhenFinished = CacheSettings.isCacheEnabled();
                boolean enableDownloadQueue   = CacheSettings.isAutoDownloadEnabled();
                String url;

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // Off this playlist, every item is compared with AudioItem.empty(), so no row
                    // counts as playing.
                    AudioItem playingItem = (isSamePlaylist) ? activity.audioService.getCurrentItem()
                                                                       : AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            url = item.uri;

                            boolean isPlaying = item.isSameAs(playingItem);

                            // See if the file exists. If not, remove it from the validated list.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A kept item whose file is missing loses its keep flag.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;

                                    if (saveCacheWhenFinished &&
                                        (activity.audioCacheService != null)) {
                                        String fileName = cacheItem.filePath;

                                        if ((fileName != null) && (fileName.length() > 0)) {
                                            fileName = activity.audioCacheService.getFilePath(url);
                                            fileExists = new File(fileName).exists();
                                        }
                                    }

                                    if (!fileExists) {
                                        // No file, reset its keep flag
                                        activity.audioCacheService.setItemFlag(url, false);
                                        showUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (saveCacheWhenFinished &&
                                        (activity.audioCacheService != null)) {
                                        String fileName = cacheItem.filePath;

                                        if ((fileName != null) && (fileName.length() > 0)) {
                                            fileName = activity.audioCacheService.getFilePath(url);
                                            fileExists = new File(fileName).exists();
                                        }
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    showUpdated = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;

                                // Queued items are downloaded only when auto download is on and
                                // the item is a downloadable non-stream.
                                if (enableDownloadQueue && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Download the item
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING) ||
                                    (itemState == CacheItem.CacheState.STREAMING)) {
                                    if (!isSamePlaylist ||
                                        !isPlaying) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        showUpdated = true;
                                    }
                                }
                            }

                            // See if this is the current item
                            if (isSamePlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(url,
                                        activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                                                            : CacheItem.CacheState.PLAYING);
                                    showUpdated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    showUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Just look at flag and file integrity
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            url = item.uri;

                            // See if the file exists. If not, remove it from the validated list.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    boolean fileExists = false;

                                    if (saveCacheWhenFinished &&
                                        (activity.audioCacheService != null)) {
                                        String fileName = cacheItem.filePath;

                                        if ((fileName != null) && (fileName.length() > 0)) {
                                            fileName = activity.audioCacheService.getFilePath(url);
                                            fileExists = new File(fileName).exists();
                                        }
                                    }

                                    if (!fileExists) {
                                        // No file, reset its keep flag
                                        activity.audioCacheService.setItemFlag(url, false);
                                        showUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (saveCacheWhenFinished &&
                                        (activity.audioCacheService != null)) {
                                        String fileName= cacheItem.filePath;

                                        if ((fileName != null) && (fileName.length() > 0)) {
                                            fileName = activity.audioCacheService.getFilePath(url);
                                            fileExists = new File(fileName).exists();
                                        }
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    showUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(showUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            boolean showUpdated = (Boolean)result;

            if (!isCancelled() &&
                showUpdated) {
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
     * {@inheritDoc}
     */
    @Override
    protected void setContentView() {
        // Every screen of this kind uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        // -1 means no muted swatch; the vibrant colour, or -1 for the theme fallback, tints the
        // controls.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;

            LinearLayout contentLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (contentLayout != null) {
                contentLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(vibrantColor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /** Hands a stream's status page values to the screen. */
    static final class MetadataResultListener implements StreamMetadataTask.Listener {
        /**
         * Records a status page that could not be parsed, so a later request for that URL skips
         * the fetch, then shows whatever info arrived.
         */
        private final Radio93352 radio;
        private final AudioItem item;

        MetadataResultListener(Radio93352 radio, AudioItem item) {
            this.radio = radio;
            this.item  = item;
        }

        @Override
        public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
            if (badHtml != null) {
                radio.lastBadHtml = badHtml;
            }
            radio.showTrackInfo(item, info);
        }
    }

    /** Fills the track info fields from the tags read, or blanks them, and swaps dialog 3 for dialog 2. */
    static final class AssetResultListener implements TrackInfoTask.Listener {
        private final Radio93352 radio;
        private final AudioItem item;

        AssetResultListener(Radio93352 radio, AudioItem item) {
            this.radio = radio;
            this.item  = item;
        }

        @Override
        public void onTrackInfoLoaded(AudioItem trackInfo) {
            radio.removeDialog(3);
            radio.trackInfoTask        = null;
            radio.trackInfoItem        = null;
            radio.trackInfoTitle       = item.title;
            // A null tag result blanks artist, album and year, so onPrepareDialog hides those
            // sections.
            radio.trackInfoArtist      = (trackInfo != null) ? trackInfo.artist : "";
            radio.trackInfoAlbum       = (trackInfo != null) ? trackInfo.album : "";
            radio.trackInfoYear        = (trackInfo != null) ? trackInfo.year : "";
            radio.trackInfoShoutcast   = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY     = 0;
            radio.showingTrackInfo     = true;
            radio.showDialog(2);
        }
    }

    /** Shows the item's own title and description when its asset cannot be opened. */
    static final class AssetFailureRunnable implements Runnable {
        private final Radio93352 radio;
        private final AudioItem item;

        AssetFailureRunnable(Radio93352 radio, AudioItem item) {
            this.radio = radio;
            this.item  = item;
        }

        @Override
        public void run() {
            // Shows the item's title and description with empty stream info.
            radio.showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /** Closes dialog 3 and says that no track info could be had. */
    static final class NoTrackRunnable implements Runnable {
        private final Radio93352 radio;

        NoTrackRunnable(Radio93352 radio) {
            this.radio = radio;
        }

        @Override
        public void run() {
            radio.removeDialog(3);
            // The unable_to_get_track_info string is formatted with an empty argument.
            Toast.makeText(radio, radio.getString(R.string.unable_to_get_track_info, ""), Toast.LENGTH_LONG).show();
        }
    }
}
