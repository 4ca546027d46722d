/*
 * Shows the radio playlist in a list, drives playback through a bound AudioService, and keeps the
 * list rows in step with a bound AudioCacheService. The playlist is built from resource arrays or
 * comes from Radio93477_PlaylistManager, a started service that reports loaded, expanded and error
 * results as local broadcasts to PlaylistManagerReceiver; playback state, position and now-playing
 * text reach AudioServiceReceiver the same way. onStart binds both services and registers the
 * receivers, and onStop saves the playlist and undoes both, so the connections and receivers only
 * act between those two calls. Context-menu actions cover playing, downloading and cache handling,
 * track info dialogs filled by background tasks, sharing, and setting a track as ringtone,
 * notification or alarm sound once the needed permissions are granted. List position and the
 * shuffle and repeat choices are kept in SharedPreferences, and dialog state is kept in the
 * saved-instance bundle.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Radio93477
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the shown one
     * and is handed to the audio service, a not-loaded result falls back to a fresh expansion, and
     * an expansion error stops the refresh spinner. The receiver is registered only between
     * onStart and onStop, so results sent while the screen is stopped are not delivered here;
     * onRestart checks the manager's status to cover that gap.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasPlaying;
            PlaylistStatus status;
            String action = intent.getAction();

            if ("com.pridetia.britishradio.Radio93477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                wasPlaying = false;
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    // wasPlaying ends true when the bound service holds no playlist, or holds one
                    // that isSameAs the playlist shown before this result. In that case the new
                    // playlist is pushed to the service a second time below, after
                    // syncServicePlaylist.
                    if (activePlaylist == null || activePlaylist.isSameAs(playlist)) {
                        wasPlaying = true;
                    }
                }

                // A freshly loaded playlist always starts with repeat OFF, whatever REPEAT_MODE
                // holds in preferences, while shuffle follows getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio93477_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after the field has been replaced, so inside syncServicePlaylist the
                    // playlist field and the argument are the same object.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Writes the loaded playlist straight back through the manager's SAVE action.
                    // The expanded branch below skips this step because expandPlaylist asks for
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // If the service is paused on this playlist, the elapsed-time label starts
                    // blinking again, the same as after a fresh bind.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
                            blinkTask != null) {
                        blinkTask.start();
                    }
                }
                return;
            }

            // When the manager could not deliver a saved playlist, a full expansion from the
            // resource arrays is requested instead, which also starts the spinner.
            if ("com.pridetia.britishradio.Radio93477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.pridetia.britishradio.Radio93477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                wasPlaying = false;
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist == null || activePlaylist.isSameAs(playlist)) {
                        wasPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio93477_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stopped outside the null check, so the spinner also ends when the manager
                // reports an expansion but getCurrentPlaylist returns null.
                stopRefreshAnimation();
                return;
            }

            if ("com.pridetia.britishradio.Radio93477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.pridetia.britishradio.Radio93477.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. A missing extra skips the
                // switch entirely, while an unknown name makes Enum.valueOf throw.
                String statusName = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // An expansion error is the only status that needs work here: the spinner
                        // started by expandPlaylist is stopped. Save and load errors are left
                        // alone.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                    return;
                }
            }

        }
    }

    /**
     * The playlist reaches the manager through the static
     * Radio93477_PlaylistManager.setCurrentPlaylist, not through the intent, which carries only
     * the JSON file name. It is therefore set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93477.PlaylistManager.action.SAVE",
                null, this, Radio93477_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
                "Radio93477_playlist.json");
        Radio93477_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service already
        // holds a playlist, the new one takes over the service's playback state and, where
        // possible, the index of the track the service is on, so the list marks the right row
        // after a reload.
        if (audioService != null && newPlaylist != null) {
            Playlist previousPlaylist = audioService.getPlaylist();
            if (previousPlaylist != null) {
                Playlist.prepare();
                // matches is called with the playlist field, which both callers have already set
                // to newPlaylist. A matching playlist skips the index transfer. A non-matching one
                // that is not even isSameAs returns early, and the service keeps its own playlist.
                if (!previousPlaylist.matches(playlist)) {
                    if (!previousPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int prevIndex = previousPlaylist.getCurrentIndex();
                    // The old index is used only if the item there is the one the service reports
                    // as current. Otherwise the current item is searched for in the new list,
                    // first by item and then by URI. Example: the old index is 4 but the service
                    // reports a different item, which the new list holds at 6; indexOf gives 6 and
                    // that becomes the new current index.
                    if (prevIndex == -1 || !AudioItem.areSame(previousPlaylist.getItem(prevIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            prevIndex = newPlaylist.indexOf(currentItem);
                            if (prevIndex == -1) {
                                prevIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            prevIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index untouched.
                    if (newPlaylist.isValidIndex(prevIndex)) {
                        newPlaylist.setCurrentIndex(prevIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whether or not the service had a playlist, except after the early return
            // above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most methods test it for
     * null because the bind requested in onStart completes asynchronously.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. serviceBinding
     * marks a bind request in flight, so onStart does not bind a second time.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * True when the track arrays describe a playlist that needs the manager's load and expand
     * steps. It decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Set on a fresh launch that did not come from a notification. It is consumed by whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a bound service,
     * and that call plays the first track.
     */
    private boolean autoPlayPending;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
     * it once refreshMenuItem is found.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists only.
     */
    private boolean needRefreshAction;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private CacheSession cacheSession;
    /**
     * The playlist shown in the list. It may be replaced by the service's own instance in
     * onServiceConnected, or by the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Track info dialog state: the text fields fill dialog 2, trackInfoItem is the item whose info
     * progress dialog 3 is fetching, and trackInfoTask is that fetch, kept so it can be cancelled.
     * The texts, the flag, the item and the scroll offset go into the saved-instance bundle.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    View trackInfoView;
    /**
     * Written from the metadata listener and read elsewhere; volatile makes the latest write
     * visible across threads. isDifferentFromLastHtml compares a stream URI against it before a
     * metadata fetch starts.
     */
    volatile String lastBadHtml;


    /**
     * Formats an item as "title (album, artist, year)" and leaves out empty parts, adds the URI
     * for remote items, then wraps the result in the listening_to string. Example: title Song,
     * artist Band, year 1999 and no album give "Song (Band, 1999)". An item without a title falls
     * back to its URI with no brackets. A null item still goes through listening_to, with an empty
     * argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item == null) {
            // return empty string
        } else if (item.title == null || item.title.length() <= 0) {
            if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        } else {
            text = item.title;
            boolean hasAlbum = (item.album != null && item.album.length() > 0);
            boolean hasArtist = (item.artist != null && item.artist.length() > 0);
            boolean hasYear = (item.year != null && item.year.length() > 0);
            String extra;
            if (hasAlbum || hasArtist || hasYear) {
                extra = text + " (";
                if (hasAlbum) {
                    extra += item.album;
                    if (hasArtist) {
                        extra += ", " + item.artist;
                    }
                    if (hasYear) {
                        extra += ", " + item.year;
                    }
                } else if (hasArtist) {
                    extra += item.artist;
                    if (hasYear) {
                        extra += ", " + item.year;
                    }
                } else if (hasYear) {
                    extra += item.year;
                }
                extra += ")";
                text = extra;
            }

            // For remote items the URI follows the bracketed part after one space, for example
            // "Song (Band)" followed by a space and the URI.
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * -1 means not read yet. First_ViewStubSetup fills it from the theme, and the share fallbacks
     * pass it to ThemeColors.getColorName.
     */
    int accentColor;
    private int themeColor;
    private int toolbarColor;
    private int toolbarTextColor;
    /**
     * The ringtone request kept while a rationale dialog, a permission prompt or the system
     * settings screen is open; -1 in both fields means none is pending. The type is the
     * context-menu value 1, 2 or 3, not yet mapped.
     */
    private int pendingRingtoneType;
    private int pendingTrackIndex;
    private Toast toast;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none. It is
     * read only on a fresh create.
     */
    private int autoPlayTrack;
    /**
     * The last text passed to setTrackTitle. It is saved in the bundle and compared with the
     * no_track string to decide whether a stop blanks the title.
     */
    private String statusText;
    private PlayerType playerType;

    private boolean canSetRingtone;
    private boolean canSetNotificationSound;
    private boolean canSetAlarmSound;

    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheConnection;

    private static boolean enabled;
    static {
        enabled = true;
    }

    /**
     * One checker is shared by all instances; isParentReachable asks it about this activity,
     * passing "material".
     */
    private static AndromoActivity.ParentChecker parentChecker;
    static {
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Besides the -1 sentinels for unset indices and colors, the constructor creates the two
     * ServiceConnection objects and the blink and position runnables once per activity. Because of
     * this, bindService and unbindService in onStart and onStop always receive the same connection
     * instance, and removeCallbacks finds the same runnable that was posted.
     */
    public Radio93477() {
        this.accentColor = -1;
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.themeColor = -536870913;
        this.toolbarTextColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.canSetRingtone = false;
        this.canSetNotificationSound = false;
        this.canSetAlarmSound = false;
        this.canShare = true;
        this.canShowShareAction = true;
        this.labelVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // The playback connection. On connect it refreshes the controls, resumes the blinking
        // label if paused, reconciles this playlist with the service's, and then runs any pending
        // auto-play.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef
                        .get();
                serviceBound = true;
                // Controls are synced as soon as the service is known, before the playlist
                // reconciliation below.
                Radio93477.this.updatePlaybackUi();
                if (audioService != null && Radio93477.this.isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist playlist = Radio93477.this.audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this playlist with
                    // auto-play off. If the service already holds a playlist that isSameAs this
                    // one, the activity adopts the service's instance instead, so the list shows
                    // the service's current index and state, and the adapter is pointed at it.
                    if (playlist == null || playlist.size() == 0) {
                        Radio93477.this.audioService.setPlaylist(Radio93477.this.playlist);
                        Radio93477.this.audioService.playerType = 3;
                        Radio93477.this.audioService.setAutoPlay(false);
                    } else if (Radio93477.this.playlist.isSameAs(playlist)) {
                        Radio93477.this.playlist = playlist;
                        Radio93477.this.audioService.playerType = 3;
                        Radio93477.this.audioService.setAutoPlay(false);
                        final AudioListAdapter audioListAdapter = (AudioListAdapter) Radio93477.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(playlist);
                        }
                    }
                    // A track index from the launching intent wins over the generic auto-play;
                    // both flags are cleared so the request runs only once per bind. As in the
                    // list refresh, it plays only when the service is stopped, or paused on
                    // another playlist.
                    final boolean isActive = Radio93477.this.playlist.isSameAs(Radio93477.this.audioService.getPlaylist());
                    final boolean canAutoPlay = Radio93477.this.audioService.isStopped() || Radio93477.this.audioService.isPaused() && !isActive;
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Radio93477.this.playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                        return;
                    }
                    if (autoPlayPending) {
                        if (canAutoPlay) {
                            Radio93477.this.playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            // Only the bound flag changes here; the audioService reference stays as it was until
            // onDestroy.
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                serviceBound = false;
            }
        };
        // The cache connection selects audio_cache.dat as the cache file in use and, on every
        // bind, passes this screen's own Radio93477_cache.dat name to mergeAndDelete.
        this.audioCacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;

                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Radio93477_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                cacheBound = false;
                cacheSession = null;
            }
        };

        // Each run flips the elapsed-time label between visible and invisible, so repeated runs
        // make it blink. Callers that stop the timer also force the label visible, because it may
        // stop while the label is hidden.
        this.blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio93477.this.timeCurrentView != null) {
                    if (labelVisible) {
                        Radio93477.this.timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        Radio93477.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    labelVisible = !labelVisible;
                }
            }
        });
        // Updates the seek bar and time label from the service position, then reschedules itself
        // after 1000 ms, but only while isPlaying is true, so a pause or stop ends the loop on its
        // own. A position of -1 shows 0:00. It posts on the seek bar when one exists, and
        // otherwise on the time label.
        this.positionUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (Radio93477.this.seekBar != null) {
                        final int position = Radio93477.this.audioService.getPosition();
                        if (position != -1) {
                            Radio93477.this.seekBar.setProgress(position);
                            Radio93477.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio93477.this.seekBar.setProgress(position);
                            Radio93477.this.setTimeText("0:00");
                        }
                        if (Radio93477.this.audioService.isPlaying()) {
                            Radio93477.this.seekBar.postDelayed(Radio93477.this.positionUpdater, 1000L);
                        }
                    } else {
                        final int position = Radio93477.this.audioService.getPosition();
                        if (position != -1) {
                            Radio93477.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio93477.this.setTimeText("0:00");
                        }
                        if (Radio93477.this.audioService.isPlaying()) {
                            Radio93477.this.timeCurrentView.postDelayed(Radio93477.this.positionUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Mirrors the playback service's broadcasts into the controls. Every broadcast is ignored
     * unless the service is playing this screen's playlist, so another screen's playback never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
                // on a null or unknown name.
                final AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(stateName);
                switch (serviceState) {
                    // While preparing, the pause button already shows, the position resets to
                    // zero, and any blink left over from a pause stops.
                    case Preparing: {
                        if (audioService != null) {
                            Radio93477.this.setTrackTitle(Radio93477.this.audioService.getNowPlayingText());
                        }
                        Radio93477.this.updatePlayPauseButtons(true);
                        if (Radio93477.this.blinkTask != null && Radio93477.this.timeCurrentView != null) {
                            Radio93477.this.blinkTask.stop();
                            Radio93477.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio93477.this.seekBar != null) {
                            Radio93477.this.seekBar.setProgress(0);
                        }
                        Radio93477.this.setTimeText("0:00");
                        break;
                    }
                    // The seek bar is looked up again because onStop clears the field. The title
                    // is blanked unless it already shows the no_track text.
                    case Stopped: {
                        if (Radio93477.this.seekBar == null) {
                            Radio93477.this.seekBar = (SeekBar) Radio93477.this.findViewById(R.id.seekbar);
                        }
                        if (Radio93477.this.seekBar != null) {
                            Radio93477.this.seekBar.setProgress(0);
                        }
                        Radio93477.this.setTimeText("0:00");
                        Radio93477.this.updatePlayPauseButtons(false);
                        if (Radio93477.this.blinkTask != null && Radio93477.this.timeCurrentView != null) {
                            Radio93477.this.blinkTask.stop();
                            Radio93477.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio93477.this.statusText != null && !Radio93477.this.statusText.equals(Radio93477.this.getString(R.string.no_track))) {
                            Radio93477.this.setTrackTitle("");
                        }
                        break;
                    }
                    // updatePlaybackUi restarts the once-a-second position loop, which stopped
                    // rescheduling itself while playback was not playing.
                    case Playing: {
                        Radio93477.this.updatePlaybackUi();
                        Radio93477.this.updatePlayPauseButtons(true);
                        if (Radio93477.this.blinkTask != null && Radio93477.this.timeCurrentView != null) {
                            Radio93477.this.blinkTask.stop();
                            Radio93477.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // A pause swaps in the play button and starts the blinking label; the position
                    // loop ends by itself on its next run.
                    case Paused: {
                        Radio93477.this.updatePlayPauseButtons(false);
                        if (Radio93477.this.blinkTask != null) {
                            Radio93477.this.blinkTask.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }


                // Every state change redraws the rows so that they reflect the service's new
                // state.
                final RecyclerView.Adapter adapter = Radio93477.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Sets the seek bar and label from the broadcast position, with 0 when the extra is
            // missing. While the seek bar is null, for example after onStop cleared it, only the
            // label changes.
            if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio93477.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    Radio93477.this.seekBar.setProgress(position);
                    Radio93477.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                final int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                Radio93477.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            // Missing or empty text shows no_track. Non-empty text is blanked while the service is
            // stopped and the title is not no_track, which matches the blank title the Stopped
            // branch leaves.
            if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Radio93477.this.statusText != null
                            && !Radio93477.this.statusText.equals(Radio93477.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Radio93477.this.getString(R.string.no_track);
                }
                Radio93477.this.setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs no work here. Only ERROR changes the display, showing its
            // message in the title line when one is present.
            if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio93477.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Stores, in this activity's private preferences, the first fully visible row (0 when no row
     * is fully visible, as with an empty list), plus the playlist's playback state and current
     * index. refreshPlaylistView reads listIndex back to restore the scroll position. Called from
     * onPause and before a manual refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == -1) {
                visiblePosition = 0;
            }
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }


    /**
     * Checks the storage-write permission before handing the track to SetRingtoneService. Without
     * it, the menu type (1, 2 or 3) becomes the request code so that onRequestPermissionsResult
     * knows which sound was wanted. With it, the type is mapped straight to an output type.
     * Example: alarm chosen gives type 3, which maps to output type 4, the value
     * getRingtoneTypeName accepts for alarms.
     */
    private void setTrackAsSoundWithPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        // 0 equals PackageManager.PERMISSION_GRANTED, so any other value means the permission is
        // not granted yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pending type is used as the request code; it
                                        // equals the type passed in.
                                        ActivityCompat.requestPermissions(Radio93477.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                String[] perms = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                ActivityCompat.requestPermissions(this, perms, type);
            }
        } else {
            int outputType;
            switch (type) {
                case 1:
                    outputType = 1;
                    break;
                case 2:
                    outputType = 2;
                    break;
                case 3:
                    outputType = 4;
                    break;
                default:
                    outputType = 0;
                    break;
            }
            // An unknown type maps to 0 and starts nothing, but the pending request is still
            // cleared below.
            if (outputType != 0) {
                startSetRingtoneService(index, outputType);
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * True only with a bound service whose playlist isSameAs the one shown. It gates all broadcast
     * handling, the play-state buttons and how prev and next are routed.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Asks the manager service to read the saved JSON playlist, passing the caller's maximum age:
     * a day normally, or 0 when track info is being restored. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93477.PlaylistManager.action.LOAD",
                null, this, Radio93477_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
                "Radio93477_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Builds a playlist description with the resource path, automatic expansion, the current
     * shuffle mode, repeat OFF and the owner class, and publishes it through setCurrentPlaylist.
     * It then starts EXPAND with the four track array ids and asks the manager to save afterwards.
     * A PLAYLIST_EXPANDED or ERROR broadcast ends the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93477.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio93477_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93477/radio_playlist_461289_504518_93477";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio93477_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93477_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93477_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93477_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93477_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93477_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches an adapter on the first call and repoints it on later calls, scrolls to the saved
     * row, then runs a pending auto-play if the service is bound. The intent's track index wins
     * over the generic first-track play. Both requests are cleared here only when the service
     * exists; otherwise onServiceConnected consumes them.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93477));
        } else {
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
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist (&& binds
                // before ||). Example: if the service is paused on this same playlist, nothing
                // restarts and the pause is kept.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, so every component that opens the same name shares it. It holds
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Looks first at the stored preference, then at the shown playlist's mode, then at the
     * service's mode, and falls back to SEQUENTIAL. A stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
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
     * Applies the mode to both the shown playlist and the service's playlist, so the change takes
     * effect without a reload. It then stores the mode and shows a toast when a message is given;
     * the options-menu items pass null and show nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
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
     * Same pattern as setPlaylistMode, except that the service is updated through setRepeatMode. A
     * newly loaded playlist still starts at OFF, as PlaylistManagerReceiver sets it.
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
     * Before API 23 the write-settings permission is granted at install, so true is returned. From
     * API 23 on, the user must grant it on the system settings screen.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Refreshes the controls from the service only while it plays this playlist. The title is
     * written only when trackTitleView is null, which onStop and playTrack arrange by clearing the
     * field, so the title refreshes after those calls. The position loop is started only while the
     * service is playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the once-a-second position loop only while playing, after removing a
                // pending one so only one loop runs.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(positionUpdater);
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Fills the track info fields for a stream item and opens dialog 2. The work is posted to the
     * handler created with the activity, so the dialog calls run on that thread, and progress
     * dialog 3 is removed first.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio93477.this.removeDialog(3);
                    String trackInfoShoutcast = "";
                    // With stream info, the song title goes below the item title after a blank
                    // line, and a five-line block lists the status, current and unique listeners,
                    // peak, maximum and bitrate. A null or empty info value gives only the item
                    // title and no block, which hides that section of the dialog.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        Radio93477.this.trackInfoTitle = item.title;
                    }
                    Radio93477.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Stream items have no tags here, so artist, album and year are blanked, and
                    // onPrepareDialog hides those rows.
                    Radio93477.this.trackInfoArtist = "";
                    Radio93477.this.trackInfoAlbum = "";
                    Radio93477.this.trackInfoYear = "";
                    Radio93477.this.trackInfoDescription = item.description;
                    Radio93477.this.trackInfoScrollY = 0;
                    Radio93477.this.showingTrackInfo = true;
                    Radio93477.this.showDialog(2);
                    Radio93477.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id; the cancel
     * listener covers dismissal by back press.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Refresh menu item
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the spinner. If the menu is not built
        // yet, the request is kept in progressPending for onCreateOptionsMenu.
        progressPending = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            progressPending = true;
        }
    }

    /**
     * Also drops a kept request, so a result that arrives before the menu exists does not leave a
     * spinner starting later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The argument only allows the playing look. The pause button shows only when it is true and
     * the service plays this playlist; otherwise the play button shows. Both buttons are looked up
     * lazily.
     */
    private void updatePlayPauseButtons(boolean animate) {
        final boolean isPlaying = animate && isPlayingThisPlaylist();
        if (playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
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
     * Compares its argument, a stream URI at every call site, with lastBadHtml. A null argument
     * counts as not different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A cached file counts as available only while the cache service is bound and the path it
     * reports exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Runs in the background and matches each playlist item's cache record against the files on
     * disk and against the playback state. It returns whether any record changed, so that
     * onPostExecute redraws the list. Cancelling it, as onStop does, stops the loop between items
     * and suppresses the redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!this.isCancelled() &&
                    modified &&
                    recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean modified = false;

            // With no playlist or no bound cache service, nothing is checked and the result is
            // false.
            if (playlist != null && audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playbackActive = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playbackActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String cacheId = item.uri;
                            // When playback is not on this playlist, currentItem is
                            // AudioItem.empty(), so no item counts as the current one.
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.hasItem(cacheId)) {
                                CacheItem cacheItem = audioCacheService.getItem(cacheId);
                                if (cacheItem.cached) {
                                    // Clear the flag when the cached file is gone or caching is off
                                    if (!(cacheEnabled && isCachedFileAvailable(cacheId))) {
                                        audioCacheService.setItemFlag(cacheId, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item that is not yet flagged becomes flagged if
                                    // its file exists and caching is on; otherwise its state drops
                                    // back to NONE. Either way its row changes.
                                    if (cacheEnabled && isCachedFileAvailable(cacheId)) {
                                        audioCacheService.setItemFlag(cacheId, true);
                                    } else {
                                        audioCacheService.setItemStatus(cacheId, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // Start or stop active cache items
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued items start downloading, except
                                // live streams and items that cannot be downloaded. Items marked
                                // PLAYING or STREAMING that are not the service's current item are
                                // set to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !(item.type.isLiveStream())) {
                                        audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)
                                        && (!playbackActive || !isCurrent)) {
                                    audioCacheService.setItemStatus(cacheId,
                                            CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }

                            } // audioCacheService.hasItem
                            // Update status of currently playing file
                            if (playbackActive && isCurrent) {
                                // The current item's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. A service that is
                                // neither leaves the state as it was.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(cacheId,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(cacheId,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(cacheId,
                                            CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        } // item != null
                    } // for
                } else {    // audioService == null
                    // Without the playback service only the cached flag is checked; continue skips
                    // items that already agree, so they do not set modified.
                    int count = playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String cacheId = track.uri;
                            if (audioCacheService.hasItem(cacheId)) {
                                CacheItem cacheItem = audioCacheService.getItem(cacheId);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && isCachedFileAvailable(cacheId)) {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(cacheId, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && isCachedFileAvailable(cacheId)) {
                                        audioCacheService.setItemFlag(cacheId, true);
                                    } else {
                                        audioCacheService.setItemStatus(cacheId,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            } // audioCacheService.hasItem
                        } // item != null
                    } // for
                } // audioService == null
            } else if (playlist != null) {
                if (audioCacheService == null) {
                }
            }

            // Boxed because the task's generic result type is Object.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored; any other position goes to playTrack.
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        // Each menu item's id carries the track position and its group id names the action;
        // onContextItemSelected switches on the group. The ringtone entry also needs telephony,
        // and each sound or share entry appears only when its flag is set. An invalid position
        // gives no items.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.canSetRingtone && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio93477_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio93477.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestSettingsPermission. If the permission was granted, the kept ringtone request retries
     * through the storage-permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.setTrackAsSoundWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this playlist to the service and starts its play action at the playlist's
            // current index, or at 0 without a playlist, with player type 3, the same value
            // assigned to the service's playerType.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service.
                // Otherwise only the local index moves and the list redraws, so the choice is
                // ready for the next play.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist
                // it starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // The item id is the track position given when the menu was built, and the group id
        // selects the action. A known group returns true even when its checks fail and nothing
        // happens; unknown groups go to the superclass.
        if (itemId != -1) {

            int groupId = menuItem.getGroupId();
            switch (groupId) {
                default:
                    return super.onContextItemSelected(menuItem);

                case 15: // Play track from the playlist context menu
                case 14: // Play track from the item context menu
                    this.playTrack(itemId);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case 11: { // Download, then play (item context menu)
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null &&
                                item.isDownloadable() &&
                                !(item.type.isLiveStream())) {
                            // Each PendingIntent gets a fresh RequestCodes.next() code, so it does
                            // not reuse an earlier matching one. The play intent also carries the
                            // playlist id, the manager's action prefix, the title when present,
                            // and a PendingIntent for the manager's load action on the saved JSON.
                            int pendingId = RequestCodes.next();
                            Playlist targetPlaylist = playlist;
                            String title = item.title;
                            Intent intent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                            if (targetPlaylist != null) {
                                intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", targetPlaylist.id);
                            }
                            intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio93477_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Radio93477_PlaylistManager.createLoadIntent(this, "Radio93477_playlist.json");
                            intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingId, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Without it, the same
                                // request goes out as a DOWNLOAD intent with the autoplay flag and
                                // the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(serviceIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                            return true;
                        } // item != null
                    } // playlist != null
                    break;
                }

                case 12: { // Background download (item context menu)
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null &&
                                item.isDownloadable() &&
                                !(item.type.isLiveStream())) {
                            // Same choice between a direct call and an intent as above, but
                            // without autoplay.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                this.startService(serviceIntent);
                            }
                            return true;
                        } // item != null
                    } // playlist != null
                    break;
                }

                case 13: { // Cancel download (item context menu)
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }

                    break;
                }

                case 16: { // Pause (item context menu)
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                }

                case 17: { // Stop (item context menu)
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                }

                case 18: { // Stop and eject from cache (item context menu)
                    if (this.audioService != null && this.playlist != null) {
                        boolean success = false;
                        // On the current track, playback stops first. In both branches the cache
                        // progress for the row's URL is reset to 0 and the list redraws. On
                        // another row without a cache service, nothing happens.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(
                                        this.playlist.getUrl(itemId), 0);
                            }
                            success = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(
                                    this.playlist.getUrl(itemId), 0);
                            success = true;
                        }
                        if (success) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                case 19: { // Remove from cache (item context menu)
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                final Intent serviceIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                                this.startService(serviceIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }

                case 2: { // Playlist context menu Notification sound
                    // Sound entries also need the write-settings permission. Without it,
                    // requestSettingsPermission keeps the request and onActivityResult resumes it.
                    if (this.canSetNotificationSound) {
                        if (this.canWriteSettings()) {
                            this.setTrackAsSoundWithPermission(2, itemId);
                        } else {
                            this.requestSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    break;
                }
                case 1: { // Playlist context menu Ringtone
                    if (this.canSetRingtone) {
                        if (this.canWriteSettings()) {
                            this.setTrackAsSoundWithPermission(1, itemId);
                        } else {
                            this.requestSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;
                }

                case 6: { // Track info: shows the progress dialog while the info is fetched
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog for that dialog reads trackInfoItem to choose and
                            // start the fetch.
                            trackInfoItem = item;
                            showDialog(3);  // show progress modal
                        }
                    }

                    return true;
                }

                case 3: { // Alarm sound (menu) is selected
                    if (this.canSetAlarmSound) {
                        if (this.canWriteSettings()) {
                            this.setTrackAsSoundWithPermission(3, itemId);
                        } else {
                            this.requestSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;
                }

                case 4: {// Share selected item, opens share dialog
                    if (this.canShare) {
                        Intent shareIntent = null;
                        int stringResId = 0;

                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                // Builds the same text as the share menu uses for a playlist item;
                                // an empty result falls back to listening_to with the accent
                                // color's name.
                                String description = buildNowPlayingText(item);
                                if (description.length() == 0) {
                                    description = this.getString(R.string.listening_to,
                                            ThemeColors.getColorName(this, this.accentColor));
                                }
                                // Create intent and start share dialog
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", description);

                            } else {
                                stringResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            stringResId = R.string.error_no_playlist;
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        } else if (stringResId != 0) {
                            Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                    break;
                }
            }
            return true;
        } // itemId != -1
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93477_activity_title);

        // The controls and the list are set up before the saved state is applied, because
        // setTrackTitle below looks up the title view.
        First_ViewStubSetup();

        // Restore view state
        boolean gettingTrackInfo;
        // Restores the dialog fields and flags. A saved trackInfoItem means a fetch was running,
        // and it counts as getting track info.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_INFO);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // Intent extras are used only on a fresh create, so a recreation does not replay an
            // auto-play request.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from the notification does not auto-play, so opening the screen from it leaves
        // playback as it is.
        if (savedInstanceState == null &&
                !fromNotification) {
            this.autoPlayPending = true;
        }

        // When the manager is idle, an expandable playlist is loaded from its saved JSON, with the
        // answer arriving by broadcast, and a plain one is built at once from the resource arrays.
        // When the manager is busy, its current job's broadcast will deliver the playlist, so only
        // the flags and the spinner are set here.
        if (!Radio93477_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio93477_track_types,
                    R.array.Radio93477_track_files);
            if (this.playlistExpandable) {
                // Load existing playlist
                this.needRefreshAction = true;
                long maxAgeMillis = 86400000; // 24 hours
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0; // always load the entire playlist from disk
                }
                loadPlaylist(maxAgeMillis);
            } else { // Create a non-expandable playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93477/radio_playlist_461289_504518_93477";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio93477_track_files,
                        R.array.Radio93477_track_titles,
                        R.array.Radio93477_track_descriptions,
                        R.array.Radio93477_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                // Built at once, so refreshPlaylistView can attach the adapter right away. This
                // path does not use the manager and keeps no refresh action.
                playlist = resourceExpander.build();

                this.refreshPlaylistView();
            }
        } else {
            // Already loading or expanding
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio93477_track_types,
                        R.array.Radio93477_track_files);
                // Decides the refresh item the same way an idle start would.
                this.needRefreshAction = this.playlistExpandable;

            }
            // Only an expansion in progress shows the spinner; a load in progress does not.
            if (Radio93477_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the color from the toolbar theme; onToolbarSwatchReady
        // may call it again later with a palette color.
        applyThemeColors(-1);

    }

    /**
     * Inflates the radio control bar into the music_controls stub, wires play, pause and stop to
     * onClick, and sets up a vertical list. The layout must contain R.id.recycler, which is used
     * without a null check.
     */
    private void First_ViewStubSetup() {
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // If viewstub inflation failed, just hide the viewstub.
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener) this);
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener) this);
        }
        if (stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener((View.OnClickListener) this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = ThemeColors.getAccentColor(this);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows the track info view. Closing it by OK or by cancelling clears
            // showingTrackInfo, so onPrepareDialog and the saved state stop treating it as open.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int which) {
                                Radio93477.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                Radio93477.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: { // modal dialog = fetching data
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling by back press stops the running fetch, clears its item, and removes
                // the dialog so that it is built fresh next time.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar when sharing is allowed, and removed
        // otherwise.
        if (canShowShareAction) {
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

        // The refresh item exists only when needRefreshAction is set. A spinner requested earlier
        // starts now that the item is known.
        if (this.needRefreshAction) {

            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the references to the fetched item and the
        // service.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean result = false;
        final int itemId = menuItem.getItemId();
        switch (itemId) {
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                result = true;
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            // Shuffle choices return false after applying the mode, so the superclass also
            // receives the item.
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            // Repeat choices need a playlist; without one the item falls through to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            // The share text comes from the service's now-playing text (unless it is no_track),
            // plus the URI for remote items. Without a current track it comes from the playlist's
            // current item, and failing both it names the accent color. Example: a remote item
            // showing "Song" gives listening_to("Song"), a space, then the URI.
            case R.id.share: {
                String description = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null &&
                            audioItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                } else if (this.playlist != null &&
                        this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    description = this.buildNowPlayingText(audioItem);
                }

                if (description.length() == 0) {
                    description = this.getString(R.string.listening_to,
                            ThemeColors.getColorName(this, this.accentColor));
                }

                // Create intent and start share dialog
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", description);
                this.startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        // Unhandled items go to the superclass, and its answer is returned.
        if (!result) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position and playback index each time the screen leaves the
        // foreground.
        this.savePlaylistState();

        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default: {
                return;
            }
            // Fills dialog 2 from the trackInfo fields; a missing title shows track_has_no_title.
            // Each optional section's heading, divider and text are shown or hidden together,
            // depending on whether its value is empty. Nothing is filled unless showingTrackInfo
            // is set and the view exists.
            case 2: {
                if (!this.showingTrackInfo || trackInfoView == null) {
                    return;
                }
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new text is laid out. It
                        // restores the offset saved in onSaveInstanceState, or 0 for a new dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio93477.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
            // Starts the fetch for trackInfoItem. Live streams query stream metadata unless their
            // URI equals lastBadHtml, assets are read through AssetInfoTask, and anything else
            // through StreamInfoTask. Each listener posts its result, closes this dialog and opens
            // dialog 2. With no item, the dialog is simply removed.
            case 3: {
                final AudioItem audioItem = this.trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(audioItem.uri)) {
                            this.trackInfoItem = audioItem;
                            StreamMetadataTask metadataTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(final ShoutcastInfo shoutcastInfo, final String badHtml) {
                                    if (badHtml != null) {
                                        lastBadHtml = badHtml;
                                    }
                                    Radio93477.this.showTrackInfo(audioItem, shoutcastInfo);
                                }
                            });
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;
                    }
                    this.trackInfoItem = audioItem;
                    final TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final AudioItem tags) {
                            // No tags read: the fields are left empty.
                            final String title = (tags != null) ? tags.title : null;
                            final String album = (tags != null) ? tags.album : null;
                            final String artist = (tags != null) ? tags.artist : null;
                            final String year = (tags != null) ? tags.year : null;
                            final String description = audioItem.description;
                            Radio93477.this.trackInfoTask = null;
                            Radio93477.this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio93477.this.removeDialog(3);
                                        Radio93477.this.trackInfoTitle = title;
                                        Radio93477.this.trackInfoAlbum = album;
                                        Radio93477.this.trackInfoArtist = artist;
                                        Radio93477.this.trackInfoYear = year;
                                        Radio93477.this.trackInfoShoutcast = "";
                                        Radio93477.this.trackInfoDescription = description;
                                        Radio93477.this.trackInfoScrollY = 0;
                                        Radio93477.this.showingTrackInfo = true;
                                        Radio93477.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // An asset path is relative to the playlist folder when that folder is set:
                    // folder "music" and file "a.mp3" give "music/a.mp3". A file that cannot be
                    // opened leads to the dialog showing only the title and description.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            String uri;
                            if (folder != null &&
                                    !"".equals(folder)) {
                                uri = folder +
                                        "/" + fileName;
                            } else {
                                uri = fileName;
                            }
                            final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            // File does not exist
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask infoTask = new StreamInfoTask(infoListener);
                    this.trackInfoTask = infoTask;
                    infoTask.execute(new String[]{audioItem.uri});
                    return;
                }
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio93477.this.removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type from setTrackAsSoundWithPermission, mapped the same way as
     * there, with 3 becoming 4. grantResults can be empty when the request is interrupted, hence
     * the length check. The pending request is cleared in every case, including other request
     * codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // WRITE_EXTERNAL_STORAGE for ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, 1);
                }
                break;

            case 2: // WRITE_EXTERNAL_STORAGE for notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, 2);
                }
                break;

            case 3: // WRITE_EXTERNAL_STORAGE for alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, 4);
                }
                break;

            default: // Other permission
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;

    }

    // Request WRITE_SETTINGS permission
    private void requestSettingsPermission(int type, int trackIndex) {
        // Get permission to write to system settings
        // (different from file write permission)
        // Store for future retry
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen for this package's write-settings
                                // permission; its result returns to onActivityResult with code 50.
                                final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                startActivityForResult(intent, 50);
                                break;
                            }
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The receivers were unregistered while stopped, so the manager's status is checked here.
        // After a finished expansion, expandPlaylist runs again; after a save, the saved playlist
        // is reloaded.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistResult = Radio93477_PlaylistManager.getStatus(this);
            if (playlistResult == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistResult == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);  // 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // trackInfoItem is saved only while a fetch is running, and onCreate treats its presence
        // as getting track info.
        if (this.trackInfoItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, this.trackInfoItem);
        }
        bundle.putString(LAST_BAD_7_HTML, this.lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing. Otherwise no offset is
        // saved, and onCreate restores 0.
        if (this.showingTrackInfo &&
                this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST_INFO, this.trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.progressPending);
        bundle.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        // Status
        bundle.putString(STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService for playback operations
        if (!this.serviceBound &&
                !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, matching the unbind in onStop
        // that has no guard either.
        bindService(new Intent(this, AudioCacheService.class), this.audioCacheConnection, Context.BIND_AUTO_CREATE);

        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            // All three receivers use LocalBroadcastManager, so only broadcasts sent inside this
            // app's process reach them. Each is created only when its field is null, and onStop
            // clears the fields again.
            final IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.pridetia.britishradio.Radio93477.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.pridetia.britishradio.Radio93477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.pridetia.britishradio.Radio93477.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.pridetia.britishradio.Radio93477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.pridetia.britishradio.Radio93477.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Brings the controls up to date if the service is already bound; otherwise
        // onServiceConnected does it after the bind.
        this.updatePlaybackUi();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding; expansion was requested with
        // saving afterwards.
        if (this.playlistExpandable && !Radio93477_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // Cancel cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The playback connection is unbound only when it is bound, which also resets
        // serviceBinding. A bind that has not connected yet is not undone here.
        if (this.serviceBound) {
            this.unbindService((ServiceConnection) this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        unbindService(this.audioCacheConnection);
        this.cacheBound = false;

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver((BroadcastReceiver) this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver((BroadcastReceiver) this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver((BroadcastReceiver) this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The loop restarts through updatePlaybackUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.positionUpdater);
        }
        if (this.blinkTask != null && this.timeCurrentView != null) {
            this.blinkTask.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Clearing these makes them be looked up again after a restart. A null trackTitleView also
        // lets updatePlaybackUi rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        // -1 means no background color, so only the foreground colors are applied.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
            this.applyThemeColors(foregroundColor);
        } else {
            this.applyThemeColors(foregroundColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_main);
    }

    private boolean canShare;
    private boolean canShowShareAction;
    private boolean labelVisible;
    private Handler handler;
    private BlinkTimer blinkTask;
    private int displayRotation;
    private Runnable positionUpdater;


    /**
     * Takes themeColor from the argument, or, for -1, from the toolbar theme's primary color. If
     * that theme attribute does not resolve, the earlier themeColor is kept. The play, pause and
     * stop icons are tinted with SRC_IN, and the title and time texts take the same color.
     */
    private void applyThemeColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, theme));
                themeColor = foregroundColor;
            }
        } else {
            themeColor = foregroundColor;
        }
        // toolbarTextColor starts as themeColor and takes the toolbar theme's accent color when
        // the theme resolves.
        toolbarTextColor = themeColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, theme), themeColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        final TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }

        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reports telephony unless the TelephonyManager says PHONE_TYPE_NONE; a null manager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Accepts only the output types 1, 2 and 4 produced by the mapping in
     * setTrackAsSoundWithPermission and onRequestPermissionsResult; anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

            case 1: {   // TYPE_RINGTONE
                resId = R.string.ringtone;
                break;
            }
            case 2: {   // TYPE_NOTIFICATION
                resId = R.string.notification_sound;
                break;
            }
            case 4: {   // TYPE_ALARM
                resId = R.string.alarm_sound;
                break;
            }
        }
        return getString(resId);
    }

    private static String getAnalyticsEvent() {
        // Lower-casing the activity type gives "radio_event".
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Checks, in this order: external storage mounted, a playlist, a valid index, not a live
     * stream, and telephony when the type is ringtone (1). Each failed check shows a toast. Only
     * then does SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void startSetRingtoneService(final int trackIndex, final int ringtoneType) {
        final String externalStorageState = Environment.getExternalStorageState();
        if ("mounted".equals(externalStorageState)) {
            if (this.playlist != null) {
                final AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else {
                        if (!this.hasTelephony() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    // Trivial property mutators
    private void setTimeText(final String text) {
        // The label is looked up lazily, so a call made before it can be found changes nothing.
        if (timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the title view is missing, so it can still be saved and
        // restored.
        statusText = text;
        if (trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so quick repeated taps replace its text instead of queueing new
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    // Playback functions
    private void playTrack(final int index) {
        // The local index moves first, so the list marks the row even without a service. The item
        // comes from the adapter; with no adapter, no item or no service, nothing plays.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the title view makes updatePlaybackUi rewrite the title. If the service is
            // not bound yet, the same play intent is also used to bind, and the controls refresh
            // from onServiceConnected.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate. Changing one loses that
     * value across the next recreation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST_INFO = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
}
