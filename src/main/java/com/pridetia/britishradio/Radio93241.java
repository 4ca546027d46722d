/*
 * Shows a radio screen that lists a playlist of audio tracks, drives playback through a bound
 * AudioService, and mirrors the service's state in the play, pause, stop, title and time controls.
 * The playlist is either built straight from resource arrays or loaded, expanded and saved by the
 * Radio93241_PlaylistManager service. That service's local broadcasts swap in a new Playlist,
 * which is then handed on to the audio service. onStart binds AudioService and AudioCacheService
 * and registers the local receivers; onStop saves, unbinds and unregisters them, so bound state
 * and receivers only exist between those two calls. Context menu entries open track info dialogs
 * filled by background tasks, share text, or set a ringtone, notification or alarm sound after
 * write-settings and storage permission steps.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Acts as its own click listener for the control buttons and as the AudioListAdapter's row-click
 * and context-menu callback, so the adapter routes row taps to onItemClick and long presses to
 * onCreateContextMenu.
 */
public class Radio93241 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Receives the audio service's local broadcasts; onStart registers it and onStop unregisters
     * it, so the controls only follow the service while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service holds this screen's playlist, so playback
            // started from another playlist never changes these controls.
            if (!isPlaybackActive())
            {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the extra is missing or is not a PlaybackState constant
                // name, so the sender must always put a valid state name in the extra.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        // Preparing shows the service's now-playing text at once and forces the
                        // pause button; updatePlayPauseButtons(true) only shows pause while
                        // isPlaybackActive holds, which the early return above already guarantees.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // statusText is the last title written by setTrackTitle; the no_track
                        // message is kept on stop, while any track name is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        showSeekBar();
                        showTimeText();
                        // updateNowPlayingUi restarts the one-second progressUpdater loop, which
                        // reposts itself only while the service reports isPlaying.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused player blinks the time text through BlinkTimer; every other
                        // state calls stopBlink, which leaves the text visible.
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list can show which track is
                // playing, paused or stopped.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // seekBar is only found by resetProgress and is cleared in onStop, so usually only
                // the time text is updated here; a missing extra counts as position 0 and shows as
                // TimeFormatter's format of 0.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                showTimeText();
                int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showTrackTitle();
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track message. A non-empty text is
                // blanked when the service is stopped and the title is not already no_track; for
                // example, state Stopped with the title "Song" turns an incoming "Song" into "".
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only the ERROR action gets past this test; its message, when one is present,
            // replaces the title line.
            if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.britishradio.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * Background for the controls bar, taken from the toolbar swatch in onToolbarSwatchReady; it
     * only changes when the swatch is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, saved as
     * "StatusText" and compared with the no_track message to decide when to blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy; until then every use is
     * guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection; stays null while unbound, and code that downloads or deletes then
     * falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters and nulls it, so there is never a double
     * registration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Root of the track info dialog's layout, inflated in onCreateDialog(2) and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in the track info dialog; reset to 0 for new info and read
     * from the live view when state is saved.
     */
    int trackInfoScrollY;
    /**
     * Fields shown by dialog 2; applyTrackInfo or Radio93241TrackInfoListener fill them, and they
     * are saved and restored with the instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; saved as "GettingTrackInfo"
     * so a recreated screen restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; the progress dialog's cancel and onDestroy cancel it, and listeners
     * null it when they deliver.
     */
    TrackInfoTask metadataTask;
    /**
     * Holds the badHtml value reported by Radio93241ShoutcastListener; isNewHtml compares item
     * uris with it. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must go through the playlist manager; it decides whether
     * onRestart reloads or re-expands and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the service are present; set only
     * on a fresh start that did not come from a notification, and cleared after one attempt.
     */
    private boolean autoPlayPending;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the toolbar refresh action, or null when the menu is not built yet or refresh
     * is hidden; refreshPending remembers a request made before the menu existed;
     * needRefreshAction keeps the refresh item in the menu.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK button or cancel, and saved so
     * rotation reopens it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist; replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED, given to the
     * service by playTrack and the play button, and compared with the service's playlist by
     * isPlaybackActive.
     */
    private Playlist playlist;
    private CacheSession pendingCacheInfo;
    /**
     * Found only by resetProgress and cleared in onStop; most paths test it for null and update
     * only the time text instead.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not resolved yet; onCreate fills it with the theme accent, and the share fallback
     * text names this colour through ThemeColors.getColorName.
     */
    int defaultColor = -1;
    /**
     * Remember a ringtone, notification or alarm request (codes 1 to 3) and its track while a
     * permission dialog or the settings screen is open; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Initial tints; applyToolbarColors overwrites both before they are applied to the controls.
     */
    private int themeColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * serviceBound is set once the connection arrives; serviceBinding is set as soon as
     * bindService is called so onStart and playTrack do not bind a second time meanwhile; onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Decide which context menu entries onCreateContextMenu adds and which onContextItemSelected
     * acts on; as set here, only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink tick applies to the time text; each tick flips it.
     */
    private boolean timeBlinkOn = false;
    /**
     * Made on the thread that builds the activity, so runnables posted by showTrackInfo and
     * onPrepareDialog run on that thread's looper.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra on a fresh start, or -1; it takes
     * priority over autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect, caches the service, refreshes the controls, reconciles playlists and runs any
     * pending auto-play; this path and refreshPlaylistView both handle auto-play, so whichever of
     * binding and playlist arrival happens second does the work.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The null checks that follow cover a null result from serviceRef.get().
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            showTimeText();
            updateNowPlayingUi();

            if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlink();
            if (playlist != null && audioService != null)
            {
                Playlist playlist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's playlist;
                // when the service already holds an equivalent playlist, this screen adopts the
                // service's instance instead, so both share one current index and playback state
                // and the adapter shows that instance.
                if (playlist == null || playlist.size() == 0)
                {
                    audioService.setPlaylist(Radio93241.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                else if (Radio93241.this.playlist.isSameAs(playlist))
                {
                    Radio93241.this.playlist = playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                    isCacheEnabled();
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }
                isCacheEnabled();

                // An explicit track from the launch intent takes priority over the generic "play
                // first track" request; both flags are cleared so auto-play runs once. It starts
                // only when the service is stopped, or paused on some other playlist.
                boolean same = Radio93241.this.playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !same);
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On each connect, selects the shared cache file and passes the per-screen file name to
     * mergeAndDelete; because onStop unbinds, this runs again on every start.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio93241_cache.dat");
            isCacheEnabled();
        }

        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingCacheInfo = null;
            isCacheEnabled();
        }
    };
    /**
     * Each tick toggles the time text's visibility; stopBlink stops the timer and forces the text
     * visible so it never stays hidden between ticks.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override // java.lang.Runnable
        public final void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Shows the service position once a second: it updates the seek bar or the time text and
     * reposts itself after 1000 ms only while the service is playing, so pausing or stopping ends
     * the loop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override // java.lang.Runnable
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition ();
                    if (pos != -1)
                    {
                        seekBar.setProgress (pos);
                        setTimeText (formatTime (pos));
                    }
                    else
                    {
                        seekBar.setProgress (pos);
                        setTimeText ("0:00");
                    }

                    if (audioService.isPlaying ())
                    {
                        // The loop posts on whichever view is in use; onStop and
                        // updateNowPlayingUi remove it from timeCurrentView before it can run
                        // twice.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    showTimeText ();
                    int pos = audioService.getPosition ();
                    if (pos != -1)
                        setTimeText (formatTime (pos));
                    else
                        setTimeText ("0:00");
                    if (audioService.isPlaying ())
                    {
                        timeCurrentView.postDelayed (progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for one item: title, then artist, album and year in brackets
     * when any exist, and the uri added for remote items. For example, title "Song", artist "A",
     * year "1999" and no album give "Song (A, 1999)"; with no title, the uri alone is used; a null
     * item formats an empty name.
     */
    private String formatNowPlaying (AudioItem currentItem)
    {
        String fullname = "";

        if (currentItem != null) {
            String name = currentItem.title;
            if (name != null && name.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    fullname = name + " (";
                    if (hasArtist) {
                        fullname += artist;
                        if (hasAlbum) {
                            fullname += ", " + album;
                        }
                        if (hasYear) {
                            fullname += ", " + year;
                        }
                    } else if (hasAlbum) {
                        fullname += album;
                        if (hasYear) {
                            fullname += ", " + year;
                        }
                    } else if (hasYear) {
                        fullname += year;
                    }
                    fullname += ")";
                } else {
                    fullname = name;
                }
                // Remote items also get their uri after a space, so shared text carries a link to
                // the stream.
                if (currentItem.isRemote()) {
                    if (fullname.length() > 0) {
                        fullname += " ";
                    }
                    fullname += currentItem.uri;
                }
            } else {
                String path = currentItem.uri;
                if (path != null && path.length() > 0) {
                    fullname = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, fullname);
    }

    /**
     * Stores the request, then makes sure WRITE_EXTERNAL_STORAGE is held. If the system says to
     * explain first, a confirm dialog comes before the request; otherwise the request goes out at
     * once. When the permission is already held, the sound is set now and the pending values are
     * cleared. The request code equals soundType, so onRequestPermissionsResult can map it back.
     */
    private void setSoundWithPermission(int soundType, int itemIndex)
    {
        pendingRequestCode = soundType;
        pendingTrackIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission
                (this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog
                        (getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        switch (which)
                                        {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Uses the stored pendingRequestCode (1 to 3) as the
                                                // request code, so the result lands in the matching
                                                // case of onRequestPermissionsResult.
                                                ActivityCompat.requestPermissions
                                                        (Radio93241.this,
                                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                pendingRequestCode);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                // Any button other than OK drops the pending
                                                // request, the same as cancelling the dialog.
                                                pendingRequestCode = -1;
                                                pendingTrackIndex = -1;
                                                break;
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                        );
            }
            else
            {
                ActivityCompat.requestPermissions
                        (this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                soundType);
            }
        }
        else
        {
            // request codes 1..3 map to ringtone types 1 (ringtone), 2 (notification) and 4 (alarm)
            switch (soundType)
            {
                case 1:
                    setSoundFromItem(itemIndex, 1);
                    break;
                case 2:
                    setSoundFromItem(itemIndex, 2);
                    break;
                case 3:
                    setSoundFromItem(itemIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; maxAgeMs is passed
     * through unchanged, and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist (long maxAgeMs)
    {
        Intent intent = new Intent ("com.pridetia.britishradio.Radio93241.PlaylistManager.action.LOAD", null, this, Radio93241_PlaylistManager.class);
        intent.putExtra ("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93241_playlist.json");
        intent.putExtra ("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService (intent);
    }

    /**
     * Ends a fetch: it forgets the task and pending item, then posts the dialog swap to the
     * handler so it runs on the handler's thread after the current callback. That swap removes
     * progress dialog 3 so it is rebuilt next time, fills the fields, starts at the top and shows
     * dialog 2.
     */
    private void showTrackInfo (final AudioItem item, final ShoutcastInfo info)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static bridge that lets Radio93241ShoutcastListener and Radio93241AssetErrorRunnable reach
     * showTrackInfo with a given screen.
     */
    static void deliverTrackInfo(Radio93241 radio, AudioItem item, ShoutcastInfo info)
    {
        radio.showTrackInfo(item, info);
    }

    /**
     * Applies the shuffle mode to both the local playlist and the service's playlist, which may be
     * different objects, then saves its name under PLAYLIST_MODE; getPlaylistMode reads that key
     * first, so the choice outlives this screen. A null or empty toastMsg shows nothing.
     */
    private void setPlaylistMode (Playlist.ShuffleMode shuffle, String toastMsg)
    {
        if (playlist != null) playlist.shuffleMode = shuffle;

        Playlist audioServicePlaylist = null;

        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null)
            audioServicePlaylist.shuffleMode = shuffle;

        SharedPreferences settings = getSettingsPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                // commit writes synchronously, so a getPlaylistMode call right after this already
                // sees the new value.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
    }

    /**
     * Passes the repeat mode to the service through setRepeatMode, sets it on the local playlist,
     * and saves its name under REPEAT_MODE in the same settings file used by setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMsg)
    {
        if (audioService != null) audioService.setRepeatMode(repeat);

        if (playlist != null) playlist.repeatMode = repeat;

        SharedPreferences settings = getSettingsPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
    }

    /**
     * Fills the track info fields for a stream. With real status info, the title gets the current
     * song after a blank line, and the status text lists online state, listeners, peak, maximum
     * and bitrate. For example, item "Radio X" playing "Tune" gives "Radio X", two line
     * separators, then "Tune". Artist, album and year are always blanked here.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcast = "";
        // The empty info is matched by identity, so only the shared empty instance counts as
        // having no status data.
        if (info != null && info != ShoutcastInfo.empty())
        {
            trackInfoTitle = item.title;
            String sep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) trackInfoTitle += sep + sep + info.getSongTitle();

            // Status 0 selects the offline template; any other value selects the online one.
            String shoutcastTemplate = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
            StringBuilder streamInfo = new StringBuilder(shoutcastTemplate);

            streamInfo.append(sep).append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            streamInfo.append(sep).append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            streamInfo.append(sep).append(getString(R.string.metadata_max_listeners, info.maxListeners));
            streamInfo.append(sep).append(getString(R.string.metadata_bitrate, info.bitrate));

            shoutcast = streamInfo.toString();
        }
        else
        {
            trackInfoTitle = item.title;
        }

        String artist = "";
        String album = "";
        String year = "";

        this.trackInfoShoutcast = shoutcast;

        this.trackInfoArtist = artist;
        this.trackInfoAlbum = album;
        this.trackInfoYear = year;
        this.trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String terms, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(terms).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Fixed settings for this screen: title and time text are shown, the seek bar and the cache
     * are off.
     */
    private static boolean showTrackTitle()
    {
        return true;
    }

    private static boolean showSeekBar()
    {
        return false;
    }

    private static boolean showTimeText()
    {
        return true;
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    /**
     * Applied to every loaded or expanded playlist by PlaylistManagerReceiver, so those playlists
     * always start with repeat OFF whatever mode they stored.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int time)
    {
        return TimeFormatter.format(time);
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the file at the cache
     * service's path for it exists on disk.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Exactly one of play and pause is visible: pause only when force is true and this screen's
     * playlist is the service's. For example, a Paused broadcast passes false and shows play,
     * while Playing passes true and shows pause. Buttons are looked up lazily because the controls
     * come from an inflated stub.
     */
    private void updatePlayPauseButtons (boolean force)
    {
        boolean playActive = force && isPlaybackActive();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null url always counts as not new; otherwise the url is new when it differs from the last
     * bad value recorded.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package. The
     * result returns to onActivityResult with code 50, which re-enters setSoundWithPermission with
     * the stored values. Declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int soundType, final int itemIndex)
    {
        pendingRequestCode = soundType;
        pendingTrackIndex = itemIndex;

        showConfirmDialog
                (getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                        startActivityForResult(intent, 50);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's track. When the
     * service's playlist is not the same as this.playlist and not the same as the new one, it
     * returns and leaves the service alone. Otherwise it finds the current item in the new list:
     * the service's index when that index still points at the service's current item, else by
     * item, then by uri. A valid index is applied, the playback state is copied, and the new
     * playlist replaces the service's.
     */
    private void restoreTrackPosition(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null)
            {
                Playlist.prepare();
                if (!playlist.matches(this.playlist))
                {
                    if (!playlist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int itemIndex = -1;
                    int currentIndex = playlist.getCurrentIndex();
                    // The old index is trusted only when it still points at the item the service
                    // is actually playing; a -1 index or a mismatch forces a lookup in the new
                    // playlist.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(playlist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            itemIndex = newPlaylist.indexOf(currentItem);
                            // A lookup by item can fail when the new list holds new objects, so
                            // the uri is tried next; for example, an item missing by identity but
                            // with the same stream uri is still found.
                            if (itemIndex == -1)
                                itemIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        itemIndex = currentIndex;
                    }
                    if (newPlaylist.isValidIndex(itemIndex))
                        newPlaylist.setCurrentIndex(itemIndex);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means use the primary color of the theme named by the toolbar_theme attribute;
     * when that attribute is absent, themeColor keeps its previous value. toolbarTextColor takes
     * the theme accent, with themeColor as fallback. Only themeColor is applied, as the tint of
     * the buttons and the text color of the title and time.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1)
        {
            int themeName = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeName != 0)
            {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeName));
                color = themeColor;
            }
        } else {
            themeColor=color;
        }
        toolbarTextColor = themeColor;

        int themeName = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeName != 0)
        {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeName), themeColor);
        }
        ImageView playView = (ImageView)findViewById (R.id.play);
        if (playView != null)
            playView.setColorFilter (themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById (R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter (themeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView)findViewById (R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor (themeColor);

        TextView timeCurrentView = (TextView)findViewById (R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor (themeColor);

        ImageView stopView = (ImageView)findViewById (R.id.stop);
        if (stopView != null)
            stopView.setColorFilter (themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid, that the item is not a live stream, and that a phone is present when the type is
     * ringtone (1). Each failure shows its own toast. Only when all pass is SetRingtoneService
     * started with the item, the playlist folder and the type.
     */
    private void setSoundFromItem(int trackIndex, int outRingtoneType)
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // getRingtoneTypeName throws for any type other than 1, 2 or 4, so callers
                        // must pass only those.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(outRingtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && outRingtoneType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", outRingtoneType);
                        startService(serviceIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(outRingtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily because it lives in the inflated controls and is not always
     * present; with no view the text is dropped.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    @Override // AudioListAdapter.ItemClickListener
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row position; onContextItemSelected reads both back. An invalid
     * position adds nothing, and the info entry needs a non-null item.
     */
    @Override // AudioListAdapter.ContextMenuListener
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, because setSoundFromItem refuses ringtones
            // without one.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Makes the chosen row current, gives the playlist to the service, and starts the service's
     * play action with TRACK_INDEX. The item comes from the adapter, so without an adapter or
     * service nothing plays, although the index has already moved.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist (playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the view makes updateNowPlayingUi write the service's now-playing text into
            // the title again, since it only does so when this field is null.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                // When not yet bound, it binds with the same play intent; onServiceConnected then
                // refreshes the controls, so the direct update below runs only when already bound.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Maps the types 1, 2 and 4 used by setSoundFromItem to their display names; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId;
        switch (ringtoneType)
        {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    private static String getAnalyticsEvent()
    {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Rebuilds the playlist from resources through the manager service. A skeleton playlist with
     * the saved shuffle mode and repeat OFF is put into the manager's static shared slot, then
     * EXPAND is requested with the resource arrays and a save afterwards. The refresh spinner is
     * shown until PLAYLIST_EXPANDED or an ERROR broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93241.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93241_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93241/radio_playlist_461289_504518_93241";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Radio93241_PlaylistManager.setSharedPlaylist(playlist);

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93241_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93241_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93241_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93241_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93241_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist after that. It then
     * scrolls to the "listIndex" saved by saveListState (default 0). Once both the playlist and
     * the service exist, it runs the one-time auto-play with the same rule as onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio93241));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences idx = getPreferences(Context.MODE_PRIVATE);
        if (idx != null)
        {
            int pos = idx.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play never interrupts this playlist: it starts only from a stopped service,
                // or from one paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A fixed preferences file shared by name, unlike the activity-private getPreferences file
     * that saveListState writes.
     */
    private SharedPreferences getSettingsPreferences()
    {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSettingsPreferences();
        String savedMode = (settings != null) ? settings.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) as "listIndex", plus the
     * playlist's playback state name and current index, in this activity's private preferences;
     * refreshPlaylistView scrolls back to "listIndex".
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is present and holds a playlist the same as this screen's; it
     * gates broadcasts, the controls and prev/next.
     */
    private boolean isPlaybackActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void stopBlink()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings()
    {
        // Before API 23 writing system settings needed no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony manager counts as having a phone; only PHONE_TYPE_NONE, as on a device
        // without telephony, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the options menu exists, the request is only remembered; onCreateOptionsMenu replays
     * it once refreshItem is found.
     */
    private void showRefreshAction()
    {
        boolean pending;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
        {
            pending = true;
        }
        refreshPending = pending;
    }

    /**
     * Looks up the seek bar if needed and resets both it and the time text to zero.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshPending = false;
    }

    /**
     * Refreshes the controls only for this screen's playlist. With a current track, it sets the
     * title when the view has not been looked up, shows the position (-1 shows 0:00), and while
     * playing restarts progressUpdater after removing any queued copy so only one loop runs. The
     * buttons follow isPlaying.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlaybackActive())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist over through the manager's static shared slot before starting SAVE, the
     * same way expandPlaylist passes its skeleton.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93241.PlaylistManager.action.SAVE", null, this,
                Radio93241_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93241_playlist.json");
        Radio93241_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void startBlink()
    {
        if (blinker != null)
            blinker.start();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio93241_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. When
        // access was granted and a request is still stored, the flow resumes in
        // setSoundWithPermission, which may still ask for storage permission; otherwise the stored
        // request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop are sent to the service as start intents. Prev and next go to the
     * service while it plays this playlist; otherwise they only move the local current index and
     * redraw the list, and without a playlist they show an error toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes at the playlist's current index, or index 0 when there is no
                // playlist.
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            if (isPlaybackActive())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlaybackActive())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved or current mode
            // that getPlaylistMode returns.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap moves on from the playlist's current mode.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // For example, a playlist in ONE_TRACK moves to ALL_TRACKS, and ALL_TRACKS moves to
            // OFF; with no playlist the cycle starts from OFF.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Reads back the group as the action and the item id as the row position set by
     * onCreateContextMenu. Group 6 starts a track info fetch through dialog 3. Groups 1 to 3 first
     * need write-settings access, then storage permission. Group 4 shares the item's text. Groups
     * 11 to 19 act on downloads or playback. Anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no row position, so the superclass handles it.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        if (groupId != 6)
        {
            Intent intent = null;
            groups:
            switch (groupId)
            {
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, itemId);
                            return true;
                        }
                        requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null)
                            {
                                String text = formatNowPlaying(selected);
                                // An item that formats to empty text falls back to a "listening
                                // to" line naming the default color.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, ThemeColors.getColorName(this, defaultColor)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                {
                    switch (groupId)
                    {
                        case 11:
                            if (playlist != null)
                            {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                                {
                                    // Two separate codes from RequestCodes.next keep the load and
                                    // play PendingIntents distinct, since PendingIntents that
                                    // differ only in extras but share a request code would be
                                    // reused.
                                    int requestCode = RequestCodes.next();
                                    Playlist currentPlaylist = playlist;
                                    String title = selected.title;
                                    Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null)
                                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                                    playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio93241_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty())
                                        playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                                    Intent loadIntent = Radio93241_PlaylistManager.createLoadIntent(this,
                                            "Radio93241_playlist.json");
                                    playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (autoplayIntent != null)
                                    {
                                        // A bound cache service takes the download with the
                                        // autoplay intent directly; otherwise AudioCacheService is
                                        // started with a DOWNLOAD intent carrying the same uri and
                                        // autoplay intent. Either way the inner break falls
                                        // through to the analytics calls and returns true.
                                        if (cacheService != null)
                                        {
                                            cacheService.startDownload(selected.uri, false, true, autoplayIntent);
                                            break;
                                        }
                                        Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                        break;
                                    }
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            // break groups leaves the outer switch and returns true at the end, so
                            // an unusable item is consumed silently.
                            break groups;
                        case 12:
                            if (playlist != null)
                            {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.downloadFile(selected.uri);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    return true;
                                }
                            }
                            break groups;
                        case 13:
                            if (playlist != null && cacheService != null)
                            {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null)
                                {
                                    cacheService.cancelDownload(selected.uri);
                                    return true;
                                }
                            }
                            break groups;
                        case 14:
                        case 15:
                            playTrack(itemId);
                            break;
                        case 16:
                            // Pause and stop from the menu act only on the row that is current in
                            // the service's own playlist; other rows do nothing.
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                return true;
                            }
                            break groups;
                        case 17:
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                return true;
                            }
                            break groups;
                        case 18:
                            if (audioService != null && playlist != null)
                            {
                                boolean changed = false;
                                // For the current row, reset stops playback before zeroing its
                                // saved progress; other rows only have their progress zeroed, and
                                // that needs a bound cache service.
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.stopPlayback();
                                    if (cacheService != null)
                                        cacheService.setItemProgress(playlist.getUrl(itemId), 0);
                                    changed = true;
                                }
                                else if (cacheService != null)
                                {
                                    cacheService.setItemProgress(playlist.getUrl(itemId), 0);
                                    changed = true;
                                }
                                if (changed)
                                {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break groups;
                        case 19:
                            if (playlist != null)
                            {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null)
                                {
                                    // Deletion uses the bound cache service when there is one,
                                    // otherwise AudioCacheService is started with a DELETE intent
                                    // for the same uri.
                                    if (cacheService != null)
                                    {
                                        cacheService.deleteCachedFile(selected.uri);
                                        return true;
                                    }
                                    Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selected.uri);
                                    startService(deleteIntent);
                                    return true;
                                }
                            }
                            break groups;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
        }
        else if (playlist != null)
        {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null)
            {
                // The info fetch itself starts in onPrepareDialog(3), which reads pendingItem, so
                // it must be set before showDialog.
                selected.type.isLiveStream();
                pendingItem = selected;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores the saved dialog and title state, reads the
     * auto-play request, then obtains the playlist: through the manager when the track resources
     * are expandable, straight from resources otherwise, or not at all while the manager is
     * already loading or expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93241_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated layout's own root id in place rather than assigning one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list's size, so RecyclerView can skip relayout of the list
        // view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1)
            defaultColor = ThemeColors.getAccentColor(this);

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch cut off by recreation counts like an open dialog, so the playlist load below
            // is done with a max age of 0 instead of one day.
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // The extra is read only on a fresh start, so rotating the screen does not replay the
            // auto-play.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        // Starting from a notification, or from saved state, never auto-plays track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        if (!Radio93241_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93241_track_types, R.array.Radio93241_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is one day; the playlist arrives later through
                // PlaylistManagerReceiver.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93241/radio_playlist_461289_504518_93241";
                Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Radio93241_track_files,
                        R.array.Radio93241_track_titles, R.array.Radio93241_track_descriptions,
                        R.array.Radio93241_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                // Non-expandable tracks are built in place, so the list shows at once without a
                // round trip through the manager.
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio93241_track_types,
                        R.array.Radio93241_track_files);
            if (Radio93241_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Hardware volume keys adjust stream 3, AudioManager's music stream, while this screen is
        // in front.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info view; its OK button and cancel both clear showingTrackInfo so it
     * is not reopened after rotation. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the fetch and removes the dialog, so the next showDialog(3) builds it anew and
     * onPrepareDialog starts a fresh fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps share pinned as an always-visible action when sharing is on and removes it otherwise.
     * The refresh item is kept only when needRefreshAction holds, and any refresh requested before
     * the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The running fetch is cancelled and the service reference dropped so nothing left over
        // calls back into a destroyed screen's dialogs.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and re-expands from resources. The repeat items need a
     * playlist, otherwise they are passed on. Share builds its text from the service's current
     * track, or else from the playlist's current item. The shuffle items set the mode but still
     * pass the item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a track name; a remote current
                    // item adds its uri after a space.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ThemeColors.getColorName(this, defaultColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on pause keeps the scroll position and current track in preferences for
        // refreshPlaylistView to restore.
        saveListState();
        configRetained = false;
    }

    /**
     * For dialog 2, fills the title (or a "no title" text) and shows each of the artist, album,
     * year, status and description sections only when its text is non-empty, hiding empty ones.
     * For dialog 3, starts the fetch for pendingItem; because this runs on every showDialog(3),
     * each show starts a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting the scroll waits until the dialog has laid out its text, so
                            // the saved offset can be reached.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            AudioItem item = this.pendingItem;
            if (item != null)
            {
                // Live streams fetch status data from their uri unless that uri equals the last
                // bad value, in which case the dialog opens with empty status info.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        this.pendingItem = item;
                        Radio93241ShoutcastListener listener = new Radio93241ShoutcastListener(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                Radio93241TrackInfoListener listener = new Radio93241TrackInfoListener(this, item);
                // Asset items are read from the app's assets with the playlist folder in front;
                // for example, folder "Radio93241" and uri "a.mp3" open "Radio93241/a.mp3", while
                // a null or empty folder uses the uri alone.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    metadataTask = assetTask;
                    try
                    {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingItem = null;
                        // A missing asset still opens the info dialog, through the handler, with
                        // the item's own title and description.
                        if (handler != null)
                            handler.post(new Radio93241AssetErrorRunnable(this, item));
                        return;
                    }
                }
                // Items that are neither live streams nor assets have their tags read from the uri
                // by StreamInfoTask.
                StreamInfoTask urlTask = new StreamInfoTask(listener);
                metadataTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the progress dialog is closed and a toast says the info is
            // unavailable.
            if (handler != null)
                handler.post(new Radio93241NoItemRunnable(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 from setSoundWithPermission map to ringtone types 1, 2 and 4; a denied
     * or empty result does nothing, and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingTrackIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingTrackIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For an expandable playlist, the manager's last status decides: EXPANDED re-runs the
        // expansion, SAVED reloads a saved copy up to one day old, and other states leave the
        // current playlist.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio93241_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view only while dialog 2 is showing;
     * otherwise the last stored value is kept in memory but not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is done or under way, binds the
     * cache service on every start, registers the three local receivers once each, and refreshes
     * the controls from whatever service state is already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93241.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updateNowPlayingUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved only when the manager is neither saving nor expanding, so a save
        // never runs over a running job.
        if (playlistExpandable && !Radio93241_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service is bound on every onStart, so it is unbound on every stop without a
        // flag check.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stop the progress updates and the paused blink; onServiceConnected starts them again once
        // onStart binds.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        stopBlink();
        // Dropping these view references makes the next start look them up again, and
        // updateNowPlayingUi then rewrites the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the controls bar color unchanged; the text color goes to
     * applyToolbarColors, where -1 means the theme's own color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(controlsBackgroundColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the playlist from the
     * manager's shared slot, force the screen's repeat and shuffle modes, keep the service's
     * track, refresh the list and update the service; LOADED also saves again. NOT_LOADED falls
     * back to expanding from resources, and an ERROR with ERROR_EXPANDING hides the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean loaded = "com.pridetia.britishradio.Radio93241.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = false;
            if (loaded)
            {
                // Whether to update the service is decided against the old playlist, before the
                // field is replaced, so a service that was playing this screen's list, or had
                // none, follows the new one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    updateService = true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio93241_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreTrackPosition(playlist);
                    refreshPlaylistView();
                    // Saving right after a load writes the playlist back with the modes just
                    // applied.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    showSeekBar();
                    showTimeText();
                    updateNowPlayingUi();
                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlink();
                    isCacheEnabled();
                }
                return;
            }
            if ("com.pridetia.britishradio.Radio93241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.pridetia.britishradio.Radio93241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    updateService = true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio93241_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreTrackPosition(playlist);
                    refreshPlaylistView();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // Expansion has finished, so the refresh spinner stops whether or not a playlist
                // came back.
                hideRefreshAction();
                return;
            }
            if (!"com.pridetia.britishradio.Radio93241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.britishradio.Radio93241.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // PlaylistStatus.valueOf throws if the status extra is not a constant name.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    /**
     * Reconciles the cache service's records for each playlist entry with the files on disk and
     * with the service's playback, off the main thread. activity must be set before execute, since
     * doInBackground reads it at once; a true result makes onPostExecute redraw the list.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Radio93241 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null)
            {
                // storageAvailable holds whether caching is enabled, and networkAvailable whether
                // automatic download is enabled.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used, so no entry
                    // here counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every pass, so cancel(true) from onStop ends the
                    // loop between items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null)
                        {
                            String path = entry.uri;
                            boolean isCurrent = entry.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(path))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // A record marked cached loses the mark when caching is off or its
                                // file is gone; a DOWNLOADED record gains the mark when its file
                                // exists, and otherwise falls back to NONE.
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(path)))
                                    {
                                        activity.cacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(path))
                                        activity.cacheService.setItemFlag(path, true);
                                    else
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading only with auto-download on and
                                // only for downloadable, non-live items; a PLAYING or STREAMING
                                // mark left on a non-current entry is reset to STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (entry.isDownloadable() && !entry.type.isLiveStream())
                                        activity.cacheService.downloadFile(entry.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent))
                                {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current entry takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other service state
                            // leaves the record as it is.
                            if (samePlaylist && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(path, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the cached-file checks run; no playback
                    // states are touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null)
                        {
                            String path = entry.uri;
                            if (activity.cacheService.hasItem(path))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(path))
                                        continue;
                                    activity.cacheService.setItemFlag(path, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.isCachedFileAvailable(path))
                                        activity.cacheService.setItemFlag(path, true);
                                    else
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Runs on the main thread after the work; the list is redrawn only when a record
            // changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /** Hands a stream's status page values to the screen. */
    static final class Radio93241ShoutcastListener implements StreamMetadataTask.Listener
    {
        private final Radio93241 radio;
        private final AudioItem item;

        Radio93241ShoutcastListener(Radio93241 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(ShoutcastInfo info, String badHtml)
        {
            // A non-null badHtml is stored before the info is shown, so onPrepareDialog can
            // compare later item uris with it and skip a fetch.
            if (badHtml != null)
                radio.lastBadHtml = badHtml;
            deliverTrackInfo(radio, item, info);
        }
    }

    /** Fills the track info fields from the tags read, or blanks them, and swaps dialog 3 for dialog 2. */
    static final class Radio93241TrackInfoListener implements TrackInfoTask.Listener
    {
        private final Radio93241 radio;
        private final AudioItem item;

        Radio93241TrackInfoListener(Radio93241 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded(AudioItem trackInfo)
        {
            // Closes the progress dialog and clears the fetch state before filling fields. A null
            // trackInfo blanks artist, album and year, while the title and description still come
            // from the playlist item.
            radio.removeDialog(3);
            radio.metadataTask = null;
            radio.pendingItem = null;
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
            radio.trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
            radio.trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /** Shows the item's own title and description when its asset cannot be opened. */
    static final class Radio93241AssetErrorRunnable implements Runnable
    {
        private final Radio93241 radio;
        private final AudioItem item;

        Radio93241AssetErrorRunnable(Radio93241 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void run()
        {
            // The shared empty info makes applyTrackInfo use only the item's title and
            // description, with no status section.
            deliverTrackInfo(radio, item, ShoutcastInfo.empty());
        }
    }

    /** Closes dialog 3 and says that no track info could be had. */
    static final class Radio93241NoItemRunnable implements Runnable
    {
        private final Radio93241 radio;

        Radio93241NoItemRunnable(Radio93241 radio)
        {
            this.radio = radio;
        }

        @Override
        public void run()
        {
            radio.removeDialog(3);
            // An empty string fills the message's format argument.
            Toast.makeText(radio, radio.getString(R.string.unable_to_get_track_info, ""), Toast.LENGTH_LONG).show();
        }
    }
}
