/*
 * Shows a radio station's track list with play, pause and stop controls, and drives playback by
 * binding to AudioService and sending it command intents, while a second binding to
 * AudioCacheService backs the download and cache entries of each row's context menu. The activity
 * and the service share one Playlist object where possible, so the current index, the shuffle and
 * repeat modes and the playback state stay in step. The list comes either from resource arrays
 * built in place or from Radio93419_PlaylistManager, which loads, expands and saves it as a
 * service and reports back through local broadcasts. onStart binds both services and registers the
 * receivers, and onStop undoes all of it, so the UI follows the player only while the activity is
 * visible. Track details are fetched by background tasks behind a progress dialog and then shown
 * in an info dialog whose text lives in fields that survive recreation.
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
 * Receives row taps and context-menu requests from AudioListAdapter through the two listener
 * interfaces, and button clicks through View.OnClickListener; all three paths end in playTrackAt,
 * onContextItemSelected or a service intent.
 */
@SuppressWarnings("deprecation")
public class Radio93419 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Dialog ids for the managed showDialog/removeDialog API: the progress dialog stays up while
     * track info is fetched, and the info dialog replaces it once showTrackInfo runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * set-as-sound request only for this code.
     */
    private static final int REQUEST_CODE = 50;
    /**
     * Keys in the activity's private preferences: savePlaylistPosition writes both, and
     * refreshPlaylistView reads the list index back to restore the scroll position.
     */
    private static final String PREF_TRACK = "currentTrack";
    private static final String PREF_TRACKLIST_INDEX = "listIndex";
    private static boolean enabled = true;
    /**
     * Shared by all instances and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks run
     * on the UI thread where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means not yet chosen; onCreate fills it from the theme, and both share paths pass it to
     * ThemeColors.getColorName when a track gives no text.
     */
    int stationBrandId = -1;
    private int toolbarColor;
    /**
     * A set-as-sound request parked while a permission prompt is open: the code (1 ringtone, 2
     * notification, 3 alarm) and the list index. -1 in either means nothing is pending, and every
     * outcome of a prompt resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The item whose details are being fetched; saved in the instance state so a recreated
     * activity restarts the fetch, and cleared once the result is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it so its
     * result cannot arrive later.
     */
    TrackInfoTask pendingTask;
    /**
     * Refreshed from PodcastPreferences on every onStart so a changed setting is picked up.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private Radio93419.CacheSyncTask cacheTask;
    /**
     * Default tint until applyThemeColors replaces it with a color taken from the toolbar theme or
     * the swatch.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar progressBar;
    /**
     * Holds the value a failed stream-metadata lookup reported; isNewUrl compares each live
     * stream's URI with it so the same lookup is not repeated. It is also saved and restored with
     * the instance state.
     */
    volatile String lastBadUrl;
    /**
     * True while the info dialog is meant to be visible; onPrepareDialog fills the dialog only
     * when it is set, and the OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Saved scroll offset of the info dialog; reset to 0 for every new dialog and restored by a
     * post after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The text the info dialog shows, written by setTrackInfo and kept in fields (and in the saved
     * state) so the dialog can be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when the playlist can be expanded from its sources, in which case the list is loaded,
     * expanded and saved through the playlist manager service instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Auto-play request consumed once: autoPlayTrack is an index from the launch intent and
     * autoPlayPending asks for track 0. Whichever of onServiceConnected and refreshPlaylistView
     * first has both a playlist and the service acts on it and clears both.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    /**
     * Set when a non-configuration instance is retained and cleared again on the next onPause.
     */
    private boolean configRetained;
    private CacheSession playlistTask;
    /**
     * refreshInProgress remembers that the refresh spinner was asked for before the menu item
     * existed; needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Last text given to the title view, kept even if the view is missing so it can be saved and
     * compared against the no-track placeholder.
     */
    private String statusText;
    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceBindPending stops
     * onStart and playTrackAt from binding a second time while a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Connection to the playback service; on connect it reconciles the two playlists and then
     * carries out any auto-play request left by onCreate.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder carries a reference to the service object itself, which lets the activity
            // call AudioService methods directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update UI
            refreshNowPlayingUi();
            // A paused service that is still on this list makes the elapsed-time label blink.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service already holds a non-empty list equal to ours, the activity adopts the
            // service's instance so both share one current index and state; if the service has no
            // list, or an empty one, it is given ours.
            if (playlist != null && audioService != null) {
                Playlist player = audioService.getPlaylist();
                if (player != null && player.size() != 0) {
                    if (playlist.isSameAs(player)) {
                        playlist = player;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(player);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Computed after the possible hand-over, so it reflects the list the service now
                // holds.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // list, so reopening the screen does not restart playback already under way.
                // Example: autoPlayTrack = 2 with the service paused on this same list plays
                // nothing, yet both flags are still cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; it chooses the shared cache file and then folds this
     * station's own cache file into it, an order that needs the shared file selected first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Select the cache files
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio93419_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Both values describe the lost binding and are reset together.
            cacheBound = false;
            playlistTask = null;
        }
    };
    private boolean cacheBound;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Toast toast = null;
    /**
     * Each tick toggles the elapsed-time label between visible and invisible; blinkVisible holds
     * the state that the next tick applies.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Continues a set-as-sound request once writing settings is allowed: without the storage
     * permission it asks for it, and onRequestPermissionsResult finishes the job; with it, it
     * applies the sound at once. Codes 1, 2 and 3 match the context-menu groups and the permission
     * result cases.
     */
    private void requestSetAsSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, a confirm dialog comes first and the
            // real request is made only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the parked code; cancel or any other
                        // button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio93419.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The set-as-sound code doubles as the permission request code, so
                // onRequestPermissionsResult can tell ringtone, notification and alarm apart.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // Maps the request code to the RingtoneManager type; a code outside 1 to 3 applies
            // nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished either way, so the parked values are cleared.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean blinkVisible = false;
    /**
     * Refreshes the seek bar and elapsed time from the service and reposts itself one second later
     * while the service is playing, forming a chain that stops when playback stops. It posts on
     * the seek bar when that exists, otherwise on the time label.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    // Update Play Progress
                    int msecs = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00.
                    if (msecs != -1) {
                        progressBar.setProgress(msecs);
                        setTimeText(formatTime(msecs));
                    } else {
                        progressBar.setProgress(msecs);
                        setTimeText("0:00");
                    }
                    // Rescheduling only while playing ends the chain on pause or stop;
                    // refreshNowPlayingUi starts a new one.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    // Update Play Progress
                    int msecs = audioService.getPosition();
                    if (msecs != -1) {
                        setTimeText(formatTime(msecs));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Gate the context-menu entries; with ringtone, notification and alarm off, only track info
     * and share are offered.
     */
    private boolean shareAllowed = true;
    private boolean shareIconVisible = true;
    private boolean alarmAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;

    /**
     * Turns milliseconds into the label text via TimeFormatter.
     */
    private static String formatTime(int msecs) {
        return TimeFormatter.format(msecs);
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index from the adapter means no row, so nothing is played.
        if (index < 0) {
            return;
        }

        // Play track selected
        playTrackAt(index);

        // Track an event
        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row: the group id names the action and the item id
     * carries the row position, and onContextItemSelected reads both back. An invalid position
     * gets no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Track info (group 6) is offered only when the row has an item; otherwise the
                // menu gets a generic header.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone is offered only when ringtones are allowed and the device has telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93419_activity_title);
    }

    /**
     * @return a constant used to group analytics reports
     */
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
        // Class names of parent activities taken from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the fixed key it expects.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen: if writing is now allowed the
     * parked request goes on, possibly to the storage prompt; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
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
            if (id == R.id.play) {
                // Start playing new track or last touching track
                if (audioService != null) {
                    // The service gets this list first so the PLAY intent's index refers to it; a
                    // missing list sends index 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent touchIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    touchIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    touchIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(touchIntent);

                    // Track an event
                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause track playing
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                // Stop track playing
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list it changes track itself; otherwise only
                // the local cursor moves and the list is redrawn, without starting audio.
                if (isPlayingPlaylist()) {
                    // Request previous track in playlist
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Move to previous track in playlist
                    playlist.previous();

                    // Update display
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    // Request next track in playlist
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // Move to next track in playlist
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Update display
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) { // Toggle shuffle mode
                // Toggles between sequential and shuffle, with a toast confirming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) { // Change repeat mode
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; with no playlist the mode counts as OFF,
                // so a tap sets ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) { // Long press of item in list
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    // Downloads the track to the cache and plays it once the download ends: a PLAY
                    // PendingIntent carrying the index, the playlist id, the manager prefix and a
                    // PendingIntent that reloads the saved list is handed to the cache service.
                    // Live streams and items that cannot be downloaded are skipped.
                    case 11:
                        // Download to cache, play when done
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                // Each PendingIntent takes a fresh request code so one track's
                                // auto-play intent, whose extras do not count toward PendingIntent
                                // identity, does not overwrite another's.
                                int requestCode = RequestCodes.next();
                                Playlist playlist = this.playlist;
                                String title = track.title;
                                Intent autoPlayIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
                                autoPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    autoPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playlist.id);
                                }
                                autoPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93419_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    autoPlayIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                                }
                                Intent notifyIntent = Radio93419_PlaylistManager.createLoadIntent(this, "Radio93419_playlist.json");
                                PendingIntent pendingNotifyIntent = PendingIntent.getService(this, RequestCodes.next(), notifyIntent, 0);
                                autoPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", pendingNotifyIntent);
                                PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                                if (pendingAutoPlayIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // The bound service is called directly; without a binding, the
                                // same request goes through a DOWNLOAD intent with the auto-play
                                // extras.
                                if (cacheService != null) {
                                    cacheService.startDownload(track.uri, false, true, pendingAutoPlayIntent);
                                } else {
                                    // Auto-download file to cache, play when done
                                    intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
                                    startService(intent);
                                }
                                // Track an event
                                String eventName = getAnalyticsEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                        break;
                    // Downloads the track to the cache without playing it, directly or via a
                    // DOWNLOAD intent.
                    case 12:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(track.uri);
                                    return true;
                                }
                                // Download file to cache
                                intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    // Cancelling needs a bound cache service; without one nothing is sent.
                    case 13:
                        // Attempt to cancel any queued download
                        if (playlist != null && cacheService != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                                return true;
                            }
                        }
                        break;
                    // Both groups play the row's track.
                    case 14:
                    case 15: {
                        playTrackAt(index);
                        // Track an event
                        String eventName = getAnalyticsEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                        return true;
                    }
                    // Ringtone, notification and alarm share one flow: if settings may be written,
                    // go straight to the storage step; otherwise ask for the write-settings screen
                    // first, parking the request.
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestSetAsSound(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestSetAsSound(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestSetAsSound(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                            return true;
                        }
                        break;
                    // Shares a text line about the track, using the station name when
                    // describeTrack gives nothing; without a playlist or an item, a toast names
                    // the error.
                    case 4: {
                        if (shareAllowed) {
                            AudioItem track = null;
                            int errorResId = 0;
                            if (this.playlist != null) {
                                track = this.playlist.getItem(index);
                                if (track != null) {
                                    String message = describeTrack(track);
                                    if (message.length() == 0) {
                                        String brandName = ThemeColors.getColorName(this, stationBrandId);
                                        message = getString(R.string.listening_to, brandName);
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    errorResId = R.string.error_could_not_get_selected_item;
                                }
                            } else {
                                errorResId = R.string.error_no_playlist;
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            } else {
                                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                    // Removes the track's cached file, directly or via a DELETE intent.
                    case 19:
                        // Get the track whose cached file is removed
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(track.uri);
                                    return true;
                                }
                                // Remove audio cache file
                                intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    // Resets the saved play position of the row to 0; if that row is the service's
                    // current track, playback is stopped first. Without a cache service and a
                    // stopped track nothing is done.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean handled = false;
                            boolean isPlaying = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                isPlaying = true;
                            }
                            if (isPlaying) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (cacheService != null) {
                                    // getUrl's return value goes straight to the cache
                                    // service, which resets that item's progress to 0.
                                    cacheService.setItemProgress(playlist.getUrl(index), 0);
                                }
                                handled = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(index), 0);
                                handled = true;
                            }
                            if (handled) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    // Pauses only if the row is the service's current track in the same list.
                    case 16:
                        if (audioService != null && playlist != null) {
                            boolean isPlaying = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                isPlaying = true;
                            }
                            if (isPlaying) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent touchIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(touchIntent);
                                return true;
                            }
                        }
                        break;
                    // Stops only if the row is the service's current track in the same list.
                    case 17:
                        if (audioService != null && playlist != null) {
                            boolean isPlaying = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                isPlaying = true;
                            }
                            if (isPlaying) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent touchIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(touchIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track details
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    boolean useMetadata = track.type.isLiveStream();
                    pendingItem = track;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set Activity Title
        setToolbarTitle(R.string.Radio93419_activity_title);

        // Set control stub layout to music control bar
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsBar = controlsStub.inflate();
            if (controlsBar == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Get Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Get Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Get Stop button
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Setup playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, which lets the RecyclerView skip relayouts on
        // content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationBrandId == -1) {
            stationBrandId = ThemeColors.getAccentColor(this);
        }

        // True when a track-info fetch was running at the last save, which makes the playlist load
        // skip the 24-hour age limit.
        boolean pendingGetTrackInfo = false;
        if (savedInstanceState != null) {
            // Keys must match those written by onSaveInstanceState; a restored status text is
            // shown at once.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pendingGetTrackInfo = true;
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The launch extra asks for a track only on a fresh start; after recreation the
            // request has already been handled.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play unless UI restored or starting from notification
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is already loading, no second load starts; expandability is recomputed
        // only on a fresh start and the spinner is reshown if an expansion is running.
        boolean pendingLoad = Radio93419_PlaylistManager.isLoading(this);
        if (!pendingLoad) {
            // Create the playlist using station resource
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio93419_track_types,
                    R.array.Radio93419_track_files);
            // Expandable lists are loaded from the saved file, accepting one up to 24 hours old
            // (86,400,000 ms), or with 0 when track info is showing or pending; the
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast reports the result.
            if (playlistExpandable == true) {
                // Allow refresh via a toolbar action button
                needRefreshAction = true;

                long decacheMillisecs = 0;
                if (showingTrackInfo || pendingGetTrackInfo) {
                    decacheMillisecs = 0;
                } else {
                    decacheMillisecs = (long) 24 * 60 * 60 * 1000;    // 24 hours
                }

                // Load the playlist saved from the last run
                loadPlaylistFile(decacheMillisecs);
            } else {
                // A fixed list is built here from the resource arrays, with shuffle from the saved
                // preference and repeat off, and attached to the RecyclerView straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93419/radio_playlist_461289_504518_93419";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Radio93419_track_files,
                        R.array.Radio93419_track_titles,
                        R.array.Radio93419_track_descriptions,
                        R.array.Radio93419_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            // Playlist remains expandable when manager in charge
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio93419_track_types,
                        R.array.Radio93419_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Set Refresh in Progress as it's started up again
            if (Radio93419_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Set Sound Control to Music Volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad Banner
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember current rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set accent color from current theme
        applyThemeColors(-1);
    }

    /**
     * Creates and returns a dialog box.
     * <p/>
     * The progress dialog is shown until removeDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Sets the dialog box layout
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Creates an alert dialog box builder
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                // Creates the alert dialog box object and return it
                dialog = builder.setIcon(R.drawable.ic_note_dark).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface d, int which) {
                        // Both closing paths clear the flag so the dialog is not rebuilt after
                        // recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog so the next showDialog
                // builds a new one; with no task, the dialog only closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                // If the dialog is not recognized by the app, return the parent class
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareIconVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove icon
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Add action button for this option
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load advertising banner
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * @param item contains the title and ID of the selected item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;  // Allow unrecognized items to pass on
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the list is rebuilt by the expansion.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();

                // Track an event
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                // The share text prefers the service's now-playing title (skipping the no-track
                // placeholder) plus the URI of a remote item, then a description of the playlist's
                // current item, then the station name. Example: a now-playing title with a remote
                // current item gives the formatted listening-to line, a space and the item's URI.
                String message = "";

                // Provide metadata for current item
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    // Can only provide one URI in extra text
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Provide metadata for current item in playlist
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    String brandName = ThemeColors.getColorName(this, stationBrandId);
                    message = getString(R.string.listening_to, brandName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {   // Let the super handle all unrecognized items
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();
        configRetained = false;
    }

    /**
     * This is the place to update dialogs with current program state.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // A dialog being restored while no info is pending keeps its old contents.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore scroll position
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
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // Starts the fetch for the parked item. Live streams get a metadata lookup unless
                // their URI equals the last bad value, in which case an empty result is shown at
                // once; other items have their file tags read.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Only create a request if it is a different URL from the last bad result
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;

                            StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
                                @Override
                                public final void onMetadataLoaded(ShoutcastInfo result, String badHtml) {
                                    // A bad value reported by the lookup is kept so the same
                                    // lookup is not started again; the result is shown either way.
                                    if (badHtml != null) {
                                        lastBadUrl = badHtml;
                                    }
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamMetadataTask loader = new StreamMetadataTask(listener);
                            pendingTask = loader;
                            loader.execute(new String[]{item.uri});

                        } else {    // URL is identical to something that just failed, show bad result right away
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        // Prepare item with a track information retriever
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfoLoaded(AudioItem details) {
                                // The item's own info is shown with the file's tags.
                                AudioItem tagged = item;
                                if (details != null) {
                                    tagged = new AudioItem(item.title, item.description, item.uri, item.type);
                                    tagged.artist = details.artist;
                                    tagged.album = details.album;
                                    tagged.year = details.year;
                                }
                                showTrackInfo(tagged, ShoutcastInfo.empty());
                            }
                        };

                        // Asset files are opened relative to the playlist's folder when one is
                        // set. Example: folder "music" and URI "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName = assetFolder + '/' + fileName;
                                }
                                AssetFileDescriptor res = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{res});
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio93419_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000);    // 24 hours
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
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * @param outState a Bundle to save the state of the Activity into
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save state to outState bundle
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get current preferences in case they have changed
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;

            // The START action with player type 3 is the intent used to bind and create the
            // playback service.
            Intent startIntent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

            // Open connection to service
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register receivers
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            // Each receiver is registered only when none exists, and onStop unregisters and nulls
            // it, so at most one of each is active.
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93419.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93419.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93419.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Uses any service reference left from an earlier binding; onServiceConnected refreshes
        // again once the new binding is up.
        refreshNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save active playlist to cache
        if (playlistExpandable && !Radio93419_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The position updater starts again with the playback UI refresh on the next start.
        if (timeCurrentView != null) {
            // The updater chain is removed from whichever view it was posted on, as either can
            // host it.
            timeCurrentView.removeCallbacks(positionUpdater);
        }
        if (progressBar != null) {
            progressBar.removeCallbacks(positionUpdater);
        }
        // Dropping these views makes setTrackTitle and the receivers look them up again, and a
        // null title view makes refreshNowPlayingUi rewrite the title on the next start.
        trackTitleView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    /**
     * Sets control colors based on the toolbar swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // Apply toolbarColor to the Play controls
            LinearLayout rootLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (rootLayout != null) {
                rootLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Applies playlist-manager results: a loaded or expanded list replaces the current one, a
     * failed load starts an expansion, and an expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playRequested = false;
                if (audioService != null) {
                    Playlist player = audioService.getPlaylist();
                    // Compared with the list being replaced: the service is switched over only if
                    // it has no list or was playing the old one.
                    if (player == null || player.isSameAs(playlist)) {
                        playRequested = true;
                    }
                }

                // A newly received list starts with repeat off and the saved shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist music = Radio93419_PlaylistManager.getCurrentPlaylist();
                if (music != null) {
                    playlist = music;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current index and state are carried into the new list before
                    // it is shown, then the new list is saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playRequested) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshNowPlayingUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Download playlist again
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, without a save, since the expand request already asks
                // the manager to save; the refresh spinner ends here.
                boolean playRequested = false;
                if (audioService != null) {
                    Playlist player = audioService.getPlaylist();
                    if (player == null || player.isSameAs(playlist)) {
                        playRequested = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist music = Radio93419_PlaylistManager.getCurrentPlaylist();
                if (music != null) {
                    playlist = music;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playRequested) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.pridetia.britishradio.Radio93419.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.britishradio.Radio93419.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts in the controls, but only while the service is playing this
     * activity's list; broadcasts about other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                // Fetch state extra from intent
                String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                final int type = intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

                // Update UI for current playback state
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the title, switches to the pause button, stops any blink and
                    // resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            // Show Track Name
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop clears the field.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A stopped track clears the title unless the title already shows the
                        // no-track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshNowPlayingUi();

                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update indicator for active track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Update progress for current audio state
                if (progressBar != null) {
                    // The broadcast carries the position in milliseconds; 0 is used when it is
                    // missing.
                    int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPosition));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track placeholder; text arriving after a stop blanks
                // the title instead, unless the title already shows the placeholder.
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Prevent now playing text from resurrecting a stopped track
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Applies the mode to both the local list and the service's list, persists it under
     * PLAYLIST_MODE in the player preferences for getShuffleMode, and shows an optional toast.
     * commit writes synchronously before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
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
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            // Show status to user
            showToast(toast);
        }
    }

    /**
     * Same pattern for repeat: the service, the local list and the REPEAT_MODE preference, then an
     * optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            // Show status text
            showToast(toastText);
        }
    }

    /**
     * A null URL counts as not new, so no lookup starts for it.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !(url.equals(lastBadUrl)));
    }

    /**
     * Checks for a real file at the path the cache service maps the URL to; an unbound service or
     * an empty name counts as missing.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * From API 23 writing system settings is a special permission checked at run time; earlier
     * versions grant it with the manifest.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Parks the request and, on OK, opens the system write-settings screen for this package; the
     * result arrives in onActivityResult under REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.pridetia.britishradio"));
                        startActivityForResult(intent, REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so quick successive messages replace each other's text rather than
     * queueing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Builds the share line: the title followed by the non-empty parts among album, artist and
     * year in parentheses, then the URI for a remote item; with no title, just the URI. Example:
     * title "Night", no album, artist "X", year "1999" gives "Night (X, 1999)", wrapped in the
     * listening-to string.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    message = trackTitle + " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) message += ", " + artist;
                        if (hasYear) message += ", " + year;
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) message += ", " + year;
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = trackTitle;
                }
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {    // Track title is empty
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * With -1 the accent comes from the toolbar theme's primary color, if the theme attribute
     * resolves; the tint then comes from that theme's accent. Play, pause, stop, the title and the
     * time label are all painted with the accent color.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                android.content.res.Resources.Theme toolbarContext = ThemeUtils.obtainTheme(this, themeId);
                accentColor = ThemeUtils.getPrimaryColor(toolbarContext);
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        tintColor = this.accentColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            android.content.res.Resources.Theme toolbarContext = ThemeUtils.obtainTheme(this, themeId);
            tintColor = ThemeUtils.getAccentColor(toolbarContext, this.accentColor);
        }

        // Set the color used for these icons and labels
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands an item to SetRingtoneService once external storage is mounted, the index is valid,
     * the item is not a live stream and, for a ringtone, the device has telephony; every failed
     * check ends in a toast naming the reason.
     */
    private void setAsSound(int trackIndex, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    boolean isOnline = item.type.isLiveStream();
                    if (isOnline) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws.
     */
    private String getSoundTypeName(int type) {
        int nameResId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * Asks the manager to load the saved list if it is no older than the given age; the outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long decacheMillisecs) {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93419.PlaylistManager.action.LOAD", null, this, Radio93419_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93419_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", decacheMillisecs);
        startService(intent);
    }

    /**
     * The label is looked up lazily because it lives in the inflated control stub.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * May be called from a task callback, so the dialog work is posted to the UI thread. Pending
     * state is cleared first so a save in between no longer restarts the fetch.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and any stream metadata. Metadata other than the empty
     * marker (compared by reference) appends the song title after a blank line and builds a
     * description of status, listeners, peak, maximum and bitrate, one per line; a non-zero status
     * reads as online.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo result) {
        String description;
        if (result != null && result != ShoutcastInfo.empty()) {
            String changeLine = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + changeLine + changeLine + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            description = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            description += changeLine;
            description += getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
            description += changeLine;
            description += getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
            description += changeLine;
            description += getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
            description += changeLine;
            description += getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            description = "";
        }
        trackInfoShoutcast = description;
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
    }

    /**
     * Hands a new list to the service while keeping its place: if the service's list differs in
     * content from the current one but is the same list as the new one, its current track is found
     * in the new list, by index, then by item, then by URI, and made current there. A service
     * playing a different list entirely is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist player = audioService.getPlaylist();
            if (player != null) {
                Playlist.prepare();
                if (!player.matches(playlist)) {
                    if (!player.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = player.getCurrentIndex();
                    // The service's index is trusted only when it still points at the item the
                    // service reports as current.
                    if (index == -1 || !AudioItem.areSame(player.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the row indicators stay
                // correct.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns the shuffle mode for the player.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String savedMode = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
        if (savedMode != null) {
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

    /**
     * Stores the first fully visible row (0 when none is fully visible) together with the playback
     * state and current index, so refreshPlaylistView can scroll back after recreation.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Remember first visible item in case orientation of list changes
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_TRACKLIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", (playlist.playbackState).name());
                        editor.putInt(PREF_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The player preferences file shared with the rest of the audio screens by its fixed name.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only when the service holds a list equal to this activity's list; most UI updates are
     * gated on it.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist player = audioService.getPlaylist();
            if (playlist.isSameAs(player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so ringtone options stay on.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request, which onCreateOptionsMenu applies and the saved state carries across recreation.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            // Retain until menu ready
            refreshInProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Brings the title, elapsed time and play/pause buttons in line with the service, but only
     * while it plays this list. The title is set only when the cached view is null, and the
     * updater is removed before reposting so two chains never run at once.
     */
    private void refreshNowPlayingUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // Update play text with track title
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int msecs = audioService.getPosition();
                setTimeText(msecs != -1 ? TimeFormatter.format(msecs) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(positionUpdater);
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list is passed through the manager's static current-playlist slot, which must be set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93419.PlaylistManager.action.SAVE", null, this, Radio93419_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93419_playlist.json");
        Radio93419_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Places a fresh expander-built list in the manager's slot and sends the resource ids to
     * expand from; SAVE_AFTER_EXPANDING makes the manager save the result, and the spinner runs
     * until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.pridetia.britishradio.Radio93419.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93419_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93419/radio_playlist_461289_504518_93419";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio93419_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93419_track_files);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93419_track_titles);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93419_track_descriptions);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93419_track_types);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93419_playlist.json");
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Records the text even when no view is found, so it is still saved and compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The pause button shows only when playing and the service is on this list; otherwise the play
     * button shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = (isPlaying && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the new list, scrolls to the saved
     * row and then runs any pending auto-play, with the same stopped-or-paused-elsewhere rule as
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        // Create or update the playlist
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93419));
        } else {    // Update current adapter with new playlist
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore last position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_TRACKLIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play track at specified index
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist client = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(client);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist client = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(client);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Makes the index current, then plays it only if the adapter has an item there and the service
     * is bound; the PLAY intent carries the index. If the binding is gone, the same intent is used
     * to bind again, and the connection callback refreshes the UI.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent touchIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            touchIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
            startService(touchIntent);

            // Force the track title to be read again
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindPending = true;
                bindService(touchIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update player with new track
                refreshNowPlayingUi();
            }
        }
    }

    /**
     * Background pass that brings each playlist row's cache record in line with the files on disk
     * and with the player, reporting whether any badge changed so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * The activity whose playlist and services the task reads.
         */
        Radio93419 activity;

        /**
         * Brings the cache state of the playlist items in line with the cached files and the player.
         */
        @Override
        protected final Boolean doInBackground(Object... unused) {
            // Becomes true whenever a record's flag or state is rewritten, which onPostExecute
            // uses to decide on a redraw.
            boolean badgeChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean prefetchEnable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current item counts only if the service is playing this list; otherwise
                    // the empty item stands in.
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on each row so a cancel from onStop ends the
                    // pass early.
                    for (int playlistPosition = 0; playlistPosition < itemCount && !isCancelled(); playlistPosition++) {
                        AudioItem item = activity.playlist.getItem(playlistPosition);
                        if (item != null) {
                            String originalUrl = item.uri;
                            boolean isSameTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(originalUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(originalUrl);
                                if (cacheItem.cached) {
                                    // Mark the file as gone if it has been trimmed out of cache
                                    if (!(isCacheEnabled && activity.cachedFileExists(originalUrl))) {
                                        activity.cacheService.setItemFlag(originalUrl, false);
                                        badgeChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {    // A file has been successfully downloaded
                                    if (isCacheEnabled && activity.cachedFileExists(originalUrl)) {
                                        activity.cacheService.setItemFlag(originalUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(originalUrl, CacheItem.CacheState.NONE);
                                    }
                                    badgeChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued rows are downloaded, except live
                                // streams and items that cannot be downloaded.
                                if (prefetchEnable && state == CacheItem.CacheState.QUEUED) {    // Download queued
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isSameTrack)) {
                                    activity.cacheService.setItemStatus(originalUrl, CacheItem.CacheState.STOPPED);
                                    badgeChanged = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped player leaves the record as it is.
                            if (isSamePlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(originalUrl,
                                            (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                                    badgeChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(originalUrl, CacheItem.CacheState.PAUSED);
                                    badgeChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached flag and the DOWNLOADED state are
                    // reconciled; play states are left untouched.
                    int itemCount = activity.playlist.size();
                    for (int playlistPosition = 0; playlistPosition < itemCount && !isCancelled();
                         playlistPosition++) {
                        AudioItem item = activity.playlist.getItem(playlistPosition);
                        if (item != null) {
                            String originalUrl = item.uri;
                            if (activity.cacheService.hasItem(originalUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(originalUrl);
                                if (cacheItem.cached) {
                                    if (isCacheEnabled && activity.cachedFileExists(originalUrl)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(originalUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled && activity.cachedFileExists(originalUrl)) {
                                        activity.cacheService.setItemFlag(originalUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(originalUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                badgeChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(badgeChanged);
        }

        @Override
        protected final void onPostExecute(Boolean badgeChanged) {
            // A cancelled task or an unchanged pass skips the redraw, and so does an activity
            // whose list view is gone.
            if (!isCancelled() && badgeChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
