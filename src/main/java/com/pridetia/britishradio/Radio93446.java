/*
 * Runs a radio track-list screen that keeps a local playlist in step with a bound audio playback
 * service and a bound cache service. onCreate either builds the list straight from resource arrays
 * or asks a playlist manager service to load or expand a saved JSON list. That result comes back
 * as a local broadcast, which PlaylistManagerReceiver installs, hands to the audio service and
 * shows in the RecyclerView. Controls and list taps reach the audio service as started intents,
 * and the service's state, position and now-playing text return through AudioServiceReceiver to
 * drive the play/pause buttons, elapsed time and pause blink. onStart binds both services and
 * registers the receivers, and onStop unbinds, unregisters, stops the timers and saves the list.
 * The context menu adds a track info dialog fed by background tasks, sharing, cache downloads, and
 * setting a track as a system sound behind a write-settings-then-storage permission chain.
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
 * The activity is its own button click listener, list item listener and context menu listener,
 * which is why populateList passes `this` three times when it builds the AudioListAdapter.
 */
public class Radio93446 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Built once in the static block and shared by every instance; isParentReachable asks it
     * whether the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    private static boolean enabled;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found yet. It is
     * saved as "StatusText", restored in onCreate, and compared with the no_track string when a
     * stop or a now-playing broadcast decides whether to blank the title.
     */
    private String statusText;
    /**
     * -1 marks "not resolved yet"; onCreate then fills it from ThemeColors. The share actions also
     * turn it into a colour name for their fallback text when no track can be described.
     */
    int accentColor;
    /**
     * Whether the options menu keeps its refresh item. It is true only for an expandable playlist,
     * and it is saved and restored so a rotation keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Request to show the refresh progress once a menu item exists. startRefreshIcon sets it when
     * refreshItem is still null, and onCreateOptionsMenu replays it after inflating the menu.
     */
    private boolean showRefreshProgress;
    /**
     * Permission request kind (1 ringtone, 2 notification, 3 alarm) kept while a rationale dialog,
     * the system permission prompt or the write-settings screen is open; -1 means nothing is
     * pending. Each outcome path resets it to -1.
     */
    private int pendingPermissionRequest;
    /**
     * List position of the track waiting to be set as a sound, paired with
     * pendingPermissionRequest and reset to -1 together with it.
     */
    private int pendingPermissionTrack;
    private PlayerType playerType;
    private Playlist playlist;
    private CacheSession cacheSession;
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast;
    private int textColor;
    private int accentTintColor;
    /**
     * True between onServiceConnected and unbind or disconnect. playTrack and onStart use it to
     * decide whether a new bind is needed.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * Set before each bindService call to the audio service, so onStart does not start a second
     * bind while one is already in flight. It is cleared only when onStop unbinds.
     */
    private boolean bindRequested;
    /**
     * These flags start false in the constructor and gate the matching context menu entries as
     * well as their handlers in onContextItemSelected.
     */
    private boolean canSetRingtone;
    private boolean canSetNotificationSound;
    private boolean canSetAlarmSound;
    /**
     * Gates the per-track Share entry in the context menu; showShareAction separately decides
     * whether the toolbar share item stays in the options menu.
     */
    private boolean canShare;
    private boolean showShareAction;
    private int displayRotation;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Flipped on every blink tick; the current value decides the visibility set before the flip.
     */
    private boolean blinkVisible;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created in the constructor, so it is tied to the looper of the thread that builds the
     * activity. Runnables posted to it from task callbacks therefore run on that thread.
     */
    private final Handler uiHandler;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra on a fresh start, -1
     * otherwise. It is cleared once it has been tried, so a rebind or list refresh does not replay
     * it.
     */
    private int autoPlayTrack;
    /**
     * True only on a fresh launch that did not come from a notification. The first-track autoplay
     * in populateList or onServiceConnected consumes it.
     */
    private boolean shouldAutoPlay;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean playlistExpandable;
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is showing its content. It is saved across rotation,
     * and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's description, captured in onSaveInstanceState and
     * re-applied after layout in onPrepareDialog; a newly loaded result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is saved as
     * "GettingTrackInfo", so a rotation during the fetch makes onCreate treat the info dialog as
     * active.
     */
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * The trackInfo* strings are filled by showTrackInfo or the tag listener, rendered by
     * onPrepareDialog for dialog 2, and saved and restored with the instance state. An empty or
     * null value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the bad-content value reported by the last stream metadata fetch.
     * isDifferentFromLastBad compares a stream URI against it to skip repeat fetches. It is
     * volatile, so a write from any thread is seen by the next read on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Connection for the audio playback service. On connect it reconciles this screen's playlist
     * with the one the service already holds and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The service instance is taken from the binder's serviceRef; every later use in this
            // method checks it for null.
            Radio93446.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio93446.this.serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so an already
            // playing service is reflected at once.
            Radio93446.this.refreshPlaybackUi();
            // A pause reached while this screen was unbound sends no new state broadcast to it, so
            // the blink for a paused service on this list is started here.
            if (Radio93446.this.audioService != null && Radio93446.this.isPlaylistPlaying()
                    && Radio93446.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Radio93446.this.blinkTimer != null) {
                    Radio93446.this.blinkTimer.start();
                }
            }
            // Reconciliation: a non-empty service list equal to ours replaces our object, so its
            // current index and state carry over, and is pushed into the adapter. A non-empty
            // different list is left alone. An empty or missing service list gets our list.
            if (Radio93446.this.playlist != null && Radio93446.this.audioService != null) {
                final Playlist servicePlaylist = Radio93446.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio93446.this.playlist.isSameAs(servicePlaylist)) {
                        Radio93446.this.playlist = servicePlaylist;
                        // Same player type and autoplay-off pair that playTrack sets whenever this
                        // screen hands its list to the service.
                        Radio93446.this.audioService.playerType = 3;
                        Radio93446.this.audioService.setAutoPlay(false);
                        final AudioListAdapter adapter = (AudioListAdapter) Radio93446.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Radio93446.this.audioService.setPlaylist(Radio93446.this.playlist);
                    Radio93446.this.audioService.playerType = 3;
                    Radio93446.this.audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack from the launch intent wins over the generic
                // first-track autoplay; both flags are cleared so a rebind does not replay. As in
                // the list refresh, either starts only when the service is stopped, or paused on a
                // different list.
                final boolean isSamePlaylist = Radio93446.this.playlist.isSameAs(Radio93446.this.audioService.getPlaylist());
                // Example: a stopped service gives true; paused on this same list gives false, so
                // resuming is left to the user; paused on another list gives true.
                final boolean canAutoPlay = Radio93446.this.audioService.isStopped() || (Radio93446.this.audioService.isPaused() && !isSamePlaylist);
                if (Radio93446.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio93446.this.playTrack(Radio93446.this.autoPlayTrack);
                    }
                    Radio93446.this.autoPlayTrack = -1;
                    Radio93446.this.shouldAutoPlay = false;
                    // Returning here skips the first-track branch, so an explicit track never also
                    // triggers playback of track 0.
                    return;
                }
                if (Radio93446.this.shouldAutoPlay) {
                    if (canAutoPlay) {
                        Radio93446.this.playTrack(0);
                    }
                    Radio93446.this.shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, and the
            // isPlaylistPlaying checks keep using it.
            Radio93446.this.serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; CacheSyncTask and the download, cancel and delete menu
     * actions use the service it stores.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Radio93446.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio93446.this.cacheBound = true;
            // The shared cache file is selected before the screen-specific file name is passed to
            // mergeAndDelete; the two calls run in this order on every connect.
            Radio93446.this.cacheService.selectFile("audio_cache.dat");
            Radio93446.this.cacheService.mergeAndDelete("Radio93446_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Radio93446.this.cacheBound = false;
            // Dropping cacheSession with the binding keeps a session from outliving its service
            // connection.
            Radio93446.this.cacheSession = null;
        }
    };

    // Toggles the elapsed time view so it blinks while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so a tick before any time
            // text was set does nothing.
            if (Radio93446.this.currentTimeView != null) {
                TextView textView;
                int visibility;
                // Visibility follows the flag before it flips: flag false gives INVISIBLE and then
                // true, so the next tick gives VISIBLE, which produces the on/off blink.
                if (Radio93446.this.blinkVisible) {
                    textView = Radio93446.this.currentTimeView;
                    visibility = View.VISIBLE;
                }
                else {
                    textView = Radio93446.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                Radio93446.this.blinkVisible = !Radio93446.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. Each run reschedules itself only if
     * the service still reports playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio93446.this.audioService != null) {
                // With a seek bar, both the bar and the time text move and the next tick is posted
                // on the bar; without one, only the text changes and the tick is posted on the
                // time view.
                if (Radio93446.this.seekBar != null) {
                    final int position = Radio93446.this.audioService.getPosition();
                    // A position of -1 shows "0:00"; the seek bar is still set to -1 in that case.
                    if (position != -1) {
                        Radio93446.this.seekBar.setProgress(position);
                        Radio93446.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Radio93446.this.seekBar.setProgress(position);
                        Radio93446.this.setCurrentTimeText("0:00");
                    }
                    if (Radio93446.this.audioService.isPlaying()) {
                        Radio93446.this.seekBar.postDelayed(Radio93446.this.progressUpdater, 1000L);
                    }
                    return;
                }
                final int position = Radio93446.this.audioService.getPosition();
                if (position != -1) {
                    Radio93446.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    Radio93446.this.setCurrentTimeText("0:00");
                }
                if (Radio93446.this.audioService.isPlaying()) {
                    Radio93446.this.currentTimeView.postDelayed(Radio93446.this.progressUpdater, 1000L);
                }
            }
        }
    };

    static {
        // Static state shared by every instance: the parent checker and the enabled flag.
        Radio93446.parentChecker = new AndromoActivity.ParentChecker();
        Radio93446.enabled = true;
    }

    /**
     * Sentinel -1 values mean "not yet known" for the accent colour, rotation, autoplay track and
     * pending permission. Stream is the player type until onStart reads the saved one.
     */
    public Radio93446() {
        this.accentColor = -1;
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // textColor and accentTintColor start from the same packed ARGB value until
        // applyToolbarTheme overwrites them.
        this.textColor = -536870913;
        this.accentTintColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.canSetRingtone = false;
        this.canSetNotificationSound = false;
        this.canSetAlarmSound = false;
        this.canShare = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.uiHandler = new Handler();
    }

    /**
     * Builds the "listening to" share text for one item. Example: title "Jazz", no album, artist
     * "Ann", year "1999" gives "Jazz (Ann, 1999)". A live stream adds a space and its URI. An item
     * without a title falls back to its URI alone, and a null item yields the template filled with
     * an empty string.
     */
    private String describeTrack(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                int hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                } else {
                    hasAlbum = 0;
                }
                int hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = 1;
                } else {
                    hasArtist = 0;
                }
                int hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = 1;
                } else {
                    hasYear = 0;
                }
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty; the present parts are joined with ", " in album, artist, year order.
                if (hasAlbum != 0 || hasArtist != 0 || hasYear != 0) {
                    String details = title + " (";
                    if (hasAlbum != 0) {
                        String albumDetails = details + album;
                        if (hasArtist != 0) {
                            albumDetails = albumDetails + ", " + artist;
                        }
                        details = albumDetails;
                        if (hasYear != 0) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist != 0) {
                        details = details + artist;
                        if (hasYear != 0) {
                            details = details + ", " + year;
                        }
                    } else {
                        if (hasYear != 0) {
                            details += year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point, so a live stream always gets "title URI"
                // with one space between them.
                if (audioItem.type.isLiveStream()) {
                    String titlePart;
                    if (title.length() > 0) {
                        titlePart = title + " ";
                    } else {
                        titlePart = title;
                    }
                    description = titlePart + audioItem.uri;
                } else {
                    description = title;
                }
            } else {
                // With no title, a missing or empty URI leaves the description empty, which the
                // share handler replaces with its colour-name fallback.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { description });
    }

    /**
     * Second step of setting a track as a sound. It records the pending kind and track, asks for
     * external storage write access when needed (with a rationale dialog if the platform suggests
     * one), and otherwise calls setTrackAs at once. When a prompt is shown, the request code is
     * the pending kind, so onRequestPermissionsResult can finish the job.
     */
    private void requestStorageThenSet(final int pendingPermissionRequest, final int pendingPermissionTrack) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionTrack = pendingPermissionTrack;
        // A result of 0 is PackageManager.PERMISSION_GRANTED, so this branch runs only while the
        // permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                // Only the positive button goes on to the system prompt; the
                                // negative button, any other button and cancelling the dialog all
                                // drop the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        Radio93446.this.pendingPermissionRequest = -1;
                                        Radio93446.this.pendingPermissionTrack = -1;
                                        return;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the stored kind (1, 2 or 3), which
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Radio93446.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio93446.this.pendingPermissionRequest);
                                        return;
                                    }
                                    default: {
                                        Radio93446.this.pendingPermissionRequest = -1;
                                        Radio93446.this.pendingPermissionTrack = -1;
                                        return;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                Radio93446.this.pendingPermissionRequest = -1;
                                Radio93446.this.pendingPermissionTrack = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
            return;
        }
        // Request kinds map to sound types 1, 2 and 4. Kind 3 becomes type 4 because 4 is the
        // alarm value accepted by ringtoneTypeName and sent to the ringtone service.
        switch (pendingPermissionRequest) {
            case 1: {
                this.setTrackAs(pendingPermissionTrack, 1);
                break;
            }
            case 2: {
                this.setTrackAs(pendingPermissionTrack, 2);
                break;
            }
            case 3: {
                this.setTrackAs(pendingPermissionTrack, 4);
                break;
            }
            default: {
                break;
            }
        }
        // Cleared after acting, so a later permission result does not reuse a finished request.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing maxAgeMillis as its
     * age limit. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter makes the receiver expand the list from resources.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.pridetia.britishradio.Radio93446.PlaylistManager.action.LOAD", (Uri)null, this, Radio93446_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93446_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Ends a track info fetch: the task and pending item are cleared first, so the saved state no
     * longer reports a fetch. The rest is posted to the UI handler, which removes the progress
     * dialog, composes the texts and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio93446.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // Only a non-null result other than the ShoutcastInfo.empty() instance counts
                    // as metadata; that check is an identity comparison.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song "Song" give "Station", two
                            // line separators, then "Song".
                            Radio93446.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        }
                        else {
                            Radio93446.this.trackInfoTitle = audioItem.title;
                        }
                        // Five lines joined with the platform line separator: online or offline by
                        // status (non-zero means online), current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = Radio93446.this.getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Radio93446.this.getString(R.string.metadata_current_listeners, new Object[] { shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners }) + lineSeparator + Radio93446.this.getString(R.string.metadata_peak_listeners, new Object[] { shoutcastInfo.peakListeners }) + lineSeparator + Radio93446.this.getString(R.string.metadata_max_listeners, new Object[] { shoutcastInfo.maxListeners }) + lineSeparator + Radio93446.this.getString(R.string.metadata_bitrate, new Object[] { shoutcastInfo.bitrate });
                    }
                    else {
                        Radio93446.this.trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    Radio93446.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are blanked for streams, so onPrepareDialog hides
                    // those rows.
                    Radio93446.this.trackInfoArtist = "";
                    Radio93446.this.trackInfoAlbum = "";
                    Radio93446.this.trackInfoYear = "";
                    Radio93446.this.trackInfoDescription = audioItem.description;
                    Radio93446.this.trackInfoScrollY = 0;
                    Radio93446.this.showingTrackInfo = true;
                    Radio93446.this.showDialog(2);
                    Radio93446.this.isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, which can be the same
     * object, then saves its enum name under PLAYLIST_MODE. currentShuffleMode reads that key
     * first. commit writes synchronously, so the saved value is in place before the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and the local list and saves its name under REPEAT_MODE.
     * A list delivered later by the playlist manager is reset to RepeatMode.OFF by the receiver.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument; back
     * or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only when the caller says playing and the service holds this screen's list;
     * every other case shows play. Exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for no bound cache service or a null or empty path. Otherwise the service maps the
     * path to a local file path, which is checked on disk.
     */
    private boolean cachedFileExists(final String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * False for a null URL, so callers skip fetches for items without a URI.
     */
    private boolean isDifferentFromLastBad(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step on platforms that restrict writing system settings. After confirmation it opens
     * the system write-settings screen for this package with request code 50. onActivityResult
     * checks the permission again and continues with requestStorageThenSet using the stored
     * pending values.
     */
    private void requestWriteSettingsThenSet(final int pendingPermissionRequest, final int pendingPermissionTrack) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionTrack = pendingPermissionTrack;
        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio93446.this.pendingPermissionRequest = -1;
                                Radio93446.this.pendingPermissionTrack = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                Radio93446.this.startActivityForResult(intent, 50);
                                return;
                            }
                            default: {
                                Radio93446.this.pendingPermissionRequest = -1;
                                Radio93446.this.pendingPermissionTrack = -1;
                                return;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio93446.this.pendingPermissionRequest = -1;
                        Radio93446.this.pendingPermissionTrack = -1;
                    }
                }
        );
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list; with no list in the service, the
        // new list is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service still holds this screen's current list, no index recovery is
                // needed and only the playback state is copied. If it holds an unrelated list, the
                // method returns and the service is left alone.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Index recovery: the service list's own index is kept if it still points at
                    // the item being played. Otherwise the item is looked up in the new list, by
                    // item and then by URI. Example: the item moved from position 2 to 5, so
                    // indexOf returns 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that fails isValidIndex (including -1 when nothing matched) is not
                    // applied, and the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the state lets the adapter draw the new list as playing or paused
                // without waiting for a broadcast.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a rapid series of messages replaces the text instead of queuing many
     * toasts.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * An argument of -1 derives the text colour from the toolbar theme's primary colour; if the
     * theme attribute is missing, textColor keeps its previous value. The accent tint comes from
     * the same theme, with textColor as fallback. The controls are then tinted with textColor.
     */
    private void applyToolbarTheme(int tintFor) {
        if (tintFor == -1) {
            final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintFor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                this.textColor = tintFor;
            }
        }
        else {
            this.textColor = tintFor;
        }
        this.accentTintColor = this.textColor;
        // The parameter is reused here to hold the toolbar theme resource id; from this point it
        // no longer holds a colour.
        tintFor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (tintFor != 0) {
            this.accentTintColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, tintFor), this.textColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        final TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        final ImageView stopIcon = (ImageView)this.findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final step for setting a sound. External storage must be mounted, the position must be
     * valid, the item must not be a live stream, and a ringtone also needs telephony. Each failure
     * shows a toast and stops. Otherwise SetRingtoneService gets the item, folder and type, and
     * its outcome is broadcast to SetRingtoneReceiver.
     */
    private void setTrackAs(final int position, final int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // ringtoneTypeName throws for types other than 1, 2 or 4, so only those
                        // types should reach this method.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.ringtoneTypeName(soundType) }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.ringtoneTypeName(soundType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Starts a track. The index is set on the list, and the item is checked through the adapter;
     * with no adapter or item, or no service, nothing is sent even though the index already moved.
     * startService carries the play command, and bindService is added only when no binding exists
     * yet.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (audioListAdapter != null) {
            audioItem = audioListAdapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi fetch the new now-playing
            // text, because it sets the title only while this reference is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState can keep it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(final int type) {
        switch (type) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Gives "radio_event" from the lower-cased literal.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from resources. A PlaylistExpander skeleton (repeat off, the current
     * shuffle mode, this class as owner) is stored as the manager's current playlist before the
     * service starts with the resource array ids, and the manager saves the result to JSON. The
     * refresh icon spins until a PLAYLIST_EXPANDED or ERROR broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.pridetia.britishradio.Radio93446.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Radio93446_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio93446/radio_playlist_461289_504518_93446";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.currentShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio93446_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93446_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93446_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93446_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93446_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93446_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshIcon();
    }

    /**
     * Shows the list: the adapter is created on first use, and afterwards only its playlist is
     * swapped. The scroll position saved as "listIndex" is restored. Autoplay runs only when both
     * the list and the service exist; otherwise the flags stay set for onServiceConnected.
     */
    private void populateList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio93446));
        }
        else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Same rule as in onServiceConnected: an explicit track first, then track 0, each only
            // when the service is stopped or paused on another list.
            if (this.autoPlayTrack >= 0) {
                final boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The explicit track is consumed whether or not it started; the shared flag is
                // cleared below.
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.shouldAutoPlay) {
                    return;
                }
                final boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.shouldAutoPlay = false;
        }
    }

    /**
     * A named preference file shared under that name, unlike getPreferences, which is private to
     * this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // The saved mode comes first; with none saved the fallbacks below run.
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        final String savedMode = (audioPreferences != null) ? audioPreferences.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        // Fallback order: the local list's mode, then the service's mode, then SEQUENTIAL. The
        // first two are returned as they are, even if null.
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), plus the list's state name
     * and current index when a list exists. Nothing is saved without a layout manager.
     * populateList reads "listIndex" back to restore the scroll.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list equal to ours, whatever its state, so paused and
     * stopped count too. Most UI updates and every audio broadcast check it.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 there is no write-settings gate, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing telephony service is treated as having telephony; only PHONE_TYPE_NONE reports no
     * phone radio.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise showRefreshProgress is set,
     * so onCreateOptionsMenu replays this call.
     */
    private void startRefreshIcon() {
        boolean showRefreshProgress = false;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
        else {
            showRefreshProgress = true;
        }
        this.showRefreshProgress = showRefreshProgress;
    }

    private void stopRefreshIcon() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.showRefreshProgress = false;
    }

    /**
     * Brings the controls in line with the service, but only while the service holds this list.
     * The title is set only when no title view is cached. The time shows the position, or "0:00"
     * for -1 or no track, and the one-second updater is started while playing.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlaylistPlaying()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String text;
                if (position != -1) {
                    text = TimeFormatter.format(position);
                }
                else {
                    text = "0:00";
                }
                this.setCurrentTimeText(text);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // A pending update is removed first, so only one chain of updates runs.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The list is passed through the manager's static current playlist before the SAVE intent
     * starts, so the service finds it when it writes the JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.pridetia.britishradio.Radio93446.PlaylistManager.action.SAVE", (Uri) null, this, Radio93446_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93446_playlist.json");
        Radio93446_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions (such as a holder that has no position) are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids carry the list position, and onContextItemSelected
     * reads both back. Group 6 is info, 1 ringtone (only with telephony), 2 notification, 3 alarm
     * and 4 share. An invalid position produces no entries.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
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
        return this.getString(R.string.Radio93446_activity_title);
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

    /**
     * Passes the "material" key to the shared parent checker.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio93446.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. If
        // writing is now allowed and a request is pending, the storage step follows; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    this.requestStorageThenSet(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar and indicator clicks. Play, pause and stop go to the service as started intents,
     * and play also hands the service this list with its current index. Previous and next go to
     * the service when it holds this list; otherwise the local list's cursor moves and the list is
     * redrawn, and without a list a toast is shown.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                else {
                    currentIndex = 0;
                }
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPrevAction(), (Uri) null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle is a two-state toggle: SEQUENTIAL turns on SHUFFLE, and any other mode
            // returns to SEQUENTIAL.
            if (this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The switch starts from the playlist's current mode, so each tap moves to the next.
            final Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, each step with its own
            // toast.
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Handles context menu picks by group id, with the item id as list position. Info stores the
     * item and opens progress dialog 3, whose onPrepareDialog starts the fetch. Sound kinds go
     * through the write-settings step first where required, then the storage step. Share builds a
     * text intent. Groups 11 to 19 handle downloads, playback and cache. Handled groups return
     * true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Only the item is stored here; onPrepareDialog for id 3 picks it up and starts the
        // background fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.trackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (this.canSetRingtone) {
                    // With write access to settings, the flow goes straight to the storage step;
                    // otherwise the settings screen comes first and onActivityResult resumes.
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSet(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsThenSet(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.canSetNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSet(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsThenSet(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.canSetAlarmSound) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSet(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsThenSet(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                if (this.canShare) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String description = this.describeTrack(item);
                            String shareText = description;
                            // An empty description (no title and no URI) falls back to the
                            // colour-name text.
                            if (description.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[] { ThemeColors.getColorName(this, this.accentColor) });
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Download then play. A pending play intent carries the track index,
                        // player type, playlist id, manager prefix, title, and a pending load
                        // intent for the saved list. It goes with the download request, either to
                        // the bound cache service or in a started DOWNLOAD intent.
                        final int nextCode = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", (Uri)null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93446_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio93446_PlaylistManager.createLoadIntent(this, "Radio93446_playlist.json");
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent autoPlayIntent = PendingIntent.getService(this, nextCode, playIntent, 0);
                        // Without a PendingIntent no download is requested; a toast reports it and
                        // the pick still counts as handled.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(item.uri, false, true, autoPlayIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            this.startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // The bound service is used directly when present; otherwise a started
                        // DOWNLOAD intent with autoplay off does the same work.
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(item.uri);
                            return true;
                        }
                        final Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                        intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                return true;
            }
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause and stop apply only when the service holds this list and the picked row is
                // its current track; other rows do nothing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    // Resetting progress: for the current track of a list the service holds,
                    // playback stops first. The stored progress is set to 0 when a cache service
                    // is bound, and the list is redrawn when something changed.
                    boolean invalidateItem = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
                        }
                        invalidateItem = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
                        invalidateItem = true;
                    }
                    if (invalidateItem) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Deletes through the bound service when present, otherwise through a
                        // started DELETE intent.
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Builds the screen: inflates the radio controls into the stub, wires the buttons and
     * recycler, and restores dialog and refresh state. It then decides autoplay and obtains the
     * playlist: a saved or expanded list through the manager, a list built directly from resource
     * arrays, or, while the manager is still busy, just the refresh state.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio93446_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            // When inflation yields no view, the stub is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ThemeColors.getAccentColor(this);
        }
        boolean shouldAutoPlay = false;
        boolean trackInfo;
        // trackInfo becomes true if the info dialog was showing or a fetch was pending (a saved
        // trackInfoItem), and that forces a fresh playlist load below.
        if (savedInstanceState != null) {
            trackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfo = false;
        }
        final Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Read only on a fresh start, so a rotation does not replay the requested track.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        if (savedInstanceState == null && !fromNotification) {
            shouldAutoPlay = true;
        }
        this.shouldAutoPlay = shouldAutoPlay;
        // While the manager is idle, an expandable list is loaded from the saved file, and a plain
        // list is built at once from the resource arrays.
        if (!Radio93446_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio93446_track_types, R.array.Radio93446_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // showingTrackInfo implies trackInfo, so the result is 0 after a restore with the
                // dialog open or a fetch pending, and 86,400,000 ms (24 × 60 × 60 × 1000, one day)
                // otherwise.
                final long defaultMaxAge = this.showingTrackInfo ? 0L : 86400000L;
                long maxAge;
                if (trackInfo) {
                    maxAge = 0L;
                }
                else {
                    maxAge = defaultMaxAge;
                }
                this.loadPlaylist(maxAge);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio93446/radio_playlist_461289_504518_93446";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Radio93446_track_files, R.array.Radio93446_track_titles, R.array.Radio93446_track_descriptions, R.array.Radio93446_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.currentShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.populateList();
            }
        }
        else {
            // While the manager is busy, only a fresh start recomputes expandability; a restore
            // keeps the saved flags. An expansion in progress shows the spinner again.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio93446_track_types, R.array.Radio93446_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio93446_PlaylistManager.isExpanding(this)) {
                this.startRefreshIcon();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to derive the colours from the theme; onToolbarSwatchReady can
        // later override them.
        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info; its inflated view is kept in trackInfoView so onPrepareDialog can
     * fill it, and closing it clears showingTrackInfo. Dialog 3 is the indeterminate fetch
     * progress, and cancelling it aborts the running task.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio93446.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio93446.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling with no task running leaves the dialog to the framework; with
                        // a task, the task is cancelled and the dialog removed so it is rebuilt
                        // fresh next time.
                        if (Radio93446.this.infoTask != null) {
                            Radio93446.this.infoTask.cancel(true);
                            Radio93446.this.infoTask = null;
                            Radio93446.this.trackInfoItem = null;
                            Radio93446.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share item is forced into the toolbar with its icon or removed. The refresh item is kept
     * only for expandable lists, and any pending spinner request is replayed now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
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
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.showRefreshProgress) {
                this.startRefreshIcon();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The running info task is cancelled, so its listener does not post dialogs after destruction.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // The shuffle items report false, so the superclass also sees them after the mode is set.
        // The repeat items count as handled only when a list exists.
        final int itemId = menuItem.getItemId();
        boolean handled;
        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so populateList can restore it
                // when the new list arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String currentTitle = "";
                // Share text comes from the service's now-playing text when it has a track (a live
                // stream adds its URI), otherwise from describeTrack for the list's current item.
                // If both are empty, the colour-name fallback is used.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    // A now-playing text equal to no_track is treated as no title.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        currentTitle = this.getString(R.string.listening_to, new Object[] { title });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.type.isLiveStream()) {
                        String titlePart;
                        if (currentTitle.length() > 0) {
                            titlePart = currentTitle + " ";
                        }
                        else {
                            titlePart = currentTitle;
                        }
                        currentTitle = titlePart + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    currentTitle = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = currentTitle;
                if (currentTitle.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { ThemeColors.getColorName(this, this.accentColor) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 3 starts a fetch, and its result later opens dialog 2. Streams get server metadata
     * unless the URI matches lastBadHtml, in which case basic info is shown at once. Assets are
     * read from a file descriptor, and other items from their URI. Dialog 2 fills its rows from
     * the trackInfo* strings.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem trackInfoItem = this.trackInfoItem;
                if (trackInfoItem == null) {
                    // With nothing to fetch, the progress dialog is removed in a posted runnable,
                    // which runs after this prepare call has returned.
                    if (this.uiHandler != null) {
                        this.uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio93446.this.removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                if (trackInfoItem.type.isLiveStream()) {
                    if (this.isDifferentFromLastBad(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        final StreamMetadataTask.Listener shoutcastListener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(final ShoutcastInfo info, final String badHtml) {
                                // A reported bad-content value is stored so the next request for
                                // that stream skips the fetch.
                                if (badHtml != null) {
                                    Radio93446.this.lastBadHtml = badHtml;
                                }
                                Radio93446.this.showTrackInfo(trackInfoItem, info);
                            }
                        };
                        final StreamMetadataTask shoutcastTask = new StreamMetadataTask(shoutcastListener);
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackInfoItem.uri});
                        return;
                    }
                    this.showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                    return;
                }
                this.trackInfoItem = trackInfoItem;
                final TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final AudioItem tags) {
                        // No tags read: the item's own fields are shown.
                        final String title = (tags != null) ? tags.title : null;
                        final String album = (tags != null) ? tags.album : null;
                        final String artist = (tags != null) ? tags.artist : null;
                        final String year = (tags != null) ? tags.year : null;
                        Radio93446.this.infoTask = null;
                        Radio93446.this.trackInfoItem = null;
                        if (Radio93446.this.uiHandler != null) {
                            Radio93446.this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio93446.this.removeDialog(3);
                                    // Tag values replace the item's fields; an empty or missing
                                    // tag title falls back to the item title, while album, artist
                                    // and year are taken as they come and may be null.
                                    Radio93446.this.trackInfoTitle = title != null && title.length() > 0 ? title : trackInfoItem.title;
                                    Radio93446.this.trackInfoAlbum = album;
                                    Radio93446.this.trackInfoArtist = artist;
                                    Radio93446.this.trackInfoYear = year;
                                    Radio93446.this.trackInfoShoutcast = "";
                                    Radio93446.this.trackInfoDescription = trackInfoItem.description;
                                    Radio93446.this.trackInfoScrollY = 0;
                                    Radio93446.this.showingTrackInfo = true;
                                    Radio93446.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (trackInfoItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    this.infoTask = assetTask;
                    try {
                        final String url = trackInfoItem.uri;
                        final String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.trackInfoItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio93446.this.showTrackInfo(trackInfoItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                final StreamInfoTask streamTask = new StreamInfoTask(metadataListener);
                this.infoTask = streamTask;
                streamTask.execute(new String[]{trackInfoItem.uri});
                return;
            }
            return;
        }
        // Dialog 2 is filled only while it is meant to show and its view exists. Each section's
        // heading, divider and text are shown together for a non-empty value and hidden together
        // otherwise.
        if (!this.showingTrackInfo || this.trackInfoView == null) {
            return;
        }
        final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            String text;
            if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                text = this.trackInfoTitle;
            }
            else {
                // An empty title still shows a row, with the placeholder text.
                text = this.getString(R.string.track_has_no_title);
            }
            titleText.setText(text);
        }
        final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(this.trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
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
        final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(this.trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        }
        else {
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
        final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(this.trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        }
        else {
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
        final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(this.trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        }
        else {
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
        final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is posted so it runs after layout, when the restored offset can
                    // take effect.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Radio93446.this.trackInfoScrollY);
                        }
                    });
                }
                return;
            }
        }
        else {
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

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A first result of 0 (granted) finishes the pending request, with kind 3 mapped to sound type
     * 4. The pending values are cleared for every request code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAs(this.pendingPermissionTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAs(this.pendingPermissionTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAs(this.pendingPermissionTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Coming back to an expandable list re-reads the manager's status: an expanded list is
     * expanded again, and a saved one is reloaded with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio93446_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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

    /**
     * Saves the info dialog state, refresh flags and status text. The dialog's scroll offset is
     * read live from its view, so the restore puts the description back where it was.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the audio service (at most once per bind cycle) and the cache
     * service, and registers the three receivers with LocalBroadcastManager, so only broadcasts
     * from inside this app arrive. It ends by refreshing the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.pridetia.britishradio.Radio93446.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pridetia.britishradio.Radio93446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pridetia.britishradio.Radio93446.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pridetia.britishradio.Radio93446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pridetia.britishradio.Radio93446.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Mirrors onStart. An expandable list is saved unless a save is already running, background
     * cache work is cancelled, both services are unbound, and the receivers are unregistered. The
     * timers and blink are stopped with the time view left visible, and cached views are dropped
     * so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio93446_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // The audio unbind happens only when bound, and clearing bindRequested lets the next
        // onStart bind again.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The updates restart through refreshPlaybackUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        // With the title view cleared, the next refreshPlaybackUi sets the now-playing text again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshIcon();
    }

    /**
     * A toolbar colour of -1 leaves the control bar background unchanged; the foreground colour is
     * always passed on to re-tint the controls.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int foregroundColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results. A loaded or expanded list replaces this screen's list,
     * with repeat reset to OFF and the current shuffle mode. It is synced to the service and
     * shown, and after a load it is also saved and the controls refreshed. An unloaded list
     * triggers expansion, and errors while expanding stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSamePlaylist = false;
                if (Radio93446.this.audioService != null) {
                    // Checked before the list is replaced: true when the service has no list or
                    // holds the old one, so the new list is handed over again below.
                    isSamePlaylist = (Radio93446.this.audioService.getPlaylist() == null || Radio93446.this.audioService.getPlaylist().isSameAs(Radio93446.this.playlist));
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio93446.this.currentShuffleMode();
                final Playlist currentPlaylist = Radio93446_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio93446.this.playlist = currentPlaylist;
                    Radio93446.this.playlist.repeatMode = repeatMode;
                    Radio93446.this.playlist.shuffleMode = shuffleMode;
                    Radio93446.this.syncServicePlaylist(Radio93446.this.playlist);
                    Radio93446.this.populateList();
                    Radio93446.this.savePlaylist();
                    if (isSamePlaylist) {
                        Radio93446.this.audioService.setPlaylist(Radio93446.this.playlist);
                        Radio93446.this.audioService.playerType = 3;
                    }
                    Radio93446.this.refreshPlaybackUi();
                    // As in onServiceConnected, a service already paused on this list starts the
                    // blink itself.
                    if (Radio93446.this.audioService != null && Radio93446.this.isPlaylistPlaying() && Radio93446.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Radio93446.this.blinkTimer != null) {
                            Radio93446.this.blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.pridetia.britishradio.Radio93446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio93446.this.expandPlaylist();
                return;
            }
            if ("com.pridetia.britishradio.Radio93446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = false;
                if (Radio93446.this.audioService != null) {
                    isSamePlaylist = (Radio93446.this.audioService.getPlaylist() == null || Radio93446.this.audioService.getPlaylist().isSameAs(Radio93446.this.playlist));
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio93446.this.currentShuffleMode();
                final Playlist currentPlaylist = Radio93446_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio93446.this.playlist = currentPlaylist;
                    Radio93446.this.playlist.repeatMode = repeatMode;
                    Radio93446.this.playlist.shuffleMode = shuffleMode;
                    Radio93446.this.syncServicePlaylist(Radio93446.this.playlist);
                    Radio93446.this.populateList();
                    if (isSamePlaylist) {
                        Radio93446.this.audioService.setPlaylist(Radio93446.this.playlist);
                        Radio93446.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no list.
                Radio93446.this.stopRefreshIcon();
                return;
            }
            if ("com.pridetia.britishradio.Radio93446.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.pridetia.britishradio.Radio93446.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant.
                final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        Radio93446.this.stopRefreshIcon();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Background pass that lines cache records up with files on disk and with playback. Cached
     * flags are dropped when caching is off or the file is gone, finished downloads are marked
     * cached or reset, queued items download when auto-download is on, and stale playing marks
     * become STOPPED. The result says whether anything changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio93446 activity;

        @Override
        protected final Boolean doInBackground(final Void... params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                final boolean keepCache = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean isSamePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isSamePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        // When the service holds a different list, an empty item stands in as
                        // current so no row matches it.
                        currentItem = AudioItem.empty();
                    }
                    // The loop checks isCancelled on each item, so the cancel in onStop ends it
                    // early.
                    for (int size = this.activity.playlist.size(), i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A cached item stays marked only if caching is on and its
                                    // file exists; otherwise the flag is cleared.
                                    if (!(keepCache && this.activity.cachedFileExists(url))) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && this.activity.cachedFileExists(url)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left as it is when the
                            // service is neither.
                            if (isSamePlaylist && isCurrentItem) {
                                CacheItem.CacheState liveState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        liveState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        liveState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    liveState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setItemStatus(url, liveState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run; no playback marks are touched
                    // and nothing is downloaded.
                    for (int size = this.activity.playlist.size(), j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem audioItem = this.activity.playlist.getItem(j);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            if (this.activity.cacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (keepCache && this.activity.cachedFileExists(url)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCache && this.activity.cachedFileExists(url)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean changed) {
            // The list is redrawn only for an uncancelled pass that changed something and while
            // the recycler still exists.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts to the controls, but only while the service holds this
     * screen's list; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio93446.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                // Preparing, Playing and Stopped end the blink with the time visible, Paused
                // starts it, and the list is redrawn after every state change.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (Radio93446.this.audioService != null) {
                            Radio93446.this.setTrackTitle(Radio93446.this.audioService.getNowPlayingText());
                        }
                        Radio93446.this.updatePlayPauseButtons(true);
                        if (Radio93446.this.blinkTimer != null && Radio93446.this.currentTimeView != null) {
                            Radio93446.this.blinkTimer.stop();
                            Radio93446.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio93446.this.seekBar != null) {
                            Radio93446.this.seekBar.setProgress(0);
                        }
                        Radio93446.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up here if needed, because a stop resets it to 0.
                        if (Radio93446.this.seekBar == null) {
                            Radio93446.this.seekBar = (SeekBar)Radio93446.this.findViewById(R.id.seekbar);
                        }
                        if (Radio93446.this.seekBar != null) {
                            Radio93446.this.seekBar.setProgress(0);
                        }
                        Radio93446.this.setCurrentTimeText("0:00");
                        Radio93446.this.updatePlayPauseButtons(false);
                        if (Radio93446.this.blinkTimer != null && Radio93446.this.currentTimeView != null) {
                            Radio93446.this.blinkTimer.stop();
                            Radio93446.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it already shows the no_track text.
                        if (Radio93446.this.statusText != null && !Radio93446.this.statusText.equals(Radio93446.this.getString(R.string.no_track))) {
                            Radio93446.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio93446.this.refreshPlaybackUi();
                        Radio93446.this.updatePlayPauseButtons(true);
                        if (Radio93446.this.blinkTimer != null && Radio93446.this.currentTimeView != null) {
                            Radio93446.this.blinkTimer.stop();
                            Radio93446.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        Radio93446.this.updatePlayPauseButtons(false);
                        if (Radio93446.this.blinkTimer != null) {
                            Radio93446.this.blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Radio93446.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar and the time text both follow the broadcast position; without a bar,
            // only the text changes.
            if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio93446.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    Radio93446.this.seekBar.setProgress(seekPosition);
                    Radio93446.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                Radio93446.this.setCurrentTimeText(TimeFormatter.format(intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0)));
                return;
            }
            if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Radio93446.this.audioService != null && Radio93446.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio93446.this.statusText != null && !Radio93446.this.statusText.equals(Radio93446.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = Radio93446.this.getString(R.string.no_track);
                }
                Radio93446.this.setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED causes no change here; only ERROR replaces the title, and only when
            // the broadcast carries a message.
            if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action) && "com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio93446.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
