/*
 * Shows a radio playlist in a RecyclerView and controls a bound AudioService by sending it
 * start-service intents, while a bound AudioCacheService tracks per-track download state. The
 * playlist is either built directly from resource arrays or loaded and expanded by
 * Radio93253_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist. onStart binds both services and registers the
 * receivers, and onStop undoes that. The audio service connection reconciles the activity's
 * playlist with the service's and runs any requested auto-play. Track details are fetched by
 * background tasks into the trackInfo fields behind managed dialogs 2 and 3, which
 * onSaveInstanceState carries across recreation. Setting a track as a ringtone, notification or
 * alarm sound passes write-settings and storage permission checks before SetRingtoneService is
 * started.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for AudioListAdapter, so both row taps and control taps land in methods of
 * this class.
 */
public class Radio93253 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll view, so it stays null until the track info dialog has been created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description. It is reset to 0 whenever new info is
     * shown, written to the bundle only while the dialog is open, and applied by a posted scrollTo
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the text of dialog 2. They live in fields rather than in the
     * dialog so onSaveInstanceState can store them and a recreated activity can show the same text
     * again. An empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose details are being fetched. It is set before showDialog(3) and cleared when a
     * result arrives or the fetch is cancelled. It is saved as "GettingTrackInfo", and finding it
     * on restore makes onCreate call loadPlaylist(0).
     */
    AudioItem pendingTrackItem;
    /**
     * The background fetch feeding dialog 3. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared on every result path.
     */
    TrackInfoTask runningTask;
    /**
     * Written from the metadata task listener and read by hasNewHtml on the main thread. volatile
     * makes each write visible to the other thread. A live stream whose uri equals this value
     * skips the metadata fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that Radio93253_PlaylistManager must
     * expand. It controls whether the playlist is saved in onStop and reloaded in onRestart, and
     * it is kept across recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. It is cleared
     * after the first auto-play attempt, in onServiceConnected or refreshList, whichever runs with
     * both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * The activity's own playlist. Manager broadcasts may replace it, and onServiceConnected may
     * swap in the service's instance when isSameAs reports the same playlist. It stays null until
     * one of those paths or onCreate's direct build runs.
     */
    private Playlist playlist;
    private CacheSession loadingTask;
    private int toolbarColor;
    /**
     * play and pause are looked up lazily by findViewById and cached. updateControlButtons keeps
     * exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set when the cache service connects and cleared on disconnect or in onStop.
     * audioCacheService is the instance obtained through ServiceBinder, and every cache call
     * checks that reference for null first.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cache service binding. It is bound in onStart on every start and unbound in onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be this app's ServiceBinder. The service object is read from its
            // serviceRef field and cast.
            Radio93253.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            Radio93253.this.cacheBound = true;

            // Selects audio_cache.dat on the service and then merges Radio93253_cache.dat through
            // mergeAndDelete, in that order, on every connection.
            Radio93253.this.audioCacheService.selectFile("audio_cache.dat");
            Radio93253.this.audioCacheService.mergeAndDelete("Radio93253_cache.dat");
        }

        // Only the bound flag and loadingTask are reset here.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio93253.this.cacheBound = false;
            Radio93253.this.loadingTask = null;
        }
    };

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a start/stop pair registers each receiver once.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 marks the colour as not resolved yet. onCreate replaces it with the theme accent only
     * when it is still -1. The share actions use it to name a colour in their fallback text.
     */
    int accentColor = -1;
    /**
     * Both values are -1 when no sound request is pending. Otherwise they hold the request code (1
     * ringtone, 2 notification, 3 alarm) and the row index through the settings screen, the
     * rationale dialog and the permission callback. Every exit path resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, kept only when needRefreshAction is true. Its action view is expanded
     * while the playlist expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for while refreshMenuItem was still null.
     * onCreateOptionsMenu then calls showRefreshProgress again once the item exists. The flag is
     * saved as "StartProgressWhenActionReady".
     */
    private boolean refreshProgressShown;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and restored from "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is requested until OK or cancel. onPrepareDialog fills the
     * dialog only while it is set, and onCreate forces loadPlaylist(0) when it comes back true.
     */
    boolean showingTrackInfo;

    /**
     * One Toast is created lazily and reused, so showToast replaces the previous message instead
     * of stacking several toasts.
     */
    private Toast toast = null;

    private static boolean defaultFlag = true;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Both colours start from a fixed packed ARGB default until applyToolbarColor resolves them
     * from the toolbar theme or the swatch.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is issued and serviceBound when the connection
     * arrives. onStart binds only when both are false, which prevents a second bind while the
     * first is pending. onStop clears both, but only when serviceBound was set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The bound AudioService. onStop unbinds without clearing it, and only onDestroy nulls it.
     * playTrackAt relies on this to rebind when serviceBound is false.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Looked up only in resetProgress and nulled in onStop, so it is often null. The progress code
     * then updates the time text alone.
     */
    private SeekBar seekBar;

    /**
     * Both views are found lazily. A null titleView is also used as a signal: updateNowPlaying
     * writes the title only while titleView is null, and playTrackAt and onStop null it to force
     * one more title update.
     */
    private TextView timeCurrentView;
    private TextView titleView;

    /**
     * These flags decide which context menu entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;

    private boolean showShareAction = true;

    /**
     * Phase of the paused blink. blinkRunner applies the current value and then inverts it.
     */
    private boolean blinkVisible = false;

    private ImageButton stopButton;

    /**
     * Shared static helper that answers isParentReachable for this activity.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Created on the main thread when the activity is constructed. Task listeners post their
     * dialog work through it so removeDialog and showDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and cleared in onStop when set.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Lower-cases "Radio" and appends "_event", which gives "radio_event".
     */
    private static String buildEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * The last text passed to setTrackTitle. It is saved as "StatusText" and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Display rotation captured in onCreate. It stays -1 when no default display is returned.
     */
    private int rotation = -1;

    /**
     * Row to auto-play, read from the launch intent's "AutoPlayTrack" extra only on a fresh
     * create. -1 means none. When set, it wins over autoPlayOnStart, which would otherwise start
     * row 0.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Audio service binding. Each connection refreshes the now-playing display, resumes the blink
     * if our playlist is paused, reconciles playlists, and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio93253.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            Radio93253.this.serviceBound = true;

            // Runs straight after the bound flag is set, so the title, elapsed time and button
            // state reflect the service at once.
            Radio93253.this.updateNowPlaying();

            // A paused service that holds our playlist shows a blinking elapsed time, matching the
            // Paused branch of AudioServiceReceiver.
            if (audioService != null && Radio93253.this.isPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // When the service holds a non-empty playlist that isSameAs ours, the activity adopts
            // the service's instance so both share one current index and state. When the service
            // holds none or an empty one, it receives ours. When it holds a different non-empty
            // playlist, nothing is handed over.
            if ((playlist != null) && (audioService != null)) {
                Playlist playlistObject = audioService.getPlaylist();

                if ((playlistObject != null) && (playlistObject.size() != 0)) {
                    if (playlist.isSameAs(playlistObject)) {
                        playlist = playlistObject;
                        // The value 3 is written to playerType at every place this activity hands
                        // a playlist to the service, and auto-play on the service is switched off
                        // here.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(playlistObject);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Evaluated after the hand-off, so it is true only when the service kept a
                // different, non-empty playlist. For example, a service paused on another screen's
                // playlist gives true, and the requested track starts. A service paused on ours
                // gives false, and the pause is left alone.
                boolean newPlaylist = !playlist.isSameAs(audioService.getPlaylist());

                // An explicit launch index is served first, and autoPlayOnStart is cleared with it
                // so refreshList cannot start row 0 afterwards.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
                        playTrackAt(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }

                // A fresh launch without a requested index starts row 0, under the same
                // stopped-or-paused-elsewhere rule.
                if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
                        playTrackAt(0);
                    }

                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio93253.this.serviceBound = false;
        }
    };

    /**
     * Each tick shows or hides the elapsed-time view and flips blinkVisible, producing a blink
     * while paused. The tick interval belongs to BlinkTimer.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks that arrive before the time view has been found do nothing, not even flip the
            // phase.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself 1000 ms later only while the service reports
     * playing. A pause or stop therefore ends the polling after at most one more tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int cursor = audioService.getPosition();

                    // -1 means the service has no position. The seek bar still receives that -1
                    // and the text shows "0:00" instead of a formatted time.
                    if (cursor != -1) {
                        seekBar.setProgress(cursor);
                        setElapsedText(TimeFormatter.format(cursor));
                    } else {
                        seekBar.setProgress(cursor);
                        setElapsedText("0:00");
                    }

                    // The runnable is reposted on the seek bar when one exists and on the time
                    // view otherwise. updateNowPlaying removes pending callbacks from the time
                    // view before posting.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Without a seek bar only the elapsed text is refreshed.
                    int cursor = audioService.getPosition();

                    if (cursor != -1) {
                        setElapsedText(TimeFormatter.format(cursor));
                    } else {
                        setElapsedText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)". A remote item then gets " " plus its uri. With no title the
     * uri alone is used. The result is passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {
                nowPlaying = title;

                String creator = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveCreator = ((creator != null) && (creator.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // The parenthesis is added only when at least one of artist, album and year is
                // non-empty. The filled fields are joined with ", " in artist, album, year order.
                if (haveCreator || haveAlbum || haveYear) {
                    nowPlaying += " (";

                    if (haveCreator) {
                        nowPlaying += creator;

                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;

                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // Remote items carry their uri so the shared text includes something a recipient
                // can open.
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += audioItem.uri;
                }
            } else {
                // An item with no title falls back to its uri. When both are empty, an empty
                // string is formatted.
                String uri = audioItem.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        // Every path ends here, so the result is always the formatted listening_to string.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second stage of setting a sound, reached once write-settings access is available. It stores
     * the request code and row first because the rationale dialog and onRequestPermissionsResult
     * read them back from the fields later.
     */
    private void startSetSoundWithPermission(int which, int whichTrack) {
        permissionRequestCode = which;
        permissionTrackIndex = whichTrack;

        // WRITE_EXTERNAL_STORAGE is checked through the support library so the call also works on
        // releases before runtime permissions.
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the user sees file_save_permission_request
            // first. OK requests the permission with the stored code, and Cancel or back forgets
            // the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequest = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Positive button clicked - request the permission
                                ActivityCompat.requestPermissions(Radio93253.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Negative button clicked - forget the pending request
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showChoiceDialog(permissionRequest, listener, cancelListener);
            } else {
                // Without a rationale the permission is requested directly.
                // onRequestPermissionsResult receives the same code 1, 2 or 3, finishes the job
                // and clears the pending fields.
                ActivityCompat.requestPermissions(Radio93253.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
            }
        } else {
            // Request codes map to sound types, and only the alarm changes number: 1 gives type 1,
            // 2 gives type 2, and 3 gives type 4. Any other code sets nothing.
            switch (which) {
                case 1: {
                    setItemAsSound(whichTrack, 1);
                    break;
                }

                case 2: {
                    setItemAsSound(whichTrack, 2);
                    break;
                }

                case 3: {
                    setItemAsSound(whichTrack, 4);
                    break;
                }
            }

            // The permission was already held, so the work is done and the pending request is
            // forgotten at once.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks Radio93253_PlaylistManager to load Radio93253_playlist.json. onCreate passes 0 when
     * track info is open or pending and 86400000 ms (24 hours) otherwise, and onRestart passes
     * 86400000. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93253.PlaylistManager.action.LOAD",
                null, this, Radio93253_PlaylistManager.class);

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93253_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Called from the metadata task listener. The task fields are cleared immediately, and all
     * dialog work is posted to the handler so it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem streamInfo, final ShoutcastInfo shoutcastInfo) {
        runningTask = null;
        pendingTrackItem = null;

        // handler is final and set when the activity is constructed, so this null check does not
        // skip the post in practice.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed first. showingTrackInfo is set before
                    // showDialog(2) because onPrepareDialog fills the dialog only when that flag
                    // is true.
                    removeDialog(3);
                    fillTrackInfo(streamInfo, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(streamInfo.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which can be a
     * different object. The mode name is stored under PLAYLIST_MODE, where getPlaylistMode reads
     * it first. A toast appears only for a non-empty message, and the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }

        // The service's copy must change too, because playback order is driven by whatever
        // playlist the service holds.
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = playlistMode;
        }

        // commit writes synchronously, so the mode is on disk before any toast is shown.
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());

                editor.commit();
            }
        }

        // Toggles from the shuffle indicator pass a message, while the menu items pass null and
        // stay silent.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except that the service is updated through its setRepeatMode
     * method. The name is persisted under REPEAT_MODE, although PlaylistManagerReceiver resets
     * repeatMode to OFF on every loaded or expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is updated first so playback follows the new mode even when the activity has
        // no playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Stored in the same preferences file as PLAYLIST_MODE.
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());

                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields for a live stream. When metadata is present and not the
     * ShoutcastInfo.empty() instance, the title becomes the item title, two line separators and
     * the current song, and the description lists status, listeners, peak, maximum and bitrate on
     * five lines.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String description;

        // empty() is compared by reference, so only that exact shared instance counts as "no
        // metadata".
        if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
            String eol = System.getProperty("line.separator");

            // An empty song title keeps the item title alone instead of adding two blank lines.
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A non-zero status selects the online string and zero selects offline. The
            // current-listeners line takes two arguments, current and unique.
            description = new StringBuilder()
                    .append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(eol)
                    .append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
                    .append(eol)
                    .append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners))
                    .append(eol)
                    .append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners))
                    .append(eol)
                    .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            description = "";
        }

        // Artist, album and year are blanked so onPrepareDialog hides those sections for streams.
        // The item's own description is still shown.
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button constant. The
     * cancel listener covers back and outside taps, which send no button click.
     */
    private void showChoiceDialog(String permissionRequest, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(permissionRequest)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only while playback is active and the service holds our playlist.
     * In every other case play is shown. For example, a service playing another screen's playlist
     * still shows play here.
     */
    private void updateControlButtons(final boolean playbackActive) {
        boolean showPause = false;

        // isPlaylistActive also guards against a null service, so callers may pass true before
        // binding completes.
        if (playbackActive && isPlaylistActive()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the cache service for the local path of a uri and checks that the file exists. It
     * returns false when the service is not bound or the uri is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Returns true for any non-null value that differs from lastBadHtml. A null lastBadHtml
     * therefore lets every non-null uri through.
     */
    private boolean hasNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * First stage of setting a sound when Settings.System.canWrite is false. The request code and
     * row are stored, and OK opens the system write-settings screen for this package with request
     * code 50.
     */
    private void requestWriteSettingsPermission(int which, int whichTrack) {
        permissionRequestCode = which;
        permissionTrackIndex = whichTrack;

        String permissionRequest = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Positive button clicked - ask the user to grant us the permission we need
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.pridetia.britishradio"));
                        // onActivityResult(50) checks the grant again and, when allowed, resumes
                        // with the stored code and row.
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        showChoiceDialog(permissionRequest, listener, cancelListener);
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.prepare();

                // When the service already holds the activity's current playlist, only the
                // playback state is copied below. Otherwise the service's playlist must be the
                // same as the new one, or the method returns without handing anything over.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first by item and then by uri.
                    int trackIndex = audioPlaylist.getCurrentIndex();

                    // For example, index 3 that no longer holds the current item in a rebuilt list
                    // leads to a search of the new list, which may find the item at 5.
                    if ((trackIndex == -1) || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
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

                    // An index that is not found, or not valid in the new list, leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes the service's playing, paused or stopped state so the
                // list rows show it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all, in which case the new one is
            // simply installed.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages. A new text replaces whatever the shared toast currently
     * shows.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The toast is created with empty text once and then reused with setText.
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
     * Resolves the control colours. -1 means no swatch, so the toolbar theme's primary colour is
     * used, and any other value is used as the colour itself. tintColor is derived from the theme
     * accent with themeColor as its fallback.
     */
    private void applyToolbarColor(int swatchColor) {
        int activeTheme;

        // If the toolbar_theme attribute resolves to 0, themeColor keeps its previous value.
        if (swatchColor == -1) {
            activeTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (activeTheme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, activeTheme));
            }
        } else {
            themeColor = swatchColor;
        }

        // tintColor starts equal to themeColor and stays so when no toolbar theme is found.
        tintColor = themeColor;

        activeTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (activeTheme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, activeTheme), themeColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps their shape and replaces
        // their colour. The title and time texts take the same colour.
        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }

        ImageView stopButtonView = (ImageView) findViewById(R.id.stop);

        if (stopButtonView != null) {
            stopButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates the request and starts SetRingtoneService with the item, the playlist folder and
     * the sound type (1, 2 or 4). Every failure is reported with a long toast instead.
     */
    private void setItemAsSound(int whichTrack, int soundType) {
        String externalState = Environment.getExternalStorageState();

        // The service needs mounted external storage. Without it the message names the sound type
        // through getSoundTypeName.
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(whichTrack)) {
                    audioItem = playlist.getItem(whichTrack);
                }

                if (audioItem != null) {
                    // Live streams have no file to install, so they are refused for every sound
                    // type.
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasPhone() || (soundType != 1)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view lazily. Calls made before the layout holds that view change nothing.
     */
    private void setElapsedText(String elapsedTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(elapsedTime);
        }
    }

    /**
     * Makes the row current and, when a service reference exists, hands it the playlist and sends
     * a play intent carrying the row index. Rows that the adapter cannot resolve are ignored.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is assumed set, which onCreate guarantees before any caller can run.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        } else {
            audioItem = null;
        }

        // Both an adapter item and a service reference are required. Before the first connection
        // audioService is null, so onServiceConnected handles auto-play instead.
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);

            startService(intent);

            // Nulling titleView lets the next updateNowPlaying write the new track's title.
            titleView = null;

            // After onStop the reference survives but the binding does not, so the activity binds
            // again with the same intent and lets onServiceConnected refresh the display.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }

    /**
     * Keeps the text in statusText so it can be saved and compared even while no title view
     * exists.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names. Request code 3 must already be converted
     * to type 4 before it reaches here.
     */
    private String getSoundTypeName(int type) {
        int resourceId;

        switch (type) {
            case 1: {
                resourceId = R.string.ringtone;
                break;
            }

            case 2: {
                resourceId = R.string.notification_sound;
                break;
            }

            case 4: {
                resourceId = R.string.alarm_sound;
                break;
            }

            // Any other value, such as request code 3 passed unmapped, throws
            // IllegalArgumentException.
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resourceId);
    }

    /**
     * Starts a full expansion. A playlist builder with path, modes and owner is registered with
     * the manager, the resource array ids are sent with save-after-expanding set, and refresh
     * progress is shown until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93253.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93253_PlaylistManager.class);
        // The application context is used for the intent so the request does not hold this
        // activity.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

        playlistBuilder.path = "Radio93253/radio_playlist_461289_504518_93253";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();

        // The builder is registered before startService, so the manager holds it as its current
        // playlist when the EXPAND request arrives.
        Radio93253_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93253_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93253_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93253_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93253_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93253_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The progress starts after the request is sent. PlaylistManagerReceiver hides it.
        showRefreshProgress();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll row, and then runs the
     * same auto-play rule as onServiceConnected when both a playlist and a service are present.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as its click and context-menu
            // listener. Later calls only swap the playlist.
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93253);

                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The scroll row comes from the activity's private preferences, written by
            // savePlaybackState, and defaults to row 0.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Without a service this step is skipped, and onServiceConnected runs the auto-play
            // once the binding arrives.
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrackIndex >= 0) {
                    Playlist playlistObject = audioService.getPlaylist();
                    boolean newPlaylist = !playlist.isSameAs(playlistObject);

                    if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
                        playTrackAt(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                } else if (autoPlayOnStart) {
                    Playlist playlistObject = audioService.getPlaylist();
                    boolean newPlaylist = !playlist.isSameAs(playlistObject);

                    if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }

                // Reached after either auto-play branch, so a requested index also consumes the
                // start-of-launch auto-play.
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * A fixed named preferences file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Without one, the activity's playlist mode, then the service's
     * mode, then SEQUENTIAL is used.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = getPrefs();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;

        // valueOf throws IllegalArgumentException if the stored name no longer matches a
        // ShuffleMode constant.
        if (savedMode != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        // A null playlist or service mode is returned as is, because these early returns skip the
        // SEQUENTIAL default.
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row, or row 0 when none is fully visible, together with the
     * playlist's playback state and current index. Nothing is stored while layoutManager is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition returns -1 when no row fits entirely, for
            // example while one very tall row fills the screen.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // playerState and currentTrack are stored only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and its playlist isSameAs the activity's. Most display
     * updates and broadcasts are ignored while this is false.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Leaves the time view visible after stopping, so a stop on the hidden phase of the blink
     * cannot leave it blank.
     */
    private void stopBlinking() {
        if ((blinkRunner != null) && (timeCurrentView != null)) {
            blinkRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M). Earlier releases grant the
     * write-settings permission at install, so they are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Reports a phone unless the TelephonyManager reports PHONE_TYPE_NONE. A missing manager
     * counts as a phone.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it records the
     * request so onCreateOptionsMenu can show the progress once the menu is built.
     */
    private void showRefreshProgress() {
        boolean shouldStart = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            shouldStart = true;
        }

        // The flag is true only when showing the progress had to be deferred.
        refreshProgressShown = shouldStart;
    }

    /**
     * Resets the seek bar and the elapsed time to the start. The seek bar is looked up lazily
     * here.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setElapsedText("0:00");
    }

    /**
     * Collapses the refresh action and drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressShown = false;
    }

    /**
     * Refreshes title, elapsed time and buttons, but only while the service holds our playlist.
     * The title is written only when titleView is null, so this call does not overwrite text
     * already set by broadcasts.
     */
    private void updateNowPlaying() {
        if ((audioService != null) && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    // The title is set only while titleView is null. setTrackTitle then looks up
                    // and caches the view, so later calls here leave the title alone.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int cursor = audioService.getPosition();

                if (cursor != -1) {
                    setElapsedText(TimeFormatter.format(cursor));
                } else {
                    setElapsedText("0:00");
                }

                // Pending polls are removed before posting so repeated calls keep a single
                // progress loop.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setElapsedText("0:00");
            }

            boolean playbackActive = audioService.isPlaying();

            updateControlButtons(playbackActive);
        }
    }

    /**
     * Registers the current playlist with the manager and asks it to write
     * Radio93253_playlist.json. The registration must come before startService so the manager
     * saves this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93253.PlaylistManager.action.SAVE", null, this,
                Radio93253_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93253_playlist.json");

        // The manager is given the playlist through setCurrentPlaylist rather than through the
        // intent.
        Radio93253_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * Negative positions are ignored, for example the -1 RecyclerView uses for a row that has no
     * position.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        final String eventName = Radio93253.buildEventName();
        final String screenTitle = getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id encodes the row.
     * onContextItemSelected reads both back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem selectedAudioItem = playlist.getItem(position);

            if (selectedAudioItem != null) {
                menu.setHeaderTitle(selectedAudioItem.title);
                // Track info is offered only when the row resolves to an item. A null item gets
                // the generic header instead.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setItemAsSound.
            if (allowRingtone && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93253_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * grant is checked directly, because that screen does not report it through resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The sound request continues only while both pending values are still set.
                // Otherwise the grant is simply recorded by the system.
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    startSetSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport controls. Play, pause and stop go to the service as start-service
     * intents, while prev and next move the local playlist when the service is not playing it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent intent;

            // Play hands the playlist to the service each time, so it also takes over the service
            // from another screen's playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex;
                    // Without a playlist the index defaults to 0.
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    final String eventName = Radio93253.buildEventName();
                    final String screenTitle = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds our playlist it moves the track itself. Otherwise only
                // the local current index moves and the rows are redrawn.
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // Toggles between SEQUENTIAL and SHUFFLE starting from the effective mode, so a
                // saved preference decides the direction.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist, the cycle
                // starts from OFF and moves to ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
                }
            }
        }
    }

    /**
     * Routes a context action by group id, treating the item id as the row index. Handled groups
     * that fall through their case still return true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        AudioItem audioItem;

        // An item id of -1 carries no row, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // Track info stores the row and shows progress dialog 3. onPrepareDialog(3) then
            // starts the fetch for pendingTrackItem.
            case 6: {
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;

                        showDialog(3);
                    }
                }

                break;
            }

            // Groups 1 to 3 ask for write-settings access first when it is missing. Otherwise they
            // go straight to the storage permission stage with request codes 1 to 3.
            case 1: {
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(1, itemId);
                        return true;
                    }

                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }

                break;
            }

            case 2: {
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(2, itemId);
                        return true;
                    }

                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }

                break;
            }

            case 3: {
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(3, itemId);
                        return true;
                    }

                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }

                break;
            }

            // Shares the row's now-playing text as text/plain. If the row cannot be resolved, a
            // toast explains why and the share is skipped.
            case 4: {
                if (allowShare) {
                    Intent sIntent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);

                        if (track != null) {
                            String playingText = buildNowPlayingText(track);

                            // This check guards against an empty text by substituting the accent
                            // colour's name.
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
                            }

                            sIntent = new Intent(Intent.ACTION_SEND);
                            sIntent.setType("text/plain");
                            sIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sIntent != null) {
                        startActivity(sIntent);
                        return true;
                    }
                }

                break;
            }

            // Download-then-play. A pending play intent for this row is built, carrying the
            // playlist id, the manager prefix, the title, and a pending load intent so the service
            // can reload the playlist. The cache service fires it once the download completes.
            case 11: {
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own request code from RequestCodes.next().
                        int autoPlayRequestCode = RequestCodes.next();
                        Playlist activePlaylist = playlist;
                        String title = audioItem.title;

                        // Targets AudioService by class with the PLAY action string, so the intent
                        // works without a bound instance.
                        Intent autoIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                        autoIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", itemId);
                        autoIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

                        if (activePlaylist != null) {
                            autoIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", activePlaylist.id);
                        }

                        autoIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93253_PlaylistManager.getActionPrefix());

                        boolean haveTitle = ((title != null) && !title.isEmpty());

                        if (haveTitle) {
                            autoIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                        }

                        // The nested load intent lets the playing side reload
                        // Radio93253_playlist.json when it needs to.
                        Intent loadIntent = Radio93253_PlaylistManager.createLoadIntent(this, "Radio93253_playlist.json");

                        autoIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequestCode, autoIntent, 0);

                        // When the cache service is bound it is called directly. Otherwise a
                        // DOWNLOAD intent with autoplay set starts it and delivers the same
                        // pending intent.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
                            }

                            final String eventName = Radio93253.buildEventName();
                            final String screenTitle = getActivityTitleForAnalytics();

                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                        return true;
                    }
                }

                break;
            }

            // Download only. Group 12 follows the same rules as 11 but sets autoplay false and
            // attaches no play intent.
            case 12: {
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);

                        startService(intent);
                        return true;
                    }
                }

                break;
            }

            // Cancelling needs a bound cache service. Without one, the request falls through to
            // the final return true.
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }

                break;
            }

            // Groups 14 and 15 both play the row immediately.
            case 14:
            case 15: {
                playTrackAt(itemId);

                final String eventName = Radio93253.buildEventName();
                final String screenTitle = getActivityTitleForAnalytics();

                return true;
            }

            // Pause and stop (group 17 below) act only when the row is the current track of the
            // playlist the service holds. Other rows fall through and are treated as handled.
            case 16: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }

                break;
            }

            case 17: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }

                break;
            }

            // Resets a row's saved progress to 0. If the row is the track now playing, playback is
            // stopped first. The list is redrawn only when something was changed and an adapter
            // exists.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean requestMade = false;

                    // For the current track, playback stops even when no cache service is bound to
                    // clear the progress.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
                        }

                        requestMade = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);

                        requestMade = true;
                    }

                    if (requestMade) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }

            // Deletes the row's cached file, directly when the cache service is bound and through
            // a DELETE intent otherwise.
            case 19: {
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);

                        startService(intent);
                        return true;
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // For example, choosing the ringtone entry while allowRingtone is false breaks out of its
        // case and still reports the item as handled.
        return true;
    }

    /**
     * Builds the controls and list, restores track info and menu state, records the auto-play
     * request, and obtains the playlist. The playlist comes either from the manager by broadcast
     * or directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93253_activity_title);

        // The controls are inflated into the music_controls stub. If inflation yields nothing the
        // stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep the id declared in its own layout.
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null) {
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

        // The layout from setContentView must contain R.id.recycler, because this method uses the
        // view without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent colour is resolved only while still unset.
        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }

        boolean getTrackInfo = false;

        // Restores the dialog text, menu state and title that onSaveInstanceState stored under the
        // same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means a fetch was running when the activity went away.
            // getTrackInfo makes the playlist load below use maximum age 0.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                getTrackInfo = true;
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

            // Restores a deferred refresh progress so onCreateOptionsMenu can show it again.
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // Auto-play extras are honoured only on a fresh create, so recreating the activity,
            // for example on rotation, does not restart a track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from a notification never auto-plays, because playback is assumed to be running
        // already.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // If the manager is idle, an expandable playlist is loaded from its saved file, and any
        // other playlist is built here straight from the four resource arrays.
        if (!Radio93253_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93253_track_types, R.array.Radio93253_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Open or pending track info asks for maximum age 0. Otherwise 86400000 ms, 24
                // hours, is passed.
                if (showingTrackInfo || getTrackInfo) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(86400000);
                }
            } else {
                // The non-expandable playlist is built in place and shown at once, with repeat OFF
                // and the saved shuffle mode.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Radio93253/radio_playlist_461289_504518_93253";

                Playlist.PlaylistExpander trackBuilder = playlistBuilder.withResources(this, R.array.Radio93253_track_files,
                        R.array.Radio93253_track_titles, R.array.Radio93253_track_descriptions,
                        R.array.Radio93253_track_types);

                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the playlist. On a restore the
            // flags already came from the bundle. Refresh progress is shown only while an
            // expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio93253_track_types, R.array.Radio93253_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Radio93253_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into contentAdLayout. onDelayedAdLoad repeats this call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // The first colour pass uses -1, meaning the theme colour, until onToolbarSwatchReady
        // supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows the track info and 3 is the indeterminate "getting
     * track info" progress. Their content is filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Both OK and cancel clear showingTrackInfo, so onCreate does not reopen the dialog
            // after a later rotation.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Radio93253.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio93253.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            // Only cancellation is handled here. The fetch itself is started in
            // onPrepareDialog(3).
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and removes dialog 3, so the next
                // showDialog(3) builds a fresh one. Nothing happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (runningTask != null) {
                            runningTask.cancel(true);
                            runningTask = null;

                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * The share item is forced into the action bar when showShareAction is set and removed
     * otherwise. The refresh item stays only while needRefreshAction is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // setShowAsAction is applied twice, and the icon is set on the second pass.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A deferred progress request is replayed now that the refresh item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressShown) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (runningTask != null) {
            runningTask.cancel(true);
            runningTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that leave result false, including both shuffle items, are
     * passed on to super.onOptionsItemSelected as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;
            }

            // The scroll position is saved before expanding, so refreshList can restore it once
            // the expanded playlist arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                final String eventName = Radio93253.buildEventName();
                final String screenTitle = getActivityTitleForAnalytics();

                result = true;
                break;
            }

            // The three repeat items act only while a playlist exists, and they change the mode
            // without a toast.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;
            }

            // Builds the share text. When the service has a track, its now-playing text is used
            // unless it equals no_track, and a remote item's uri is appended. Otherwise the
            // playlist's current item is used, with the accent colour name as the last fallback.
            case R.id.share: {
                String playingText = "";

                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String serviceText = audioService.getNowPlayingText();

                    // The service text is used only when it is non-empty and differs from the
                    // no_track placeholder.
                    if ((serviceText != null) && (serviceText.length() > 0) && !serviceText.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, serviceText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    // A remote current item's uri is appended after a space even when the text
                    // before it is empty.
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }

                        playingText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    playingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Falls back to a text built from the accent colour name.
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
                }

                Intent sIntent = new Intent(Intent.ACTION_SEND);
                sIntent.setType("text/plain");
                sIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(sIntent);

                result = true;
                break;
            }

            // The shuffle items change the mode without a toast. result stays false, so the base
            // class also receives the item.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                result = true;
                break;
            }
        }

        // Items this method did not claim are passed on to the base class.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the scroll row and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // The flag goes back to false here, after a retain call has set it.
        configChanging = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the right background fetch
     * for pendingTrackItem. Every fetch result reopens dialog 2 through the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is true and its view exists.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                String newTitle = getString(R.string.track_has_no_title);

                // A null or empty title shows track_has_no_title.
                if (trackInfoTitle != null) {
                    if (trackInfoTitle.length() > 0) {
                        newTitle = trackInfoTitle;
                    }
                }

                if (titleText != null) {
                    titleText.setText(newTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, metadata and description each follow the same rule:
                // heading, divider and text are shown only when the text is non-empty, and all
                // three are hidden otherwise.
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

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

                        // The scroll is posted so it runs after the new description has been laid
                        // out. Otherwise scrollTo would be clamped to the old content height.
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
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch. Live streams load stream metadata, asset items are read
            // from the APK's assets, and other items are read from their uri. With no pending
            // item, the progress dialog is only dismissed.
            final AudioItem streamItem = pendingTrackItem;

            if (streamItem != null) {
                if (streamItem.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml skips the network and shows the dialog
                    // at once with empty metadata.
                    if (hasNewHtml(streamItem.uri)) {
                        pendingTrackItem = streamItem;

                        StreamMetadataTask.Listener metadataListener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastInfo shoutcastInfo, String badHtml) {
                                if (badHtml != null) {
                                    lastBadHtml = badHtml;
                                }

                                showTrackInfo(streamItem, shoutcastInfo);
                            }
                        };

                        StreamMetadataTask task = new StreamMetadataTask(metadataListener);
                        runningTask = task;

                        task.execute(new String[]{streamItem.uri});
                        return;
                    }

                    // The empty instance makes fillTrackInfo show just the item title and
                    // description.
                    showTrackInfo(streamItem, ShoutcastInfo.empty());
                    return;
                }

                // Non-stream items use TrackInfoTask listeners, which take details from the file
                // itself instead of stream metadata.
                pendingTrackItem = streamItem;

                // The listener may run off the main thread. It clears the task fields and posts
                // the dialog swap to the handler.
                TrackInfoTask.Listener detailsListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final AudioItem details) {
                        runningTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);

                                    // Null details fall back to the item as listed, so the dialog
                                    // always has a title source.
                                    AudioItem source = (details != null) ? details : streamItem;

                                    trackInfoTitle = source.title;
                                    trackInfoArtist = source.artist;
                                    trackInfoAlbum = source.album;
                                    trackInfoYear = source.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = source.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // For asset items the path is the playlist folder joined with the item uri. For
                // example, folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty
                // folder gives the uri alone.
                if (streamItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(detailsListener);
                    runningTask = task;

                    try {
                        String pendingItemUri = streamItem.uri;
                        String audioFolder = (playlist != null) ? playlist.folder : null;
                        String assetPath = (audioFolder != null) && !"".equals(audioFolder)
                                ? audioFolder + "/" + pendingItemUri : pendingItemUri;

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        runningTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(streamItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }

                        return;
                    }
                }

                // Any remaining item is read from its uri by StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(detailsListener);
                runningTask = task;

                task.execute(new String[]{streamItem.uri});
                return;
            }

            // Without a pending item there is nothing to fetch, so only the progress dialog is
            // removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage permission request. Codes 1, 2 and 3 set sound types 1, 2 and 4 for
     * the stored row when the first result is granted, and any other code goes to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int writeGranted = PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == writeGranted)) {
                    // Permission was granted! Set the ringtone.
                    setItemAsSound(permissionTrackIndex, 1);
                }

                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == writeGranted)) {
                    // Permission was granted! Set the notification sound.
                    setItemAsSound(permissionTrackIndex, 2);
                }

                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == writeGranted)) {
                    // Permission was granted! Set the alarm sound.
                    setItemAsSound(permissionTrackIndex, 4);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is forgotten in every case, whether granted, denied or unrelated.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * On a return from stop, an expandable playlist is refreshed according to the manager's last
     * status. EXPANDED triggers a new expansion and SAVED a load with a 24-hour maximum age. The
     * ad is refreshed as well.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Non-expandable playlists come from resources and need nothing here.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio93253_PlaylistManager.readStatus(this);

            // Other statuses, such as errors or work in progress, trigger no action.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info state, menu flags and title text under the keys read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending row is stored only while a fetch is running. Its presence on restore forces
        // a fresh playlist load.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog only while it is showing. Otherwise no
        // value is written, and onCreate uses the default 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The dialog text is stored even when the dialog is closed, so a later reopen has the same
        // content.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Menu flags are stored so the refresh item and its progress look the same after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services, registers the three local receivers, and refreshes the
     * now-playing display.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind carries the START action and player type 3. serviceBinding is set first so a
        // second onStart before the connection does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start without a guard, matching the unconditional
        // unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null. The filters use
        // CATEGORY_DEFAULT, so a broadcast must carry that category to match.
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
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93253.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93253.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93253.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows what is already known from the service. Full state arrives through
        // onServiceConnected and the broadcasts.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist if the manager is idle, cancels the cache task, unbinds both
     * services, unregisters the receivers and halts the progress and blink updates. The view
     * caches are cleared so the next start finds the views again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, since that work will write
        // the file itself.
        if (playlistExpandable && !Radio93253_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The audio service is unbound only after a connection arrived. A bind still pending keeps
        // serviceBinding set.
        if (serviceBound) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        // The cache service is unbound unconditionally, matching the unconditional bind in
        // onStart.
        unbindService(cacheServiceConnection);
        cacheBound = false;

        // Each field is nulled after unregistering so the next onStart registers a new receiver.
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

        // Stop the progress updates and the paused blink; onServiceConnected starts them again once
        // onStart binds.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        stopBlinking();
        // Clearing these references makes later lookups use findViewById, and a null titleView
        // lets updateNowPlaying rewrite the title on the next start.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Receives the toolbar swatch and title colour. A swatch of -1 means none and leaves the
     * controls background unchanged. The title colour is always passed to applyToolbarColor, where
     * -1 selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int titleColor) {
        // toolbarColor keeps its previous value when no swatch is supplied.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Called even without a swatch, so the icons still follow the theme colour.
        applyToolbarColor(titleColor);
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
     * Applies the manager's results. A loaded or expanded playlist replaces the activity's
     * playlist, forced to repeat OFF with the saved shuffle mode. "Not loaded" starts an
     * expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;

            // The load path also saves the playlist again, updates the display and restarts the
            // blink, which the expand path does not do.
            if ("com.pridetia.britishradio.Radio93253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. The service takes the new list only
                // when it has no playlist or was playing the activity's previous one.
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist playlistTemp = Radio93253_PlaylistManager.getCurrentPlaylist();

                // A null manager playlist leaves the current one in place.
                if (playlistTemp != null) {
                    playlist = playlistTemp;

                    // Repeat mode is reset to OFF on every load instead of being read from
                    // REPEAT_MODE.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // syncServicePlaylist keeps the service's current track selected in the new
                    // list before refreshList draws it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    // updateService was decided against the old playlist, so the new list can
                    // reach the service here even when syncServicePlaylist returned without
                    // handing it over.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A paused service on our playlist resumes the blink, matching
                    // onServiceConnected.
                    if ((audioService != null) && isPlaylistActive()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }

                return;
            }

            // No saved playlist could be loaded, so a full expansion from the resource arrays
            // starts.
            if ("com.pridetia.britishradio.Radio93253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
                return;
            }

            // Same replacement as the load path, without saving or refreshing the now-playing
            // display. The refresh progress is hidden in every case.
            if ("com.pridetia.britishradio.Radio93253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist playlistTemp = Radio93253_PlaylistManager.getCurrentPlaylist();

                if (playlistTemp != null) {
                    playlist = playlistTemp;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hidden even when the manager returned no playlist, so the progress cannot stay
                // up indefinitely.
                hideRefreshProgress();
                return;
            }

            // A PLAYLIST_SAVED broadcast fails the first test, so only ERROR reaches the status
            // handling.
            if (!"com.pridetia.britishradio.Radio93253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.britishradio.Radio93253.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");

                if (statusMessage != null) {
                    // valueOf throws IllegalArgumentException on a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            return;
                        }

                        default: {
                            return;
                        }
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
     * Mirrors the service's broadcasts into the controls, but only while the service holds the
     * activity's playlist. Broadcasts about another screen's playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The guard also returns when no service is bound.
            if (!isPlaylistActive()) {
                return;
            }

            int position;
            String text;

            // The state name must match an AudioService.PlaybackState constant. Every handled
            // state ends by redrawing the rows so each row's status follows.
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

                // valueOf throws on an unknown name and throws NullPointerException when the extra
                // is missing.
                switch (AudioService.PlaybackState.valueOf(text)) {
                    // Preparing shows the new title, switches to the pause button, stops the blink
                    // and zeroes progress before any position arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControlButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setElapsedText("0:00");
                        break;
                    }

                    // On stop, the title is blanked unless it already shows the no_track
                    // placeholder.
                    case Stopped: {
                        resetProgress();
                        updateControlButtons(false);
                        stopBlinking();

                        // The comparison keeps a no_track placeholder in place instead of
                        // replacing it with an empty title.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing: {
                        updateNowPlaying();
                        updateControlButtons(true);
                        stopBlinking();

                        break;
                    }

                    // Paused shows the play button and starts the blink. Playing or Preparing
                    // stops it again.
                    case Paused: {
                        updateControlButtons(false);
                        startBlinking();

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // The row redraw runs for every state, including those the switch does not name.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Positions are in the units TimeFormatter expects. The extra defaults to 0, which
            // shows "0:00".
            if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(position));
                }

                return;
            }

            // A null or empty text becomes the no_track placeholder. A stopped service blanks the
            // text unless the title already shows no_track.
            if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");

                // Without this check, a stopped service could repopulate the title that the
                // Stopped branch just cleared.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);

                return;
            }

            // Only ERROR passes this test, and its message replaces the title. TRACK_CHANGED
            // matches none of the branches.
            if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                text = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-track state in line with the files on
     * disk and with current playback, and returns whether anything changed. The activity field
     * must be assigned before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Radio93253 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activePlaylist = activity.playlist;
            boolean cacheChanged = false;

            // Without a bound cache service no entries are touched, and the result stays false.
            if ((activePlaylist != null) && (activity.audioCacheService != null)) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // With the audio service present, the current item's live state is recorded
                    // too. Otherwise only the cached flags are checked, on the branch below.
                    boolean isPlaylistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the current item is the empty item,
                    // so no row is treated as current.
                    AudioItem currentItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int tracksSize = activity.playlist.size();
                    cacheChanged = false;

                    // The loop checks isCancelled before each row so onStop's cancel ends the pass
                    // early.
                    for (int index = 0; (index < tracksSize) && !isCancelled(); index++) {
                        AudioItem playlistItem = activity.playlist.getItem(index);

                        if (playlistItem != null) {
                            String audioUri = playlistItem.uri;
                            boolean likeCurrentItem = playlistItem.isSameAs(currentItem);

                            // Check playlist items
                            if (activity.audioCacheService.hasItem(audioUri)) {
                                CacheItem item = activity.audioCacheService.getItem(audioUri);

                                // For example, a row flagged cached whose file is gone, or while
                                // caching is off, loses its flag. A DOWNLOADED row without the
                                // flag gains it if the file exists and is reset to NONE if not.
                                if (item.cached) {
                                    if (!(cachingEnabled && activity.cachedFileExists(audioUri))) {
                                        activity.audioCacheService.setItemFlag(audioUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(audioUri)) {
                                        activity.audioCacheService.setItemFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState cacheState = item.state;

                                // Queued rows are downloaded only when auto-download is on and the
                                // row is a downloadable non-stream item.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isPlaylistActive || !likeCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // Check for current item
                            if (isPlaylistActive && likeCurrentItem) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Rows of a stopped player are not marked, so their earlier
                                    // state stays as it was.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    cacheService = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                cacheService.setItemStatus(audioUri, state);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flag and the DOWNLOADED state are
                    // reconciled, using the same file checks as above.
                    int tracksSize = activity.playlist.size();
                    cacheChanged = false;

                    for (int index = 0; (index < tracksSize) && !isCancelled(); index++) {
                        AudioItem playlistItem = activity.playlist.getItem(index);

                        if (playlistItem != null) {
                            String audioUri = playlistItem.uri;

                            if (activity.audioCacheService.hasItem(audioUri)) {
                                CacheItem item = activity.audioCacheService.getItem(audioUri);

                                // A cached row whose file still exists and caching is on needs no
                                // change, and the loop moves on.
                                if (item.cached) {
                                    if (cachingEnabled && activity.cachedFileExists(audioUri)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(audioUri, false);
                                } else {
                                    // Only DOWNLOADED rows need their flag checked, and any other
                                    // state is skipped.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cachingEnabled && activity.cachedFileExists(audioUri)) {
                                        activity.audioCacheService.setItemFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after one of the two updates above, so the adapter
                                // is redrawn.
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean cacheChanges = (Boolean) object;

            // The activity's list view may already be gone, so the redraw also checks it for null.
            if (!isCancelled() && cacheChanges && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
