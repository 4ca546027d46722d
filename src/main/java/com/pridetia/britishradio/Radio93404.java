/*
 * Shows a radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, with a bound AudioCacheService for offline copies. onCreate builds the playlist
 * from resource arrays, or for expandable lists asks Radio93404_PlaylistManager to LOAD, EXPAND or
 * SAVE it; the answers come back as local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds both services and registers the receivers, and onStop undoes all of it. Button, list,
 * context-menu and options-menu actions become intents sent to the service, and the service's
 * state broadcasts update the title, time text, play/pause buttons and blink timer through
 * AudioServiceReceiver. The `playlist` field is shared with the adapter and the service and may be
 * replaced by the service's copy or a newly loaded list, so each replacement is pushed to the
 * other holders.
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
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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

import com.pridetia.britishradio.Playlist.RepeatMode;
import com.pridetia.britishradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Radio music player (for streaming)
 */
public class Radio93404 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour from the toolbar swatch. It is written only when a real swatch (not -1)
     * arrives and is then painted onto the music_controls layout.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing so it can
     * be saved under "StatusText", and AudioServiceReceiver compares it with the no_track string
     * to decide whether to blank the title when playback stops.
     */
    private String statusText;

    /**
     * Null until onServiceConnected takes it from the binder, and set back to null in onDestroy.
     * onServiceDisconnected only clears serviceBound, so this reference can outlive the binding.
     */
    private AudioService audioService;
    /**
     * Non-null only while registered with localBroadcast. onStart registers a receiver only when
     * its field is null, and onStop unregisters it and nulls the field, so each receiver is
     * registered at most once. The two receiver fields below follow the same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects. Callers check it for null and either skip the action or
     * fall back to sending an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Background reconciliation of cache records against files and playback state; onStop cancels
     * it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * reads it to fill the sections, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset for the track-info dialog. They are written before showDialog(2),
     * copied into the view by onPrepareDialog, and saved and restored so a recreated dialog keeps
     * its content and position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is shown. A non-null value
     * tells onPrepareDialog(3) to start a fetch, and it is saved as "GettingTrackInfo" so the
     * fetch can start again after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running details fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Volatile so that a value written from the metadata task's callback is seen by the main
     * thread. hasNewHtml compares a stream uri with it, and when the two are equal the next info
     * request for that stream shows empty metadata without starting a fetch.
     */
    volatile String lastFetchedHtml;
    /**
     * True when the resource track lists can be expanded. It routes loading, expanding and saving
     * through the playlist manager instead of building the list in place, and it is saved as
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that was not opened from the notification. The first place that has
     * both the playlist and the service (onServiceConnected or refreshPlaylistView) may start
     * track 0, and then it is cleared.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    /**
     * List of playlist rows. refreshPlaylistView creates its AudioListAdapter once and afterwards
     * only hands the adapter new playlists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, or null before the menu exists or when the refresh action is removed.
     * updateRefreshMenu and hideRefreshProgress expand or collapse its action view to show refresh
     * progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress should be shown but the menu item does not exist yet; onCreateOptionsMenu
     * replays it. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it to true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog should be visible. Its OK and cancel handlers clear it, it
     * is saved across recreation, and when set it makes onCreate load the saved playlist with a
     * max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Starts at -1 and is set in onCreate from ThemeColors.getAccentColor.
     * ThemeColors.getColorName turns it into the fallback text for shares.
     */
    int stationId = -1;

    /**
     * The pending sound request, kept across permission dialogs and the settings screen: the
     * request code (1 ringtone, 2 notification, 3 alarm) and the track index. -1 in both means
     * nothing is pending, and every path that ends a request resets both together.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneIndex = -1;

    /**
     * The playlist shown by the activity. The same object goes to the adapter and, through
     * setPlaylist, to the service. It can be swapped for the service's copy or for a newly loaded
     * list, so every swap must also update the other holders.
     */
    private Playlist playlist;
    private CacheSession pendingRequest;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and set to null in onStop.
     * While it is null, position updates go only to the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Cached title view. playTrack and onStop set it to null, and updateFromService writes the
     * service's now-playing text only while it is null, so the title is refreshed once after each
     * of those calls.
     */
    private TextView trackTitleView;
    /**
     * Default colours, used until applyThemeColors replaces them from the swatch or the toolbar
     * theme.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * A single Toast reused by showToast, so a new message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * serviceBound is true from onServiceConnected until the service is unbound or disconnected.
     * serviceBindRequested stops onStart or playTrack from calling bindService a second time while
     * a bind is pending, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches for the context menu. They decide which entries onCreateContextMenu adds
     * and whether onContextItemSelected acts on the chosen entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether onCreateOptionsMenu pins the share item to the action bar or removes it.
     */
    private boolean shareActionVisible = true;

    /**
     * Flipped on every blink tick. The time text is shown when the flag was true before the flip
     * and hidden when it was false, so it alternates on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Built when the activity is constructed, so posted runnables run on that thread. Callbacks
     * from the info tasks reach the dialogs through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Index of track to auto-play on start
     *
     * <p> Value is used only once and then set to -1
     */
    private int autoPlayTrack = -1;

    /**
     * Service connection for audio service
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when the bind completes. It publishes the service reference, refreshes the
        // controls, makes sure the service and the activity share one playlist object, and then
        // uses up any pending auto-play request.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get(); // needed for updateFromService call
            serviceBound = true;

            // Must follow the assignment above. updateFromService returns at once when
            // audioService is null or holds a different playlist.
            updateFromService();
            if (audioService != null) {
                // Reopening onto a paused stream starts the blinking time text that the Paused
                // broadcast would otherwise have started.
                if (isServicePlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // A service with no playlist or an empty one gets this activity's list. Auto-play in
            // the service is turned off so that only the explicit play intents below start sound.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist; // replace current playlist with service playlist
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The adapter must point at the same object the service advances, otherwise
                    // the highlighted row would not follow the service's current index.
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // This is evaluated after the handoff above, so a service that just received this
                // playlist counts as the same playlist.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // An explicit track from the launching intent takes priority over auto-play on
                // start. For example, with AutoPlayTrack 5 and a stopped service, track 5 plays
                // and autoPlayOnStart is also cleared, so track 0 does not start afterwards.
                if (autoPlayTrack >= 0) {
                    // Playback starts only when the service is stopped, or paused on another
                    // playlist. Reopening the screen while this station is paused therefore does
                    // not restart it.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // One-shot: both values are cleared whether or not playback started, so a
                    // later reconnect never replays them.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared. The audioService reference stays, and the next onStart rebinds
        // because both guard flags allow it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Service connection for cache service
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        // On connect, selects the shared cache file and then folds this screen's own older cache
        // file into it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;

            // The file must be selected before mergeAndDelete so that the merged records land in
            // "audio_cache.dat".
            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Radio93404_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A dropped cache connection also forgets the pending cache request.
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible, so the time flashes while
     * playback is paused. Paused state and a paused reconnect start it; Preparing, Playing and
     * Stopped stop it and force the text visible again; onDestroy stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling position loop. Each run reads the service position and reposts itself 1000
     * ms later only while the service is playing, so it ends on its own once playback pauses or
     * stops. updateFromService restarts it.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none; the bar still receives -1 and
                    // the text shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the view that exists, so that onStop's removeCallbacks on both
                        // the time view and the seek bar cancels any pending run.
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    // Without a seek bar only the text is updated, and the next run is posted on
                    // the time view.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for a share. A titled item gives the title plus an optional
     * bracket of artist, album and year, followed by the uri for remote items. An untitled item
     * gives its uri alone, and a null item or one with no title and no uri gives an empty
     * argument. Example: title "Song", no artist, album "Live", year "1999" gives "Song (Live,
     * 1999)". The result is always passed through the listening_to format string.
     */
    private String describeAudioItem(final AudioItem audioItem) {
        String browsableTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                String titleLine = title;
                // The bracket is added only when at least one part is present. Each combination is
                // spelled out so that commas appear only between parts that exist.
                if (hasArtist || hasAlbum || hasYear) {
                    titleLine += " (";
                    if (hasArtist) {
                        titleLine += artist;
                        if (hasAlbum) {
                            titleLine += ", " + album;
                        }
                        if (hasYear) {
                            titleLine += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        titleLine += album;
                        if (hasYear) {
                            titleLine += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        titleLine += year;
                    }
                    titleLine += ")";
                }
                browsableTitle = titleLine;
                // Remote items also carry their uri after a space, so the receiver of the share
                // can open the stream.
                if (audioItem.isRemote()) {
                    if (browsableTitle.length() > 0) {
                        browsableTitle += " ";
                    }
                    browsableTitle += audioItem.uri;
                }
            }
            else if (TextUtils.isEmpty(audioItem.uri) == false) {
                browsableTitle = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, browsableTitle);
    }

    /**
     * Request user permission for saving to external storage (to save as sound file)
     *
     * @param requestCode      The request code for this request
     * @param ringtoneIndex The index of the track to save as a sound file
     */
    private void setSoundWithPermission(int requestCode, int ringtoneIndex) {
        // Stored first so the dialog buttons, onRequestPermissionsResult and onActivityResult all
        // know which request to finish.
        this.permissionRequestCode = requestCode;
        this.pendingRingtoneIndex = ringtoneIndex;
        boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            // When the system says a rationale is due, the confirm dialog explains the request. OK
            // asks for the permission with the stored code; any other button or a cancel drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio93404.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
                return;
            }
            // Asked directly without a rationale. The answer arrives in onRequestPermissionsResult
            // with the same code, which maps it back to a sound type.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission already held, so the request code is mapped straight to a RingtoneManager
        // type. For example, code 2 gives TYPE_NOTIFICATION for the stored index. Other codes do
        // nothing.
        switch (requestCode) {
            case 1:
                setAsSound(ringtoneIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(ringtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(ringtoneIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared after use so that a later onActivityResult(50) cannot replay a finished request.
        permissionRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Get playlist from manager service
     *
     * @param maxAge Maximum age
     */
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved JSON playlist. maxAge travels in
        // milliseconds. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
        // PlaylistManagerReceiver answers PLAYLIST_NOT_LOADED by expanding the playlist from
        // resources.
        Intent loadIntent = new Intent("com.pridetia.britishradio.Radio93404.PlaylistManager.action.LOAD", null, this, Radio93404_PlaylistManager.class);
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93404_playlist.json");
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Ends a live-stream info fetch. The task and item are cleared at once so the progress
     * dialog's cancel listener has nothing left to cancel. The dialog fields are then filled on
     * the handler thread before the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the progress dialog rather than dismissing it, so the next
                    // showDialog(3) builds a fresh one and onPrepareDialog runs again.
                    removeDialog(3);

                    // The metadata object is compared by reference with ShoutcastInfo.empty(); a
                    // null value or that object gives a title-only dialog with no stream section.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a current song, the title becomes the station title, a blank line,
                        // then the song, for example "Station", empty line, "Artist - Track".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        String shoutcastStr = "";
                        // Any nonzero status counts as online. The four formatted figures below
                        // follow the status, one per line.
                        String status = getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        shoutcastStr = status + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
                        trackInfoShoutcast = shoutcastStr;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams have no tags here, so these are blanked and onPrepareDialog hides
                    // their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) makes onPrepareDialog copy the fields above into the dialog
                    // view, so every field must be set before this call.
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist (which may
     * be a different object), then stores its name under PLAYLIST_MODE, where getShuffleMode falls
     * back to it when neither playlist exists. The toast is shown only for a non-empty message, so
     * options-menu callers passing null stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist statePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (statePlaylist != null) {
            statePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the saved mode is already stored when this
                // method returns.
                edit.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and onto the activity's playlist, and its
     * name is stored under REPEAT_MODE. As with shuffle, the toast appears only for a non-empty
     * message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * True only for a non-null url that differs from lastFetchedHtml. For example, with
     * lastFetchedHtml null any stream url gives true; once lastFetchedHtml holds that same url it
     * gives false, and onPrepareDialog(3) then shows empty metadata instead of fetching.
     */
    private boolean hasNewHtml(String url) {
        if (url != null) {
            if (url.equals(lastFetchedHtml) == false) {
                return true;
            }
        }
        return false;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the `which` argument. Back
     * or an outside touch goes to the cancel listener instead, so both listeners have to clear the
     * pending state.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause is shown only when the caller asks for it
     * and the service holds this playlist; otherwise play is shown. The buttons are looked up
     * lazily because the controls are inflated from a stub.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showPauseButton = (show && isServicePlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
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
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step for sounds on releases that gate system settings. The request is stored, and OK
     * opens the system "modify system settings" screen for this package with request code 50.
     * onActivityResult(50) checks again and continues with setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneIndex) {
        permissionRequestCode = requestCode;
        pendingRingtoneIndex = ringtoneIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen takes a package: URI naming the app whose permission
                        // to show; it has to match this app's package name.
                        writeIntent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        startActivityForResult(writeIntent, 50);
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Empty or null messages are ignored. The toast is created once with empty text and only its
     * text changes afterwards.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Picks the text colour from the swatch, or from the toolbar theme's primary colour when the
     * swatch is -1; if the theme attribute does not resolve, the previous textColor is kept.
     * tintColor comes from the theme's accent, with textColor as the fallback. SRC_IN repaints
     * only the opaque pixels of the play, pause and stop icons, so their shapes keep their form in
     * the new colour.
     */
    private void applyThemeColors(int swatchColor) {

        if (swatchColor != -1) {
            textColor = swatchColor;
        }
        else {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, theme));
            }
        }
        int inverseColor = textColor;

        tintColor = inverseColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, theme), inverseColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * @param ringtoneIndex  Index of the track to set
     * @param ringtoneType One of RingtoneManager.TYPE_*
     */
    private void setAsSound(int ringtoneIndex, int ringtoneType) {
        // The checks run in order: external storage is mounted, a playlist exists, the index is
        // valid, the item is not a live stream, and for ringtones the device has phone service.
        // The first failure shows its own long toast and nothing is sent. On success
        // SetRingtoneService receives the item, the playlist folder and the type, and reports back
        // through the RINGTONE_SET or ERROR broadcasts registered in onStart.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = playlist.isValidIndex(ringtoneIndex) ? playlist.getItem(ringtoneIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean hasPhoneService = hasPhoneService();
                    // Only ringtones need phone service; notification and alarm sounds pass this
                    // check on devices without telephony.
                    if ((hasPhoneService == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent soundIntent = new Intent(this, SetRingtoneService.class);
                    // The cast selects the Parcelable overload of putExtra, so the item travels as
                    // a parcel.
                    soundIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", (Parcelable)audioItem);
                    soundIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    soundIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(soundIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String soundTypeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily; with no view the text is dropped.
     */
    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Start playing track at given position
     *
     * @param position Position to play
     */
    private void playTrack(int position) {
        // The index is set on the playlist before the handoff, so the service receives a list
        // already pointing at the chosen track. The item comes from the adapter, so without an
        // adapter, an item or a service reference nothing is started.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoPlay(false);

            // The play action name comes from the service instance, and the track index travels as
            // an extra.
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
            startService(audioIntent);
            // Nulling the cached view makes the next updateFromService write the new now-playing
            // text.
            trackTitleView = null;

            // This happens when the reference survived an unbind. The service is rebound with the
            // same intent, and onServiceConnected then refreshes the controls; when bound, they
            // are refreshed here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateFromService();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches saved
     * state and the stop logic.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Produces "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Rebuilds the playlist from resources through the manager. An expander configured like
     * onCreate's (automatic expansion, current shuffle mode, repeat off, this class as owner)
     * builds the base list, which goes into the manager's static holder before the EXPAND intent
     * is sent. The intent names the resource arrays for files, titles, descriptions and types, the
     * JSON file, and asks for a save afterwards. The reply arrives as PLAYLIST_EXPANDED in
     * PlaylistManagerReceiver, which hides the progress started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.pridetia.britishradio.Radio93404.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93404_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93404/radio_playlist_461289_504518_93404";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        // Set before startService so the holder already contains the list when the EXPAND request
        // is sent.
        Radio93404_PlaylistManager.setLoadedPlaylist(newPlaylist);

        // Fill playlist with specified resources
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93404_track_files);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93404_track_titles);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93404_track_descriptions);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93404_track_types);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93404_playlist.json");
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Shows refresh progress now, or remembers it until the menu exists.
        updateRefreshMenu();
    }

    /**
     * Reset view adapter when playlist has changed
     */
    private void refreshPlaylistView() {
        // Binds the playlist to the list, restores the scroll position and consumes any pending
        // auto-play. It returns early when the view is missing.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once and receives this activity as context, click listener
            // and context-menu listener. Later calls only swap its playlist, so the list is not
            // rebuilt.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93404));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" lives in this activity's own preference file, written by saveListState in
        // onPause and before refresh. It defaults to 0 on first launch.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }

        // Same auto-play rule as onServiceConnected, because either the playlist or the service
        // connection can arrive second. With AutoPlayTrack set and the service stopped, that track
        // plays; otherwise, on a fresh start, track 0 plays. Neither starts when the service is
        // paused on this same playlist.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the flag below is left untouched.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Preference file under a fixed name rather than this class's own file; it holds PLAYLIST_MODE
     * and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The playlist mode is used first, then the service mode, then the saved preference.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            // The saved name is matched against each enum constant. A missing or unknown value
            // leaves SEQUENTIAL, so "SHUFFLE" gives SHUFFLE and "XYZ" gives SEQUENTIAL.
            String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
            for (Playlist.ShuffleMode mode : Playlist.ShuffleMode.values()) {
                if (mode.name().equals(savedMode)) {
                    shuffleMode = mode;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Remembers the scroll position, playback state and current track in this activity's own
     * preferences. Nothing is saved without a layout manager.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and it is stored as 0
            // so the restore scrolls to the top.
            if (firstCompletelyVisibleItemIndex == -1) {
                firstCompletelyVisibleItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemIndex);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whether or not it is actually
     * playing. Paused and stopped states also pass, which is why callers check the playback state
     * separately.
     */
    private boolean isServicePlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Check if we have permission to modify global settings
     *
     * @return True if we have permission to modify global settings
     */
    private boolean canWriteSettings() {
        // From Android M on, changing system settings needs the user's grant, checked with
        // Settings.System.canWrite. Earlier releases have no such runtime check, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Check if device has phone service
     *
     * @return True if device has phone service
     */
    private boolean hasPhoneService() {
        // Only a device that reports PHONE_TYPE_NONE counts as having no phone; a missing
        // TelephonyManager counts as having one. Devices without phone service get no ringtone
        // entry and cannot set ringtones.
        TelephonyManager phoneService = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ((phoneService == null) || (phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Show progress for play list refresh, or remember to do so once the menu is ready
     */
    private void updateRefreshMenu() {
        // When the menu item exists, expanding its action view shows the progress and the pending
        // flag is cleared. Otherwise the flag is set, and onCreateOptionsMenu calls back here once
        // the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * Hide progress spinner for play list refresh
     */
    private void hideRefreshProgress() {
        // The flag is cleared even without a menu item, so a menu created later does not start the
        // progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Brings the title, time text, position loop and buttons up to date from the service, but only
     * when the service holds this playlist.
     */
    private void updateFromService() {
        if (audioService == null || !isServicePlayingPlaylist()) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            // The title is written only when the cached view was reset, which happens after
            // playTrack and after onStop.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
            // Any pending updater is removed before reposting, so only one loop runs. It starts
            // only while playing; when paused the time stays frozen.
            if (audioService.isPlaying() && (currentTimeView != null)) {
                currentTimeView.removeCallbacks(positionUpdater);
                currentTimeView.postDelayed(positionUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist goes into the manager's static holder before the SAVE intent, which names only
     * the file. The manager confirms with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93404.PlaylistManager.action.SAVE", null, this, Radio93404_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93404_playlist.json");
        Radio93404_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the current track selected
     *
     * @param loadedPlaylist The loaded playlist
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Gives a freshly loaded playlist to the service without losing the current track. When
        // the service's list does not match the activity's and is not the same list as the loaded
        // one, the service keeps its own list. Otherwise the current index comes from the
        // service's list if the item at that index is the one playing. If not, the playing item is
        // looked up in the loaded list by item and then by uri. Example: the service's index is -1
        // but item X plays and sits at index 2 in the loaded list, so the loaded list gets index
        // 2.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // If we replace with expanded playlist, make sure new playlist has current track selected
                if (!servicePlaylist.matches(playlist)) {
                    // A different list in the service is left alone, so loading this station never
                    // takes over playback of another one.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || (AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false)) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = loadedPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index the loaded list does not contain (including -1) is not applied, and
                    // the loaded list keeps its own current index.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so the list and its rows show the service's real
                // state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no playlist also receives the loaded one here, with no index
            // transfer.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for a detached row, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int startId) {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the track index; onContextItemSelected reads both back. Invalid
        // indexes get no menu.
        if ((playlist == null) || (playlist.isValidIndex(startId) == false)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(startId);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only for a row that has an item; otherwise the header falls
            // back to a generic title.
            menu.add(6, startId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone also needs phone service, matching the check in setAsSound.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, startId, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, startId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, startId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, startId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The display title is reported to analytics instead of the class name.
        return getString(R.string.Radio93404_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return Class names of the parent activities
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Possible parent activities, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent can be reached for the "material" key.
        return Radio93404.parentChecker.isReachable(this, "material");
    }

    /**
     * Use toolbar
     *
     * @return True if we should enable toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // 50 is the request code used when the system write-settings screen was opened. The
            // result code is ignored and the permission is checked again. If it was granted and a
            // request is pending, the flow continues to the storage step; otherwise the pending
            // request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (pendingRingtoneIndex != -1)) {
                        setSoundWithPermission(permissionRequestCode, pendingRingtoneIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingRingtoneIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Play gives the service this playlist and starts the playlist's current index, or 0
            // without a playlist. With no service reference the tap is ignored.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String name = getEventName();
                    String activity = getActivityTitleForAnalytics();
                    return;
                }
                return;
            // Pause and stop only send the service's own action intents and do nothing while the
            // service reference is null.
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                return;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                return;
            // When the service holds this playlist the service moves back. Otherwise only the
            // local cursor moves and the list redraws, and nothing is played.
            case R.id.prev:
                if (isServicePlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            // Same split as previous, advancing with the MANUAL reason.
            case R.id.next:
                if (isServicePlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                    return;
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            // The button toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
            // SEQUENTIAL. The toast confirms the new mode.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            case R.id.indicator_repeat:
                // The indicator cycles from the playlist's current mode: OFF, ONE_TRACK, ALL_TRACKS.
                RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
                // Without a playlist the cycle starts from OFF, so the first tap always selects
                // ONE_TRACK.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * The item id is the track index given in onCreateContextMenu, and the group id selects the
     * action. An id of -1 goes to the base class. Cases that break out of the switch still return
     * true, so a disabled or failed action consumes the selection; only unknown groups reach the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent shareIntent;
        int ringtoneIndex = menuItem.getItemId();
        if (ringtoneIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Sounds use two permission steps. Without permission to write system settings, the
            // user is first sent to the settings screen; setSoundWithPermission then checks
            // storage permission before setAsSound runs. The same chain serves groups 2 and 3 with
            // codes 2 and 3.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, ringtoneIndex);
                    } else {
                        requestWriteSettingsPermission(1, ringtoneIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, ringtoneIndex);
                    } else {
                        requestWriteSettingsPermission(2, ringtoneIndex);
                    }
                    return true;
                }
                break;
            // The share text comes from describeAudioItem and falls back to the station name. A
            // missing playlist or item shows an error toast and nothing is shared.
            case 4:
                if (shareEnabled) {
                    shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(ringtoneIndex);
                        if (audioItem != null) {
                            String msg = describeAudioItem(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, ThemeColors.getColorName(this, stationId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", msg);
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
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, ringtoneIndex);
                    } else {
                        requestWriteSettingsPermission(3, ringtoneIndex);
                    }
                    return true;
                }
                break;
            // Pauses only when this row is the current track of the service's copy of this
            // playlist; for other rows nothing happens.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(ringtoneIndex);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        shareIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(shareIntent);
                        return true;
                    }
                }
                break;
            // Stops under the same rule as pause: only for the service's current track of this
            // playlist.
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(ringtoneIndex);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        shareIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(shareIntent);
                        return true;
                    }
                }
                break;
            // Resets stored progress. For the current track, playback stops first and progress is
            // zeroed when the cache is bound; for other tracks progress is zeroed only when the
            // cache is bound. The list redraws only when something was reset.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean didReset = false;
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(ringtoneIndex);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(ringtoneIndex), 0);
                        }
                        didReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(ringtoneIndex), 0);
                        didReset = true;
                    }
                    if (didReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Stores the item and shows progress dialog 3; onPrepareDialog(3) starts the fetch
            // that fills the info dialog.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(ringtoneIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Both groups play the chosen track, like a row tap.
            case 14:
            case 15:
                playTrack(ringtoneIndex);
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                return true;
            // Cancelling a download needs the bound cache service; without it the selection is
            // only consumed.
            case 13:
                if (!(playlist == null || audioCacheService == null)) {
                    AudioItem audioItem = playlist.getItem(ringtoneIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Deletes the cached copy directly when the cache is bound, and otherwise by a DELETE
            // intent that starts the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(ringtoneIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            // Downloads non-live items that allow it, with autoplay off. It calls the bound
            // service directly, or else sends a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(ringtoneIndex);
                    if ((audioItem != null) && audioItem.isDownloadable()) {
                        boolean isLive = audioItem.type.isLiveStream();
                        if (!isLive) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;
            // Download then play. A PLAY intent for AudioService carries the index, player type,
            // playlist id, manager prefix, optional title, and a nested pending intent that
            // reloads the saved playlist. It is wrapped in a PendingIntent the cache service fires
            // when the download finishes. Each PendingIntent gets a new request code from
            // RequestCodes.next(); extras do not make PendingIntents distinct, so reusing a code
            // could match an earlier one.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(ringtoneIndex);
                    if ((audioItem != null) && audioItem.isDownloadable()) {
                        boolean isLive = audioItem.type.isLiveStream();
                        if (!isLive) {
                            int requestCode = RequestCodes.next();
                            Playlist playlistForIntent = playlist;
                            String trackTitle = audioItem.title;
                            Intent callbackIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                            callbackIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", ringtoneIndex);
                            callbackIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                            if (playlistForIntent != null) {
                                callbackIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playlistForIntent.id);
                            }
                            callbackIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93404_PlaylistManager.getPackagePrefix());
                            if ((trackTitle != null) && (trackTitle.isEmpty() == false)) {
                                callbackIntent.putExtra("com.pridetia.britishradio.extra.TITLE", trackTitle);
                            }
                            Intent loadPlaylistIntent = Radio93404_PlaylistManager.createLoadIntent(this, "Radio93404_playlist.json");
                            callbackIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            PendingIntent dlPlayIntent = PendingIntent.getService(this, requestCode, callbackIntent, 0);
                            if (dlPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, dlPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", dlPlayIntent);
                                    startService(downloadIntent);
                                }
                                String name = getEventName();
                                String activity = getActivityTitleForAnalytics();
                                return true;
                            }
                            // Reached only when PendingIntent.getService returns null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean restoredSession = false;
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93404_activity_title);

        // Inflates the player controls into the stub. NO_ID keeps the inflated layout's own id
        // instead of giving it a new one.
        ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.radio_controls);
            playerStub.setInflatedId(View.NO_ID);
            View inflated = playerStub.inflate();
            if (inflated == null) {
                playerStub.setVisibility(View.GONE);
            }
        }
        // Play, pause and stop all route to onClick.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed only once per instance, since the field starts at -1.
        if (stationId == -1) {
            stationId = ThemeColors.getAccentColor(this);
        }

        // Restores the dialog text and flags saved by onSaveInstanceState. restoredSession ends up
        // true when the info dialog was visible or a fetch was pending, and it forces a fresh load
        // below.
        if (savedInstanceState != null) {
            restoredSession = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredSession;
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredSession = true;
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

        // Handle intent
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read only on a fresh launch. After recreation the intent is
            // the same, so reading it again would restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is also skipped when the screen was opened from the playback notification.
        autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);

        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist. Progress is shown only for an expansion.
        boolean managingPlaylist = Radio93404_PlaylistManager.isLoadingOrExpanding(this);
        if (!managingPlaylist) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93404_track_types, R.array.Radio93404_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours. A restored info dialog or pending fetch passes 0
                // instead.
                long maxAge = (showingTrackInfo || restoredSession) ? 0 : 86400000;
                loadPlaylist(maxAge);
            }
            else // not expandable
            {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93404/radio_playlist_461289_504518_93404";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio93404_track_files, R.array.Radio93404_track_titles, R.array.Radio93404_track_descriptions, R.array.Radio93404_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio93404_track_types, R.array.Radio93404_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio93404_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Text colours from the toolbar theme until onToolbarSwatchReady provides a swatch.
        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch and removes it, so
     * it is rebuilt next time. Dialog 2 is the track-info dialog; its OK and cancel clear
     * showingTrackInfo so it is not shown again after recreation. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override // android.content.DialogInterface.OnCancelListener
                    public void onCancel(DialogInterface dialog) {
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
                // Inflated without a parent because the AlertDialog provides the container; the
                // view is kept for onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_note_dark)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override // android.content.DialogInterface.OnCancelListener
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is pinned to the action bar with its icon, or removed. The refresh item is kept only
     * when needRefreshAction is set, and any progress deferred by updateRefreshMenu starts once
     * the item exists. The menu is finished by the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the content ad once the base class signals a delayed load.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch here keeps its callback from posting dialogs into a destroyed
        // activity. The blink timer is stopped so it does not keep touching the view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Items marked handled return true. Shuffle items and unhandled cases also go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The repeat choices need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            // These set the mode silently and leave handled false, so the base class also sees the
            // selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // With a current track in the service, the share text is the now-playing text (unless
            // it is the no_track text) with the uri appended for remote items. Otherwise it
            // describes the playlist's current item. An empty result falls back to the station
            // name, so a share is always sent.
            case R.id.share:
                String msg = "";
                if ((audioService == null) || audioService.hasCurrentTrack() == false) {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        msg = describeAudioItem(audioItem);
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && title.equals(getString(R.string.no_track)) == false) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ThemeColors.getColorName(this, stationId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", msg);
                startActivity(shareIntent);
                handled = true;
                break;
            // The scroll position is saved first so refreshPlaylistView can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                String name = getEventName();
                String activity = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and current track even if the process is
        // killed in the background.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills dialogs each time they are shown. For 2, each section (artist, album, year, stream
     * status, description) shows its heading, separator and text when the value is non-empty and
     * hides all three otherwise. For 3, it starts the fetch for trackInfoItem that later fills
     * dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View separatorView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    separatorView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    separatorView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    separatorView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the text has been laid out; an
                            // earlier scrollTo would be clamped to the old height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // A null item, for example after recreation with nothing pending, just removes the
                // progress dialog.
                if (trackInfoItem != null) {
                    final AudioItem trackItem = trackInfoItem;
                    final String url = trackItem.uri;
                    // Live streams fetch stream metadata, unless the stored value equals this url,
                    // in which case the dialog shows empty metadata at once.
                    if (trackItem.type.isLiveStream()) {
                        if (hasNewHtml(url)) {
                            trackInfoItem = trackItem;
                            StreamMetadataTask.Listener metadataListener = new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(final ShoutcastInfo shoutcastInfo, String badHtml) {
                                    // The returned value is stored so hasNewHtml can compare later
                                    // requests against it.
                                    if (badHtml != null) {
                                        lastFetchedHtml = badHtml;
                                    }
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(trackItem, shoutcastInfo);
                                            }
                                        });
                                    }
                                }
                            };
                            trackInfoTask = new StreamMetadataTask(metadataListener);
                            trackInfoTask.execute(new String[]{url});
                            return;
                        }
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                        return;
                    }
                    trackInfoItem = trackItem;
                    // Shared by the asset and stream tasks. The item's title and description are
                    // always shown, while artist, album and year come from the loaded details.
                    TrackInfoTask.Listener assetInfoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(AudioItem details) {
                            // No tags read: the item's own fields are shown.
                            final AudioItem assetInfo = (details != null) ? details : trackItem;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = trackItem.title;
                                        trackInfoArtist = assetInfo.artist;
                                        trackInfoAlbum = assetInfo.album;
                                        trackInfoYear = assetInfo.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened from the APK assets, with the playlist folder prefixed
                    // when it is non-empty: folder "music" and uri "a.mp3" give "music/a.mp3".
                    if (trackItem.isAsset()) {
                        trackInfoTask = new AssetInfoTask(assetInfoListener);
                        String trackPath = url;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if ((folder != null) && ("".equals(folder) == false)) {
                            trackPath = folder + "/" + trackPath;
                        }
                        try {
                            ((AssetInfoTask)trackInfoTask).execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = trackItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    }
                    // Other non-live items are read from their uri by StreamInfoTask.
                    trackInfoTask = new StreamInfoTask(assetInfoListener);
                    ((StreamInfoTask)trackInfoTask).execute(new String[]{url});
                    return;
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setSoundWithPermission and name the sound type. An empty grant
        // array, as happens when the request is interrupted, counts as a denial. Other codes go to
        // the base class.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, granted or not.
        permissionRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react on restart. If the manager reports EXPANDED the list is
        // expanded again; if SAVED it is loaded with a 24-hour max age. Other states leave the
        // current list.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio93404_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
                return;
            } else {
                return;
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
        // Marks that a configuration-change retain is under way; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The keys here are the ones onCreate reads back. The item is stored only while a fetch is
        // pending.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFetchedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is visible; otherwise the key
        // is absent and onCreate restores 0.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds the audio service once, guarded by both flags, and binds the cache service on
        // every start; onStop unbinds both. The receivers use LocalBroadcastManager, so they get
        // only broadcasts sent inside this process. updateFromService refreshes the screen when
        // the service connection is still live.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if needed.
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter;
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.pridetia.britishradio.Radio93404.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93404.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93404.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateFromService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Radio93404_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both bind flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The cache service is unbound unconditionally, matching the unconditional bind in
        // onStart.
        unbindService(audioCacheServiceConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The position updater starts again with updateFromService on the next start.
        if (currentTimeView != null) {
            // Removed from both views because positionUpdater posts itself on whichever one
            // exists.
            currentTimeView.removeCallbacks(positionUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(positionUpdater);
        }
        // Dropping the cached views makes the next start look them up again and lets
        // updateFromService rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int screenTextColor) {
        // A real swatch colours the controls background; the text colour goes to applyThemeColors
        // even when it is -1, which then uses the toolbar theme instead.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(screenTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the layout before onCreate continues.
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs in the background to reconcile the cache service's records for each playlist item with
     * the files on disk and with the service's playback. It returns whether anything changed so
     * onPostExecute can redraw. The activity field must be set before execute, because
     * doInBackground dereferences it without a check. Cancellation is checked once per item.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio93404 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean modified = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                int index;
                AudioItem item;
                String fileKey;

                // With offline storage off, every "exists" check stays false, so cached flags are
                // cleared and DOWNLOADED items drop back to NONE.
                boolean hasOfflineStorage = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                boolean isPlaying = false;
                boolean isCurrentTrack = false;
                AudioItem currentItem = null;
                int size;
                // With a service reference, isPlaying means only that the service holds this
                // playlist. When it does not, an empty item stands in so that no row matches the
                // current track.
                if (activity.audioService != null) {
                    isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    size = activity.playlist.size();
                    index = 0;
                    while (index < size) {
                        if (isCancelled()) {
                            break;
                        }
                        item = activity.playlist.getItem(index);
                        if (item != null) {
                            fileKey = item.uri;
                            isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(fileKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileKey);
                                // A cached record whose file is gone loses its cached flag. The
                                // check uses the service's path, and only when the stored path is
                                // non-empty.
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (hasOfflineStorage && (activity.audioCacheService != null)) {
                                        String filePath = cacheItem.filePath;
                                        if ((filePath != null) && (filePath.length() > 0)) {
                                            filePath = activity.audioCacheService.getFilePath(fileKey);
                                            exists = new File(filePath).exists();
                                        }
                                    }
                                    if (exists == false) {
                                        activity.audioCacheService.setItemFlag(fileKey, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (hasOfflineStorage && (activity.audioCacheService != null)) {
                                        String filePath = cacheItem.filePath;
                                        if ((filePath != null) && (filePath.length() > 0)) {
                                            filePath = activity.audioCacheService.getFilePath(fileKey);
                                            exists = new File(filePath).exists();
                                        }
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(fileKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileKey, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that allow downloading and
                                // are not live streams are downloaded.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (item.type.isLiveStream() == false)) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (isPlaying == false || isCurrentTrack == false)) {
                                    activity.audioCacheService.setItemStatus(fileKey, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // unchanged.
                            if ((isPlaying) && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fileKey, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileKey, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fileKey, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                        index++;
                    }
                }
                else {
                    // Without a service only file existence is reconciled; playback states are
                    // left alone.
                    size = activity.playlist.size();
                    index = 0;
                    while (index < size) {
                        if (isCancelled()) {
                            break;
                        }
                        item = activity.playlist.getItem(index);
                        if (item != null) {
                            fileKey = item.uri;
                            if (activity.audioCacheService.hasItem(fileKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileKey);
                                if (!cacheItem.cached) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = false;
                                        if (hasOfflineStorage && (activity.audioCacheService != null)) {
                                            String filePath = cacheItem.filePath;
                                            if ((filePath != null) && (filePath.length() > 0)) {
                                                filePath = activity.audioCacheService.getFilePath(fileKey);
                                                exists = new File(filePath).exists();
                                            }
                                        }
                                        if (exists) {
                                            activity.audioCacheService.setItemFlag(fileKey, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(fileKey, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                } else {
                                    boolean exists = false;
                                    if (hasOfflineStorage && (activity.audioCacheService != null)) {
                                        String filePath = cacheItem.filePath;
                                        if ((filePath != null) && (filePath.length() > 0)) {
                                            filePath = activity.audioCacheService.getFilePath(fileKey);
                                            exists = new File(filePath).exists();
                                        }
                                    }
                                    if (exists == false) {
                                        activity.audioCacheService.setItemFlag(fileKey, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                        index++;
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && ((Boolean)result).booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED needs a
     * state extra that names a PlaybackState constant, because valueOf throws on a missing or
     * unknown name. After any state change the list redraws so the rows reflect it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                int audioPlayerType = intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button, a steady time text and a
                    // zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing restarts the position loop through updateFromService and stops the
                    // blinking.
                    case Playing:
                        updateFromService();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinking time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // The seek bar is looked up here because this is the only place it is found.
                    // The title is blanked unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                            break;
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            // SEEK_POSITION defaults to 0 and goes to the bar when one exists and always to the
            // time text.
            if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            // An empty text becomes no_track. While the service is stopped, other text blanks the
            // title unless the title already shows no_track: for example, after a stop the title
            // stays empty instead of showing the old track.
            if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null)) {
                    if (!statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
                return;
            }
            if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
                // TRACK_CHANGED is matched and left alone; ERROR puts the message into the title
                // line.
                if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Takes the manager's results. LOADED and EXPANDED replace the playlist with the one in the
     * manager's holder, reset repeat to OFF and keep the shuffle mode, sync it into the service
     * and redraw. NOT_LOADED falls back to expanding from resources. SAVED needs nothing, and
     * ERROR hides refresh progress only when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean servicePlaylistSameAsLoaded;

            String action = intent.getAction();

            servicePlaylistSameAsLoaded = false;
            if ("com.pridetia.britishradio.Radio93404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old playlist before replacement: a service with no list, or
                // the same list, is given the new one below.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
                    servicePlaylistSameAsLoaded = true;
                }
                RepeatMode savedRepeatMode = RepeatMode.OFF;
                // Read before the replacement, so the old playlist's shuffle mode (or the
                // service's or saved one) carries over to the loaded list.
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio93404_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Saved again so the manager's file reflects the modes set above.
                    savePlaylist();

                    if (servicePlaylistSameAsLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateFromService();
                    // A paused service on this playlist starts the blinking time, matching a fresh
                    // connection.
                    if ((audioService != null) && isServicePlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.pridetia.britishradio.Radio93404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources; the expand
                // path saves the result.
                expandPlaylist();
            }
            else if ("com.pridetia.britishradio.Radio93404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
                    servicePlaylistSameAsLoaded = true;
                }

                RepeatMode savedRepeatMode = RepeatMode.OFF;
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio93404_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (servicePlaylistSameAsLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the holder was empty, so the spinner never stays up
                // after an expansion.
                hideRefreshProgress();
            }
            else if ("com.pridetia.britishradio.Radio93404.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.pridetia.britishradio.Radio93404.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra must name a PlaylistStatus constant, because valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
}
