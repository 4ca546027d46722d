/*
 * Runs one radio screen of the app: it shows a playlist in a RecyclerView, drives playback through
 * a bound audio service, and offers per-track actions such as track info, share, set as ringtone,
 * notification or alarm sound, and cache download or delete. onCreate either builds the playlist
 * directly from resource arrays or asks the playlist manager service to load or expand it. The
 * manager's broadcasts then hand the playlist back, and it is attached to the audio service and
 * shown through the adapter. onStart binds the audio and cache services and registers three local
 * receivers, and onStop undoes each of these, so the two methods must stay paired. Playback
 * changes arrive as broadcasts that update the title, elapsed time, seek bar, play/pause buttons
 * and a blink while paused. Track info goes through two activity-managed dialogs: dialog 3 shows
 * progress while a background task fetches details, then dialog 2 shows them.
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

/**
 * Radio Audio activity.
 */
public class Radio93357 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about this activity with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour from onToolbarSwatchReady; it is applied to the music controls layout only
     * when the swatch gives a value other than -1.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", restored in onCreate, and compared with the no_track string by the
     * receivers before the title is blanked.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop unbinds it can
     * still hold the old service while serviceBound is false; callers null-check it rather than
     * relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Stays null until cacheConnection connects; the context-menu cache actions fall back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; CacheSyncTask checks isCancelled between playlist items.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and reused on every later show, because
     * onPrepareDialog and onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the info dialog; it is captured in onSaveInstanceState
     * and reapplied by a posted scrollTo in onPrepareDialog, and it is reset to 0 whenever fresh
     * info is shown.
     */
    int trackInfoScrollY;
    /**
     * The text fields below hold what dialog 2 shows. setTrackInfo fills them, onPrepareDialog
     * reads them, and they survive rotation through the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. A non-null value means dialog 3 still has work
     * pending; it is parcelled in onSaveInstanceState, and on restore it makes onCreate treat the
     * track info as being restored.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; it is cancelled when dialog 3 is cancelled or in onDestroy, and
     * cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile because the stream metadata listener writes it and the UI thread reads it. When an
     * item's URI equals this string, onPrepareDialog skips the metadata fetch and shows the item
     * with an empty status.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist must be loaded or expanded through the playlist manager rather than
     * built directly from resources; it is saved and restored with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; refreshList or
     * onServiceConnected clears it after the first auto-play attempt, so auto-play happens at most
     * once per launch.
     */
    private boolean autoPlayOnLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar's refresh item, or null when the menu has not been created yet or refresh is not
     * offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means a refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * checks it and calls startRefreshing again.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it,
     * and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. onServiceConnected can swap it for the service's instance when
     * both describe the same list, so that index and state are shared.
     */
    private Playlist playlist;
    private CacheSession cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts at -1 and is filled once in onCreate from ThemeColors.getAccentColor; the share
     * actions pass it to ThemeColors.getColorName to build fallback text.
     */
    int appId = -1;
    /**
     * Together with the next field, this holds a pending set-as request while permission dialogs
     * or the system settings screen are open; -1 means nothing is pending. Every exit path resets
     * both fields to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a rapid series of mode messages replaces the visible text
     * instead of stacking toasts.
     */
    private Toast toast = null;
    /**
     * Both colours start at this constant and are overwritten by applyThemeColors in onCreate and
     * again when the toolbar swatch arrives.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceBindingPending stops
     * onStart and playTrack from issuing a second bindService while a bind is still in flight, and
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingPending = false;
    /**
     * Flags that decide which entries onCreateContextMenu adds and which groups
     * onContextItemSelected honours; ringtone, notification and alarm start off, and share starts
     * on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When set, the share item is forced into the toolbar; otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean shareMenuShown = true;
    /**
     * Phase of the blink while paused: true means the next tick shows the time view, false means
     * it hides it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted here touch dialogs on the
     * UI thread even when a background task's listener calls showTrackInfo.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Captured in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * The track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * launch. It wins over autoPlayOnLoad and is reset to -1 after the first attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it refreshes the UI, resumes the blink if this
     * playlist is paused, reconciles the playlists, and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service and get() unwraps it; the result may be
            // null, which is why the later steps check audioService again.
            Radio93357.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio93357.this.serviceBound = true;
            Radio93357.this.updatePlaybackUi();
            if (Radio93357.this.audioService != null && Radio93357.this.isPlayingThisPlaylist()
                    && Radio93357.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio93357.this.startTitleBlink();
            }
            // Reconciling the playlists: if the service already has a non-empty list describing
            // the same playlist, the activity adopts the service's instance. If the service has
            // none or an empty one, it receives the activity's. A different non-empty list in the
            // service is left alone.
            if (Radio93357.this.playlist != null && Radio93357.this.audioService != null) {
                Playlist servicePlaylist = Radio93357.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio93357.this.playlist.isSameAs(servicePlaylist)) {
                        Radio93357.this.playlist = servicePlaylist;
                        Radio93357.this.audioService.playerType = 3;
                        Radio93357.this.audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted instance so rows reflect the
                        // service's current index and state.
                        AudioListAdapter adapter = (AudioListAdapter) Radio93357.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio93357.this.audioService.setPlaylist(Radio93357.this.playlist);
                    Radio93357.this.audioService.playerType = 3;
                    Radio93357.this.audioService.setAutoPlay(false);
                }
                // A track index passed in the launching intent takes precedence over auto-play of
                // the first track; both flags are cleared so the request fires only once per
                // launch. As in refreshList, auto-play only takes over an idle service.
                boolean idle = Radio93357.this.audioService.isStopped() || Radio93357.this.audioService.isPaused()
                        && !Radio93357.this.playlist.isSameAs(Radio93357.this.audioService.getPlaylist());
                if (Radio93357.this.autoPlayTrack >= 0) {
                    if (idle) {
                        Radio93357.this.playTrack(Radio93357.this.autoPlayTrack);
                    }
                    Radio93357.this.autoPlayTrack = -1;
                    Radio93357.this.autoPlayOnLoad = false;
                    return;
                }
                if (Radio93357.this.autoPlayOnLoad) {
                    if (idle) {
                        Radio93357.this.playTrack(0);
                    }
                    Radio93357.this.autoPlayOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio93357.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it selects "audio_cache.dat" and then calls
     * mergeAndDelete with this activity's "Radio93357_cache.dat"; a disconnect clears cacheBound
     * and the pending cacheRequest.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio93357.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio93357.this.cacheBound = true;
            Radio93357.this.audioCacheService.selectFile("audio_cache.dat");
            Radio93357.this.audioCacheService.mergeAndDelete("Radio93357_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio93357.this.cacheBound = false;
            Radio93357.this.cacheRequest = null;
        }
    };
    // Toggles the elapsed time view while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The null check is needed because currentTimeView is only found lazily by
            // setTimeText. Each tick flips titleBlinkOn, so successive ticks alternate between
            // visible and invisible; stopTitleBlink forces the view visible again.
            if (Radio93357.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Radio93357.this.titleBlinkOn) {
                    view = Radio93357.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = Radio93357.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Radio93357.this.titleBlinkOn = !Radio93357.this.titleBlinkOn;
            }
        }
    });
    /**
     * Shows the service position once a second and reposts itself only while the service reports
     * playing, so the loop ends on its own after pause or stop. It posts on the seek bar when
     * there is one, otherwise on the time view; -1 from getPosition is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio93357.this.audioService != null) {
                if (Radio93357.this.seekBar != null) {
                    int position = Radio93357.this.audioService.getPosition();
                    if (position != -1) {
                        Radio93357.this.seekBar.setProgress(position);
                        Radio93357.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio93357.this.seekBar.setProgress(position);
                        Radio93357.this.setTimeText("0:00");
                    }
                    if (Radio93357.this.audioService.isPlaying()) {
                        Radio93357.this.seekBar.postDelayed(Radio93357.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = Radio93357.this.audioService.getPosition();
                if (position != -1) {
                    Radio93357.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio93357.this.setTimeText("0:00");
                }
                if (Radio93357.this.audioService.isPlaying()) {
                    Radio93357.this.currentTimeView.postDelayed(Radio93357.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for an item, wrapped in the listening_to string. With a title it adds
     * whichever of artist, album and year are non-empty in parentheses; for example title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)", and album "B" with year "2001"
     * alone gives "Song (B, 2001)". Remote items then get a space and their URI. With no title the
     * URI alone is used, and a null item gives an empty argument.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The ternary avoids a leading space: a title gets " " before the URI, while an
                // empty title would be used as is.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Entry point for set-as requests once WRITE_SETTINGS is known to be available. It stores the
     * request first so the permission callbacks can resume it. Without WRITE_EXTERNAL_STORAGE
     * (checkSelfPermission returns 0 only when granted) it either explains via a dialog or
     * requests at once. The requestCode doubles as the permission request code, so
     * onRequestPermissionsResult can map codes 1, 2 and 3 back to a sound type.
     */
    private void setAsWithPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons; only OK goes on to the system
                        // permission request, using the stored code, while Cancel or any other
                        // button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio93357.this.permissionRequestCode = -1;
                                Radio93357.this.permissionTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio93357.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio93357.this.permissionRequestCode);
                                return;
                            default:
                                Radio93357.this.permissionRequestCode = -1;
                                Radio93357.this.permissionTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio93357.this.permissionRequestCode = -1;
                        Radio93357.this.permissionTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Request codes map to sound types as 1→1 (ringtone), 2→2 (notification) and 3→4 (alarm),
        // matching getSoundTypeName; any other code does nothing, and the pending request is
        // cleared either way.
        int soundType;
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                soundType = 2;
                setAsSound(trackIndex, soundType);
                break;
            case 3:
                soundType = 4;
                setAsSound(trackIndex, soundType);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load "Radio93357_playlist.json", passing maxAge as the
     * maximum age in milliseconds. onCreate and onRestart pass 86400000, which is one day, and
     * onCreate passes 0 when track info is being shown or restored. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93357.PlaylistManager.action.LOAD", null, this,
                Radio93357_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93357_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called by the info task listeners once details are ready. It clears the task state at once,
     * then posts the UI work: it drops the progress dialog 3, fills the info fields, resets the
     * scroll and shows dialog 2, so the dialog calls always run on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        infoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio93357.this.removeDialog(3);
                    Radio93357.this.setTrackInfo(item, result);
                    Radio93357.this.trackInfoScrollY = 0;
                    Radio93357.this.showingTrackInfo = true;
                    Radio93357.this.showDialog(2);
                    Radio93357.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be
     * separate objects, and persists it under "PLAYLIST_MODE" in the audio preferences, the first
     * place getPlaylistMode looks. A toast appears only for a non-empty message, so the menu paths
     * pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Applies the mode through the service and to the local playlist, persists it under
     * "REPEAT_MODE", and toasts only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Fills the track info fields from the item and, when present, the stream status.
     * ShoutcastInfo.empty() is compared by identity, so only that shared instance counts as "no
     * result". Artist, album and year are the item's own (a file's tags).
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo result) {
        String statusInfo;
        if (result != null && result != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // For example, item title "Station" with song title "Now" becomes "Station", two line
            // separators, then "Now". An empty song title leaves just the item title.
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            // The status block has five lines: online or offline (status other than 0 counts as
            // online), current and unique listeners, peak, maximum and bitrate, separated by the
            // platform line separator.
            statusInfo = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            statusInfo = "";
        }
        trackInfoShoutcast = statusInfo;
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. Back
     * or an outside tap goes to the separate cancel listener, so every caller must reset its
     * pending state in both.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playback is running and the service is on this playlist;
     * exactly one of play and pause is visible. Both views are looked up lazily because the
     * controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise the
     * service maps the URI to a file path and the file's existence decides the result.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * False for a null URL and for the string stored in lastBadHtml; any other URL is worth
     * fetching metadata for.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package. The screen is started with request code 50, and onActivityResult uses that
     * code to resume through setAsWithPermission when the permission has been granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio93357.this.permissionRequestCode = -1;
                        Radio93357.this.permissionTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        Radio93357.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Radio93357.this.permissionRequestCode = -1;
                        Radio93357.this.permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio93357.this.permissionRequestCode = -1;
                Radio93357.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its position. If
     * the service has no playlist, it simply receives the new one. If the service's list neither
     * matches the activity's current list nor describes the same list as the new one, the method
     * returns and the service keeps its own.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only while it still points at the item
                    // the service is playing. Otherwise the playing item is looked up in the new
                    // list by identity and then by URI; for example, an item that moved from index
                    // 4 to 6 is found at 6. An index that is not valid is not applied.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                // The new list inherits the service's playback state, so rows show playing or
                // paused correctly right after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored; the Toast is created once and its text replaced on each
     * call.
     */
    private void showToast(String message) {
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

    /**
     * A color of -1 means: use the primary colour of the toolbar theme attribute, and if the theme
     * has none, keep the previous text colour. The accent colour is derived from the same theme,
     * with the text colour as its fallback argument. The text colour then tints the play, pause
     * and stop icons and the title and time text.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeRes));
                this.toolbarTextColor = color;
            }
        } else {
            this.toolbarTextColor = color;
        }
        toolbarAccentColor = this.toolbarTextColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeRes), this.toolbarTextColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Requires external storage in the "mounted" state and a valid track. Live streams are
     * refused, and so is the ringtone type 1 on devices without telephony. The actual work is
     * handed to SetRingtoneService with the item, the playlist folder and the sound type; each
     * refusal shows a long toast instead.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear it, unlike the title view and
     * the seek bar.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor first, then proceeds only if the adapter has an item at that index
     * and a service instance exists. It pushes the playlist and starts the service's play action
     * with the index. Clearing trackTitleView makes the next updatePlaybackUi re-read the
     * now-playing text. When unbound it also binds with the same intent, and onServiceConnected
     * then refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindingPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored across recreation.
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
     * Only types 1 (ringtone), 2 (notification) and 4 (alarm) have names; any other value,
     * including 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Always yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers a playlist built from the builder as the manager's current playlist before
     * starting the EXPAND action with the four resource array ids and the JSON file name, then
     * shows the refresh spinner. Completion arrives as PLAYLIST_EXPANDED, which hides the spinner,
     * or as an ERROR broadcast with the ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93357.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93357_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio93357/radio_playlist_461289_504518_93357";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio93357_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93357_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93357_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93357_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93357_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93357_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * The adapter is created on first use, and afterwards only its playlist is swapped. The list
     * scrolls to the position that savePlaylistState stored under "listIndex".
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio93357));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Pending auto-play runs only with both a playlist and a service. It takes over the
        // service only when that is stopped, or paused on a different playlist, so music already
        // playing is never interrupted. When either is missing, the flags stay set and
        // onServiceConnected tries again.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnLoad) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnLoad = false;
        }
    }

    /**
     * A preferences file opened by name, not the per-activity getPreferences file that holds the
     * list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode, else the playlist's, then the service's, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // valueOf throws IllegalArgumentException when the stored text is not a ShuffleMode
            // name.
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
     * Saves the first fully visible row, using 0 when no row is fully visible (-1 from the layout
     * manager), plus the playlist's state and current index, into this activity's private
     * preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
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

    /**
     * True only when both objects exist and the service's playlist describes the same list as the
     * activity's; the receivers and the prev/next buttons use it to decide whether events or
     * commands concern this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Setting the view visible after stopping means a blink that ended mid-cycle does not leave
     * the time hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only a reported phone type of
     * NONE rules ringtones out.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present it expands the item's action view and clears the pending flag;
     * without it the flag is set, so onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshing() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * The seek bar is re-found lazily because onStop clears it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Does nothing unless the service is on this playlist. The title is taken from the service
     * only when trackTitleView is null, which happens after onStop or playTrack. The progress loop
     * is removed before reposting so that repeated calls never run two loops at once.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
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
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is passed through the manager's static current-playlist slot, which the SAVE
     * action then writes to "Radio93357_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93357.PlaylistManager.action.SAVE", null, this,
                Radio93357_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93357_playlist.json");
        Radio93357_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id carries the track position, which onContextItemSelected reads back. Ringtone
     * also requires telephony, and an index outside the playlist adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93357_activity_title);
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

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing is
     * now allowed and a request is pending, it continues with the storage-permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setAsWithPermission(permissionRequestCode, permissionTrackIndex);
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
     * Play restarts the service on this playlist at the playlist's current index, or 0 without a
     * playlist. Pause and stop only forward service actions. Prev and next command the service
     * when it is playing this list; otherwise they just move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the saved mode
                    // first (see getPlaylistMode).
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // Each tap moves on from the playlist's current repeat mode.
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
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
        }
    }

    /**
     * An item id of -1 goes to the base class. Group 6 opens the info flow through dialog 3,
     * groups 1 to 3 go through write-settings and then storage permission before setAsSound, and
     * group 4 shares. Groups 11 to 19 are cache and playback commands for the track at the item
     * id, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean removed = false;
                // The label lets cases leave this outer switch with "break groups"; control then
                // reaches the final "return true", so a recognised group consumes the event even
                // when it did nothing.
                groups: switch (groupId) {
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setAsWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationSoundAllowed) {
                            if (canWriteSettings()) {
                                setAsWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmSoundAllowed) {
                            if (canWriteSettings()) {
                                setAsWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            int messageId;
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String description = describeItem(selected);
                                    // The fallback text is used only if describeItem returned an
                                    // empty string.
                                    String shareText = description.length() == 0
                                            ? getString(R.string.listening_to, ThemeColors.getColorName(this, appId))
                                            : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        Intent cacheIntent;
                        Intent controlIntent;
                        switch (groupId) {
                            // Downloads the track and arranges playback afterwards. A play intent
                            // carrying the index, playlist id, manager prefix, title and a
                            // PendingIntent that reloads the playlist file is wrapped in a
                            // PendingIntent. It goes to the bound cache service, or else to a
                            // DOWNLOAD intent with AUTOPLAY set. Live streams and items that
                            // cannot be downloaded are skipped.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        // Each PendingIntent gets its own code from
                                        // RequestCodes.next(); flags 0 means no update or cancel
                                        // behaviour is requested.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio93357_PlaylistManager.getPrefsKeyPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio93357_PlaylistManager.createLoadIntent(this,
                                                "Radio93357_playlist.json");
                                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoPlayIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(selected.uri, false, true, autoPlayIntent);
                                                // This break, like the one below, leaves the inner
                                                // switch only, so the analytics calls and "return
                                                // true" follow.
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
                                                    selected.uri);
                                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
                                                    autoPlayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when the system returns no PendingIntent,
                                        // so playback cannot be scheduled.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Plain download with no autoplay: it uses the bound service when
                            // there is one, or else a DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(selected.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selected.uri);
                                        cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling needs the bound cache service; without it the event is
                            // still consumed.
                            case 13:
                                if (this.playlist != null && audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // Both of these groups simply play the track at the item id.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            // Pause, stop and the reset case below act on playback only when the
                            // service is on this playlist and the item id is its current track.
                            case 16:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    controlIntent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(controlIntent);
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    controlIntent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(controlIntent);
                                    return true;
                                }
                                break groups;
                            // Resets the saved progress to 0 for the item's URL. When the item is
                            // the one playing, playback is first stopped directly through the
                            // service. The rows are redrawn afterwards so the reset shows.
                            case 18:
                                if (audioService != null && this.playlist != null) {
                                    if (this.playlist.isSameAs(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.stopPlayback();
                                        if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
                                        }
                                        removed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
                                        removed = true;
                                    }
                                    if (removed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Deletes the cached file through the bound service, or else through a
                            // DELETE intent.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(selected.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selected.uri);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here. The controls stub must be inflated before the buttons are looked up, and
     * the RecyclerView and its layout manager must exist before refreshList can run. Saved state
     * then restores the info dialog fields, the title and the refresh flags, and after that the
     * playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93357_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        if (appId == -1) {
            appId = ThemeColors.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The "LastBad7Html" key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as restoring track info, which later makes
            // loadPlaylist use a max age of 0.
            if (trackInfoItem != null) {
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The auto-play extras apply only to a fresh launch; a recreated activity must not
            // replay the intent's request.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayOnLoad = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, an expandable playlist is requested from the
        // manager, while any other playlist is built synchronously from the four resource arrays
        // and shown immediately. When the manager is busy, only the flags are set, plus the
        // spinner if it is expanding, and the broadcast will deliver the playlist.
        if (!Radio93357_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93357_track_types,
                    R.array.Radio93357_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio93357/radio_playlist_461289_504518_93357";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio93357_track_files,
                        R.array.Radio93357_track_titles,
                        R.array.Radio93357_track_descriptions,
                        R.array.Radio93357_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh launch both flags take the same value; after recreation the restored
                // values are kept.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio93357_track_types,
                        R.array.Radio93357_track_files);
            }
            if (Radio93357_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 selects the theme colours until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Activity-managed dialogs: each is built once here, and onPrepareDialog refreshes it before
     * every show. Cancelling dialog 3 also cancels the fetch and removes the dialog, so the next
     * request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio93357.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio93357.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio93357.this.infoTask != null) {
                            Radio93357.this.infoTask.cancel(true);
                            Radio93357.this.infoTask = null;
                            Radio93357.this.trackInfoItem = null;
                            Radio93357.this.removeDialog(3);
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
     * Refresh stays in the menu only when refreshNeeded is set, and a spinner requested earlier is
     * started now that the item exists. The share item is forced to show as an action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshing();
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running info task is cancelled so its listener cannot show dialogs for a destroyed
     * activity; the service reference is dropped here, not in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items marked handled return true without reaching the base class. The shuffle items change
     * the mode but report unhandled, so the base class still sees them. The repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text, skipped when it is the
                // no_track string, with the URI appended for remote tracks. Without a current
                // service track it uses describeItem on the playlist's current item, and with
                // nothing at all it uses the listening_to string filled with the colour name.
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ThemeColors.getColorName(this, appId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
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
        // The list position is saved whenever the activity leaves the foreground, so refreshList
        // can scroll back to it.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Dialog 2: each section (artist, album, year, status, description) is shown with its heading
     * and divider only when its text is non-empty. Dialog 3: this is where the fetch for
     * trackInfoItem starts. Every branch either starts a task whose listener calls showTrackInfo
     * or removes dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The early return after posting means the scroll position is restored
                        // only when there is a description to scroll.
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio93357.this.trackInfoScrollY);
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
        } else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata unless the URI is the one recorded in
                // lastBadHtml; in that case the item is shown at once with the empty status.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastInfo result, String badHtml) {
                                if (badHtml != null) {
                                    lastBadHtml = badHtml;
                                }
                                Radio93357.this.showTrackInfo(item, result);
                            }
                        };
                        StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(AudioItem details) {
                        // The file's tags are shown, with the item's own description, and its
                        // title when the tags hold none.
                        if (details != null) {
                            details.title = details.title != null && details.title.length() > 0 ? details.title : item.title;
                            details.description = item.description;
                        }
                        Radio93357.this.showTrackInfo(details != null ? details : item, ShoutcastInfo.empty());
                    }
                };
                // Asset items read tags from an asset file descriptor, and other items fetch from
                // their URI.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                        // or empty folder leaves the URI as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.trackInfoItem = null;
                        // If the asset cannot be opened, dialog 3 is removed. The removal is
                        // posted so that it runs after the current showDialog call has finished.
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio93357.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                infoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With no item there is nothing to fetch, so dialog 3 is removed in the same posted
            // way.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio93357.this.removeDialog(3);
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
     * Codes 1, 2 and 3 are the storage requests from setAsWithPermission. A first result of 0,
     * meaning granted, continues with the stored track index and the matching sound type (1, 2 or
     * 4). The pending request is cleared afterwards in every case, including codes handed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int trackIndex;
        int soundType;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.permissionTrackIndex;
                    soundType = 1;
                    setAsSound(trackIndex, soundType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.permissionTrackIndex;
                    soundType = 2;
                    setAsSound(trackIndex, soundType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.permissionTrackIndex;
                    soundType = 4;
                    setAsSound(trackIndex, soundType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * For expandable playlists, a playlist the manager has expanded is expanded again, and a saved
     * one is reloaded if it is no older than one day; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93357_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read from the live view only
     * while dialog 2 is showing; otherwise the last captured value is kept in the field but not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The audio service is bound with the START action only when it is neither bound nor already
     * binding. The cache service is bound on every start, matching the unconditional unbind in
     * onStop. Each receiver is registered only when its field is null. The final updatePlaybackUi
     * covers a service that is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindingPending) {
            serviceBindingPending = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93357.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93357.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: it saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds both services and unregisters the three receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio93357_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindingPending = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        // The cached title view and seek bar are dropped so that the next updatePlaybackUi
        // re-finds them and reloads the title from the service; the spinner is collapsed until the
        // menu asks again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * A background of -1 leaves the controls' colour alone; the text colour always goes to
     * applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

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
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's current playlist
     * with repeat forced OFF and the saved shuffle mode, attach it to the service and refresh the
     * list; only LOADED saves it again and resumes the blink. NOT_LOADED starts an expansion, and
     * an ERROR with ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.pridetia.britishradio.Radio93357.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean attachToService = false;
            if (loaded) {
                // This is decided before this.playlist is replaced, because the service's list is
                // compared with the old playlist. A service with no playlist always receives the
                // new one.
                if (Radio93357.this.audioService != null
                        && (Radio93357.this.audioService.getPlaylist() == null
                        || Radio93357.this.audioService.getPlaylist().isSameAs(Radio93357.this.playlist))) {
                    attachToService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio93357.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio93357_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio93357.this.playlist = loadedPlaylist;
                    Radio93357.this.playlist.repeatMode = repeatMode;
                    Radio93357.this.playlist.shuffleMode = shuffleMode;
                    Radio93357.this.attachPlaylist(Radio93357.this.playlist);
                    Radio93357.this.refreshList();
                    Radio93357.this.savePlaylist();
                    if (attachToService) {
                        Radio93357.this.audioService.setPlaylist(Radio93357.this.playlist);
                        Radio93357.this.audioService.playerType = 3;
                    }
                    Radio93357.this.updatePlaybackUi();
                    if (Radio93357.this.audioService != null && Radio93357.this.isPlayingThisPlaylist()
                            && Radio93357.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio93357.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.pridetia.britishradio.Radio93357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio93357.this.expandPlaylist();
                return;
            }
            if ("com.pridetia.britishradio.Radio93357.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio93357.this.audioService != null
                        && (Radio93357.this.audioService.getPlaylist() == null
                        || Radio93357.this.audioService.getPlaylist().isSameAs(Radio93357.this.playlist))) {
                    attachToService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio93357.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio93357_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio93357.this.playlist = expandedPlaylist;
                    Radio93357.this.playlist.repeatMode = repeatMode;
                    Radio93357.this.playlist.shuffleMode = shuffleMode;
                    Radio93357.this.attachPlaylist(Radio93357.this.playlist);
                    Radio93357.this.refreshList();
                    if (attachToService) {
                        Radio93357.this.audioService.setPlaylist(Radio93357.this.playlist);
                        Radio93357.this.audioService.playerType = 3;
                    }
                }
                Radio93357.this.stopRefreshing();
                return;
            }
            if (!"com.pridetia.britishradio.Radio93357.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.britishradio.Radio93357.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio93357.this.stopRefreshing();
                            return;
                        default:
                            return;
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
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED updates
     * the title, buttons, progress and blink per state and then redraws the rows. POSITION_CHANGED
     * moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows the
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio93357.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Radio93357.this.audioService != null) {
                            Radio93357.this.setTrackTitle(Radio93357.this.audioService.getNowPlayingText());
                        }
                        Radio93357.this.updatePlayPauseButtons(true);
                        Radio93357.this.stopTitleBlink();
                        if (Radio93357.this.seekBar != null) {
                            Radio93357.this.seekBar.setProgress(0);
                        }
                        Radio93357.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio93357.this.resetProgress();
                        Radio93357.this.updatePlayPauseButtons(false);
                        Radio93357.this.stopTitleBlink();
                        // On stop the title is blanked, unless it already shows the no_track text.
                        if (Radio93357.this.statusText != null
                                && !Radio93357.this.statusText.equals(Radio93357.this.getString(R.string.no_track))) {
                            Radio93357.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the one-second progress loop, which stopped
                        // itself while playback was not running.
                        Radio93357.this.updatePlaybackUi();
                        Radio93357.this.updatePlayPauseButtons(true);
                        Radio93357.this.stopTitleBlink();
                        break;
                    case Paused:
                        Radio93357.this.updatePlayPauseButtons(false);
                        Radio93357.this.startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio93357.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio93357.this.seekBar != null) {
                    // A missing position extra reads as 0, which shows "0:00".
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    Radio93357.this.seekBar.setProgress(position);
                    Radio93357.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                Radio93357.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Text arriving while the service is
                // stopped and the title is something other than no_track is replaced by an empty
                // title, matching the Stopped case.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Radio93357.this.audioService != null
                            && Radio93357.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Radio93357.this.statusText != null
                            && !Radio93357.this.statusText.equals(Radio93357.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Radio93357.this.getString(R.string.no_track);
                }
                Radio93357.this.setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio93357.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files on disk and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio93357 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and reads the activity's playlist and services directly;
            // the loops check isCancelled before each item so that onStop's cancel ends them
            // early.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this list is not the one playing, a placeholder item from
                    // AudioItem.empty() is used as the current item.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged item is unflagged when caching is off or its file is
                                // gone. A DOWNLOADED item without the flag is flagged if its file
                                // exists, and otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(uri))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, QUEUED items that can be downloaded and
                                // are not live streams are downloaded. PLAYING or STREAMING marks
                                // on any item other than the one playing here become STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // mark unchanged and skips to the next item.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the cached flag and the DOWNLOADED state are
                    // checked against the files on disk; play marks are left untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result reports whether any item was changed, so onPostExecute redraws only when
            // needed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Nothing is redrawn after a cancel, and nothing when no item changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
