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

public class Radio93437
extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Accent color used for the share fallback text; -1 means not resolved yet, and onCreate then
     * fills it from ThemeColors.getAccentColor.
     */
    int themeColor = -1;
    /**
     * Toolbar swatch bar color, stored by onToolbarSwatchReady when it is not -1 and painted
     * behind the music controls.
     */
    private int themeBarColor;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) of a sound action waiting on a
     * permission; -1 when nothing is waiting. Read by onActivityResult to resume after the
     * write-settings screen.
     */
    private int pendingRequestCode = -1;
    /**
     * List position paired with pendingRequestCode; onRequestPermissionsResult passes it to
     * setAsRingtone once storage access is granted.
     */
    private int pendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast created lazily by showToast and reused, so each new message is set on the same
     * Toast object rather than a fresh one.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the title and time texts; applyThemeColors
     * overwrites it from the toolbar theme or the swatch accent.
     */
    private int accentColor = -536870913;
    /**
     * Theme accent derived in applyThemeColors from the toolbar theme, falling back to
     * accentColor.
     */
    private int secondaryColor = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
     * onStop only unbinds when this is set.
     */
    private boolean serviceBound = false;
    /**
     * Stops onStart from issuing a second bind while one is still pending; onStop clears it
     * together with serviceBound, and playTrack sets it when it rebinds.
     */
    private boolean serviceBindRequested = false;
    /**
     * The ringtone, notification and alarm entries are offered by onCreateContextMenu only when
     * their flag is true, and onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Gates the Share context-menu entry and its handler.
     */
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the Share action; when true it is pinned to the
     * toolbar.
     */
    private boolean showShareAction = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved as "StatusText" and compared with the no_track string.
     */
    private String currentTrackTitle;
    private AudioCacheService cacheService;
    /**
     * Set and cleared by cacheConnection; onStop clears it after unbinding.
     */
    private boolean cacheBound;
    /**
     * Phase of the paused-time blink: the blinker applies it, then flips it, so successive ticks
     * alternate visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity;
     * used to move dialog work out of the dialog callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, taken only on a fresh launch;
     * -1 means none. It is consumed once, by refreshPlaylistView or onServiceConnected, whichever
     * sees both the playlist and the service first.
     */
    private int autoPlayTrack = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, captured in onSaveInstanceState from the live
     * dialog and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields are written together by showTrackInfo, saved and restored across
     * recreation under matching bundle keys, and read by onPrepareDialog for dialog 2.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; saved as
     * "GettingTrackInfo" so the fetch restarts after recreation, and cleared by showTrackInfo,
     * cancel or failure.
     */
    AudioItem pendingTrackInfoItem;
    private static boolean enabled = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether a "material"
     * parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentCheck = new AndromoActivity.ParentChecker();
    /**
     * Running details or metadata task for dialog 3; cancelled when that dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URI whose metadata fetch reported bad HTML; isNewHtml treats that URI as not worth
     * fetching again. Volatile so a write from a task thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager's load/expand path rather than being built in
     * place; controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not started from a notification; asks for track 0 to start once
     * the playlist and the service are both available.
     */
    private boolean autoPlayPending;
    private int lastRotation = -1;
    /**
     * Set when a configuration-change instance is being retained, reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item while the menu holds one; null otherwise, which makes
     * startRefreshAnimation defer to showProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Refresh animation requested before the menu existed; onCreateOptionsMenu starts it once the
     * item is found.
     */
    private boolean showProgressWhenReady;
    /**
     * Whether the options menu keeps the Refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and
     * onPrepareDialog refuses to fill the view without it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. onServiceConnected may swap in the service's own instance
     * when both are the same playlist, so the two can be one object.
     */
    private Playlist playlist;
    private CacheSession cacheHelper;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * View references are looked up lazily with findViewById and cleared in onStop, so they are
     * found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Binding to AudioService. On connect it refreshes the now-playing UI, resumes the paused
     * blink, reconciles which playlist object both sides use and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder exposes the service through serviceRef; the later steps check
            // audioService for null before using it.
            Radio93437.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Radio93437.this.serviceBound = true;
            // Runs before the playlist reconciliation, so it reflects what the service already
            // holds.
            Radio93437.this.updateNowPlayingUi();
            if (Radio93437.this.audioService != null && Radio93437.this.isPlayingThisPlaylist()
                    && Radio93437.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio93437.this.startTimeBlink();
            }
            // Both the playlist and the service are needed; if the playlist arrives later,
            // refreshPlaylistView performs the same auto-play step instead.
            if (Radio93437.this.playlist != null && Radio93437.this.audioService != null) {
                Playlist servicePlaylist = Radio93437.this.audioService.getPlaylist();
                // When the service already holds a non-empty playlist, the local one is replaced
                // by the service's instance only if they are the same playlist, so the list shows
                // the service's current index and state. A different non-empty service playlist is
                // left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio93437.this.playlist.isSameAs(servicePlaylist)) {
                        Radio93437.this.playlist = servicePlaylist;
                        Radio93437.this.audioService.playerType = 3;
                        Radio93437.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)Radio93437.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this screen's playlist.
                    Radio93437.this.audioService.setPlaylist(Radio93437.this.playlist);
                    Radio93437.this.audioService.playerType = 3;
                    Radio93437.this.audioService.setAutoPlay(false);
                }
                // A requested track wins over the generic auto-play. Both flags are cleared so
                // playback starts at most once per launch, and, as in the adapter refresh, only
                // when the service is stopped or paused on another playlist.
                boolean isSamePlaylist = Radio93437.this.playlist.isSameAs(Radio93437.this.audioService.getPlaylist());
                // Example: service paused on this same playlist gives false, so the user's paused
                // position is kept; paused on another playlist, or stopped, gives true.
                boolean canAutoPlay = Radio93437.this.audioService.isStopped() || Radio93437.this.audioService.isPaused() && !isSamePlaylist;
                if (Radio93437.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio93437.this.playTrack(Radio93437.this.autoPlayTrack);
                    }
                    Radio93437.this.autoPlayTrack = -1;
                    Radio93437.this.autoPlayPending = false;
                    return;
                }
                if (Radio93437.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Radio93437.this.playTrack(0);
                    }
                    Radio93437.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference, which is why
            // playTrack can reach its rebind branch.
            Radio93437.this.serviceBound = false;
        }
    };
    /**
     * Binding to AudioCacheService, used for downloads, cached-file paths and item progress.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            Radio93437.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Radio93437.this.cacheBound = true;
            // The file is selected first so that the following mergeAndDelete call with the
            // activity-specific name acts against it.
            Radio93437.this.cacheService.selectFile("audio_cache.dat");
            Radio93437.this.cacheService.mergeAndDelete("Radio93437_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio93437.this.cacheBound = false;
            // cacheHelper is dropped with the connection.
            Radio93437.this.cacheHelper = null;
        }
    };
    /**
     * Tick handler for the paused-time blink; ignored until the time view has been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (Radio93437.this.currentTimeText == null) return;
            // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE, so the text keeps its space in
            // the layout while hidden.
            Radio93437.this.currentTimeText.setVisibility(Radio93437.this.blinkVisible ? 0 : 4);
            Radio93437.this.blinkVisible = !Radio93437.this.blinkVisible;
        }
    });
    /**
     * Self-reposting ticker: each run reads the service position, updates the seek bar when
     * present and the time text, and schedules itself one second later only while the service is
     * still playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Radio93437.this.audioService == null) {
                return;
            }
            if (Radio93437.this.seekBar != null) {
                int position = Radio93437.this.audioService.getPosition();
                // A position of -1 means no position is known; the time text then shows "0:00".
                if (position != -1) {
                    Radio93437.this.seekBar.setProgress(position);
                    Radio93437.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio93437.this.seekBar.setProgress(position);
                    Radio93437.this.setCurrentTimeText("0:00");
                }
                if (!Radio93437.this.audioService.isPlaying()) return;
                Radio93437.this.seekBar.postDelayed(Radio93437.this.progressUpdater, 1000L);
                return;
            }
            // Without a seek bar the same update runs on the time text alone, and the next tick is
            // posted on that view.
            int position = Radio93437.this.audioService.getPosition();
            if (position != -1) {
                Radio93437.this.setCurrentTimeText(TimeFormatter.format(position));
            } else {
                Radio93437.this.setCurrentTimeText("0:00");
            }
            if (!Radio93437.this.audioService.isPlaying()) return;
            Radio93437.this.currentTimeText.postDelayed(Radio93437.this.progressUpdater, 1000L);
        }
    };

    /**
     * Builds the share sentence for one item by passing a composed string to the listening_to
     * resource. Examples: title "Song", artist "A", album "B", year "1999" gives "Song (A, B,
     * 1999)"; no artist gives "Song (B, 1999)"; only a year gives "Song (1999)". A remote item
     * then gets a space and its URI appended. An empty title falls back to the URI alone, and a
     * null item passes an empty string.
     */
    private String buildListeningText(AudioItem item) {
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
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = new StringBuilder().append(details).append(", ").append(year).toString();
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = new StringBuilder().append(details).append(year).toString();
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = new StringBuilder().append(details).append(", ").append(year).toString();
                        }
                    }
                    title = details + ")";
                }
                // Example: remote item titled "Song" with uri U gives "Song U"; with an empty
                // composed title only U remains.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * requestCode is the request code (1 ringtone, 2 notification, 3 alarm) and position is the list position.
     * Both are kept in the pending fields so the permission callbacks can finish the action. The
     * fields return to -1 once the request is done or refused.
     */
    private void requestStoragePermissionThenSet(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        // A result other than 0 means the storage permission is not granted yet.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android asks for an explanation first, the request is only made after the user
            // presses OK in the dialog; Cancel, any other button or dismissing the dialog drop the
            // pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio93437.this.pendingRequestCode = -1;
                                Radio93437.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode is reused as the permission request code, so
                                // onRequestPermissionsResult can route 1, 2 and 3 to the matching
                                // sound type.
                                ActivityCompat.requestPermissions(Radio93437.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio93437.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Radio93437.this.pendingRequestCode = -1;
                                Radio93437.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio93437.this.pendingRequestCode = -1;
                        Radio93437.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No explanation needed, so the system prompt is shown directly; the outcome arrives
            // in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: the action runs now. Request codes 1, 2 and 3 map to ringtone
        // types 1, 2 and 4, which getRingtoneTypeName and setAsRingtone also expect.
        switch (requestCode) {
            case 1: {
                this.setAsRingtone(position, 1);
                break;
            }
            case 2: {
                this.setAsRingtone(position, 2);
                break;
            }
            case 3: {
                this.setAsRingtone(position, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum
     * acceptable age in milliseconds; onCreate and onRestart pass 86400000 (one day), and onCreate
     * passes 0 when a track-info dialog must be restored. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93437.PlaylistManager.action.LOAD", null, this, Radio93437_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93437_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Final step of the track-info flow. It clears the running task and pending item at once, then
     * on the handler removes progress dialog 3, fills the trackInfo fields and shows dialog 2,
     * whose content onPrepareDialog builds from those fields.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo, final AudioItem tags) {
        this.infoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler == null) return;
        this.handler.post(new Runnable(){

            @Override
            public final void run() {
                Radio93437.this.removeDialog(3);
                String shoutcastText;
                // The shared empty ShoutcastInfo is treated like null: no stream section and the
                // plain item title.
                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                    String separator = System.getProperty("line.separator");
                    // Example: item title "Station" with current song "Tune" gives "Station", two
                    // line separators, then "Tune"; an empty song title leaves just "Station".
                    Radio93437.this.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + separator + separator + shoutcastInfo.getSongTitle() : audioItem.title;
                    shoutcastText = new StringBuilder()
                            .append(Radio93437.this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                            .append(Radio93437.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(separator)
                            .append(Radio93437.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(separator)
                            .append(Radio93437.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(separator)
                            .append(Radio93437.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate)).toString();
                } else {
                    Radio93437.this.trackInfoTitle = audioItem.title;
                    shoutcastText = "";
                }
                Radio93437.this.trackInfoShoutcast = shoutcastText;
                // Tags come only from the file/stream details tasks; live-stream results pass
                // null, which leaves artist, album and year empty and their sections hidden.
                Radio93437.this.trackInfoArtist = tags != null ? tags.artist : "";
                Radio93437.this.trackInfoAlbum = tags != null ? tags.album : "";
                Radio93437.this.trackInfoYear = tags != null ? tags.year : "";
                Radio93437.this.trackInfoDescription = audioItem.description;
                // A newly shown dialog starts scrolled to the top; only a restored dialog keeps a
                // saved offset.
                Radio93437.this.trackInfoScrollY = 0;
                Radio93437.this.showingTrackInfo = true;
                Radio93437.this.showDialog(2);
                Radio93437.this.isNewHtml(audioItem.uri);
            }
        });
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist object (these
     * may be the same object), then persists it under "PLAYLIST_MODE", which getPlaylistMode reads
     * before any playlist value. A toast is shown only for a non-empty message; the menu handlers
     * pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message == null) return;
        if (message.length() <= 0) return;
        this.showToast(message);
    }

    /**
     * Repeat mode goes to the service through setRepeatMode and to the local playlist field, then
     * is persisted under "REPEAT_MODE". The playlist receiver resets repeatMode to OFF on every
     * load or expansion.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message == null) return;
        if (message.length() <= 0) return;
        this.showToast(message);
    }

    /**
     * OK and Cancel share one click listener, which is why the callers switch on which to tell
     * BUTTON_POSITIVE from BUTTON_NEGATIVE.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * When both buttons are found, one of play or pause is visible and the other gone. A request
     * to show the playing state is downgraded to not playing unless the service holds this
     * playlist.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        playing = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton == null) return;
        if (playing) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
        }
        this.pauseButton.setVisibility(View.GONE);
    }

    /**
     * Returns true for a non-null URI that differs from lastBadHtml; onPrepareDialog uses it to
     * decide whether a stream's metadata is fetched or the dialog opens with empty stream info.
     */
    private boolean isNewHtml(String uri) {
        if (uri == null) return false;
        if (uri.equals(this.lastBadHtml)) return false;
        return true;
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks the file
     * at the path the cache service reports for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Records the pending action and explains why system-settings access is needed. OK opens the
     * system write-settings screen for this package with request code 50, which onActivityResult
     * recognises; any other choice or cancel drops the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio93437.this.pendingRequestCode = -1;
                        Radio93437.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        Radio93437.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio93437.this.pendingRequestCode = -1;
                        Radio93437.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio93437.this.pendingRequestCode = -1;
                Radio93437.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's playing position.
     * Nothing happens without a service or a new playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService == null) return;
        if (newPlaylist == null) return;
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service playlist differs from this screen's current one but is the same as
            // the incoming one, the current index is carried over. Example: service index 4 still
            // points at the service's current item, so the new playlist is set to 4; if it does
            // not, the current item is looked up in the new playlist by identity and then by URI,
            // say found at 6, and 6 is used.
            if (!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) return;
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index of -1 or one out of range leaves the new playlist's own index
                // unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Whenever the service already held a playlist, its playback state is copied so the
            // list shows the right state.
            newPlaylist.playbackState = this.audioService.getPlaybackState();
        }
        // The new playlist is handed to the service even when the service playlist was unrelated.
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.playerType = 3;
    }

    /**
     * Null or empty messages show nothing; otherwise the shared Toast gets the new text and is
     * shown.
     */
    private void showToast(String message) {
        if (message == null) return;
        if (message.length() <= 0) return;
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast == null) return;
        this.toast.setText(message);
        this.toast.show();
    }

    /**
     * Resolves the accent and secondary colors and tints the controls. A color of -1 means use the
     * toolbar theme's primary color; if the theme attribute is missing, accentColor keeps its
     * previous value. Called with -1 from onCreate and with the swatch accent from
     * onToolbarSwatchReady.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, attr));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // The secondary color defaults to the accent and is replaced by the theme's accent when
        // the toolbar theme resolves.
        this.secondaryColor = this.accentColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, attr), this.accentColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }
        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView == null) return;
        stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * position is the list position and ringtoneType the ringtone type (1, 2 or 4). Live streams cannot become
     * ringtones, and type 1 is refused on devices without telephony. The actual file work happens
     * in SetRingtoneService, whose result arrives in SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // "mounted" is Environment.MEDIA_MOUNTED; without mounted external storage the request
        // stops with a message naming the sound type.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Checks run in order: playlist present, position valid, not a live stream, and telephony
        // for type 1; each failure ends with its own long toast.
        if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(position)) {
                audioItem = this.playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The item, the playlist's folder and the ringtone type travel as extras;
                // SetRingtoneService reports back with RINGTONE_SET or ERROR broadcasts.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the time view on first use, so callers need not know whether the controls have been
     * inflated; does nothing if the view does not exist.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeText == null) return;
        this.currentTimeText.setText(text);
    }

    /**
     * The index is set on the local playlist before the service receives it, so the service starts
     * from position. If the service is not bound yet, binding is requested and the UI updates in
     * onServiceConnected.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            // The index is set even when the checks below return early, so the list selection
            // moves anyway.
            this.playlist.setCurrentIndex(position);
        }
        // recyclerView is assumed set by onCreate. An adapter lookup with no item at the position
        // ends the call before the service is touched.
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) == null) return;
        // Without a service reference nothing is started; the bind branch below runs only when a
        // reference is kept while unbound, as after onServiceDisconnected.
        if (this.audioService == null) return;
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
        this.startService(intent);
        // updateNowPlayingUi sets the title only while trackTitleText is null, so dropping the
        // reference makes it fetch the new track's text.
        this.trackTitleText = null;
        if (!this.serviceBound) {
            this.serviceBindRequested = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        this.updateNowPlayingUi();
    }

    /**
     * Stores the text first so it survives a missing view and can be saved; the view is found
     * lazily.
     */
    private void setTrackTitle(String title) {
        this.currentTrackTitle = title;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleText == null) return;
        this.trackTitleText.setText(title);
    }

    /**
     * Maps ringtone type 1, 2 or 4 to its display name; case 1 falls out of the switch to the
     * ringtone return. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 1: 
        }
        return this.getString(R.string.ringtone);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through the manager. A skeleton playlist with the asset
     * path, the saved shuffle mode, repeat OFF and this class as owner is handed over through
     * setCurrentPlaylist before the EXPAND intent starts, and the resource arrays plus
     * SAVE_AFTER_EXPANDING travel as extras. The result arrives as PLAYLIST_EXPANDED or an ERROR
     * broadcast, both of which stop the refresh animation started here.
     */
    private void loadAndExpandPlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93437.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio93437_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio93437/radio_playlist_461289_504518_93437";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio93437_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93437_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93437_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93437_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93437_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93437_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list and then settles any launch auto-play. The first call creates
     * the adapter with this activity as click and context-menu listener; later calls only swap the
     * playlist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio93437));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        // Scrolls back to the "listIndex" row saved by savePlaylistState in the activity's own
        // preferences; default row 0.
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a playlist or service the auto-play flags stay set, so onServiceConnected can
        // act on them once the service arrives.
        if (this.playlist == null) return;
        if (this.audioService == null) return;
        // A requested track takes precedence over generic auto-play of track 0, and either one
        // starts only if the service is stopped or paused on another playlist.
        if (this.autoPlayTrack >= 0) {
            boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else {
            if (!this.autoPlayPending) return;
            boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                this.playTrack(0);
            }
        }
        this.autoPlayPending = false;
    }

    /**
     * Shared preferences file, separate from the activity-private preferences used for the scroll
     * position, holding the persisted shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved mode comes first, then the playlist's or the service's.
        SharedPreferences preferences = this.getPrefs();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        // Enum valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
        // constant name.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode != null) return shuffleMode;
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) to the activity's private
     * preferences, plus the playlist's playback state and current index when a playlist exists.
     * Called from onPause and before a manual refresh.
     */
    private void savePlaylistState() {
        if (this.layoutManager == null) return;
        int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putInt("listIndex", position);
        if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whatever its playback
     * state; the UI uses it to decide whether service events concern this screen.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.audioService == null) return false;
        if (this.playlist == null) return false;
        return this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings permission, so access is assumed.
        if (Build.VERSION.SDK_INT < 23) return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Without a TelephonyManager telephony is assumed present; phone type 0 (PHONE_TYPE_NONE)
     * means no telephony, which blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager == null) return true;
        if (telephonyManager.getPhoneType() == 0) return false;
        return true;
    }

    /**
     * Expands the refresh action if the menu item exists; otherwise records the request so
     * onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        boolean showProgress = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            showProgress = false;
        }
        this.showProgressWhenReady = showProgress;
    }

    /**
     * Collapses the refresh action and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.showProgressWhenReady = false;
    }

    /**
     * Brings title, elapsed time, progress ticker and play/pause state up to date from the
     * service. It does nothing unless the service holds this playlist.
     */
    private void updateNowPlayingUi() {
        if (this.audioService == null) return;
        if (!this.isPlayingThisPlaylist()) return;
        if (this.audioService.hasCurrentTrack()) {
            if (this.trackTitleText == null) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            // -1 means no position yet, shown as "0:00".
            int position = this.audioService.getPosition();
            this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (this.audioService.isPlaying() && this.currentTimeText != null) {
                // A pending update is removed first, so only one chain of updates runs.
                this.currentTimeText.removeCallbacks(this.progressUpdater);
                this.currentTimeText.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            this.setCurrentTimeText("0:00");
        }
        this.updatePlayPauseVisibility(this.audioService.isPlaying());
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself goes through the static
     * setCurrentPlaylist hand-off, so that call must come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93437.PlaylistManager.action.SAVE", null, this, Radio93437_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93437_playlist.json");
        Radio93437_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The blink may stop in its hidden phase, so the time text is forced visible; this runs only
     * if the time view was found.
     */
    private void stopTimeBlink() {
        if (this.blinker != null && this.currentTimeText != null) {
            this.blinker.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Returns the seek bar and time text to zero, looking the bar up first if it was dropped by
     * onStop.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio93437.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id selects the action in
     * onContextItemSelected and its item id is the row position. The track-info entry appears only
     * for an existing item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null) return;
        if (!this.playlist.isValidIndex(position)) return;
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneMenuEnabled && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (!this.shareMenuEnabled) return;
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio93437_activity_title);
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
        // Class names of allowed parent screens, read from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentCheck.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. If access was granted and an action is pending, the chain
     * continues to the storage permission step; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermissionThenSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, stop and pause need a service reference and go through
     * service intents; previous and next either drive the service or, when it is not playing this
     * playlist, only move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            default: {
                return;
            }
            case R.id.play: {
                if (this.audioService == null) return;
                // The service gets this playlist before the play intent, which starts at the
                // playlist's current index, or 0 without a playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                Radio93437.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return;
            }
            case R.id.stop: {
                if (this.audioService == null) return;
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return;
            }
            case R.id.pause: {
                if (this.audioService == null) return;
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return;
            }
            case R.id.prev: {
                // When the service holds this playlist it moves the track itself; otherwise only
                // the local current index changes and the list is redrawn without starting
                // playback.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter == null) return;
                    adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.next: {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter == null) return;
                    adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.indicator_shuffle: {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
                // getPlaylistMode, including the saved preference.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            case R.id.indicator_repeat: {
                // The repeat cycle starts from the playlist's current mode.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycle order: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Runs a context-menu action. The item id is the row position and the group id the action; an
     * item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is stored and progress dialog 3 is shown, and onPrepareDialog
        // starts the fetch that ends in showTrackInfo.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingTrackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // For the sound types, write-settings access is secured first and storage access second;
        // disabled entries break out and are still reported as handled.
        switch (groupId) {
            case 1: {
                if (!this.ringtoneMenuEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermissionThenSet(1, position);
                    return true;
                }
                this.requestWriteSettingsPermission(1, position);
                return true;
            }
            case 2: {
                if (!this.notificationMenuEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermissionThenSet(2, position);
                    return true;
                }
                this.requestWriteSettingsPermission(2, position);
                return true;
            }
            case 3: {
                if (!this.alarmMenuEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermissionThenSet(3, position);
                    return true;
                }
                this.requestWriteSettingsPermission(3, position);
                return true;
            }
            case 4: {
                if (!this.shareMenuEnabled) break;
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        String text = this.buildListeningText(audioItem);
                        // When the composed text is empty, the share text falls back to
                        // listening_to filled with the theme color's name.
                        String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ThemeColors.getColorName(this, this.themeColor)) : text;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                    return true;
                }
                break;
            }
            default: {
                // Groups 11 to 19 act on downloads and playback of the row; onCreateContextMenu in
                // this class adds only groups 1 to 4 and 6.
                switch (groupId) {
                    case 11: {
                        if (this.playlist == null) return true;
                        AudioItem audioItem = this.playlist.getItem(position);
                        // Download-then-play applies only to downloadable, non-live items;
                        // anything else is consumed silently.
                        if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) return true;
                        // Each PendingIntent gets its own number from RequestCodes.next(), so the
                        // play intent and the load intent are not matched to one another by
                        // Android.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        // The play intent carries the index, player type, playlist id, manager
                        // prefix, optional title and a PendingIntent that reloads the saved
                        // playlist file.
                        Intent intent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93437_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio93437_PlaylistManager.createLoadIntent(this, "Radio93437_playlist.json");
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // A null PendingIntent means the play request cannot be built, so the user
                        // is told and nothing is downloaded.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service the download starts directly with autoplay;
                        // otherwise a DOWNLOAD intent carries the same URI and the play
                        // PendingIntent.
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(downloadIntent);
                        }
                        break;
                    }
                    case 12: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Plain download for downloadable, non-live items, through the
                                // bound service when available or a DOWNLOAD intent with autoplay
                                // off.
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(audioItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                this.startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }
                    case 13: {
                        // Cancelling needs the bound cache service; without it the request is
                        // consumed silently.
                        if (this.playlist != null && this.cacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                this.cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        return true;
                    }
                    case 14: 
                    case 15: {
                        this.playTrack(position);
                        break;
                    }
                    case 16: {
                        // Pause and stop apply only when the row is the current item of the
                        // playlist the service is playing.
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        return true;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        return true;
                    }
                    case 18: {
                        // Resets the row's saved progress to 0; if the row is the one playing,
                        // playback is stopped first. The list is redrawn only when something
                        // changed.
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.stopPlayback();
                                if (this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.playlist.getUrl(position), 0);
                                }
                                changed = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUrl(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    }
                    case 19: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                // Deletes the cached file through the bound service, or through a
                                // DELETE intent when unbound.
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
                // Only the actions that break out of the inner switch (download-then-play and
                // play) reach this point.
                Radio93437.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Sets up controls, list and theme, restores saved dialog and status state, decides launch
        // auto-play, then starts or reuses the playlist load.
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio93437_activity_title);
        // The music controls are inflated from the radio_controls layout into the stub; a failed
        // inflation hides the stub.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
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
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in several handlers, so the
        // audio_main layout must contain R.id.recycler.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = ThemeColors.getAccentColor(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // A restored track-info dialog, or a fetch still pending for one, makes the playlist
            // reload below ignore the cache age.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.currentTrackTitle = bundle.getString("StatusText");
            if (this.currentTrackTitle != null) {
                this.setTrackTitle(this.currentTrackTitle);
            }
            this.showProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh launch; after recreation it is
            // ignored.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a fresh launch from the launcher sets it; a launch from the notification or a
        // recreation does not.
        this.autoPlayPending = bundle == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded from the saved file (at most
        // one day old, or any age when track info must be restored), and a non-expandable one is
        // built right here from the resource arrays and shown.
        if (!Radio93437_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio93437_track_types, R.array.Radio93437_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio93437/radio_playlist_461289_504518_93437";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(this, R.array.Radio93437_track_files,
                        R.array.Radio93437_track_titles, R.array.Radio93437_track_descriptions, R.array.Radio93437_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = this.getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the result will arrive through PlaylistManagerReceiver; a
            // fresh launch recomputes the flags, and an expansion in progress shows the refresh
            // animation.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio93437_track_types, R.array.Radio93437_track_files);
            }
            if (Radio93437_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            // Rotation at creation is recorded.
            this.lastRotation = display.getRotation();
        }
        // -1 tints the controls from the toolbar theme until onToolbarSwatchReady supplies an
        // accent.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress dialog while it loads; case 3
        // falls out of the switch to the ProgressDialog code.
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the dialog either way clears showingTrackInfo, so a later
                        // onPrepareDialog or state save no longer restores it.
                        Radio93437.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio93437.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: 
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                // Cancelling the progress dialog cancels the running task and drops the pending
                // item, so no dialog 2 follows; it only acts while a task is recorded.
                if (Radio93437.this.infoTask != null) {
                    Radio93437.this.infoTask.cancel(true);
                    Radio93437.this.infoTask = null;
                    Radio93437.this.pendingTrackInfoItem = null;
                    Radio93437.this.removeDialog(3);
                }
            }
        });
        return progressDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When enabled, Share is pinned to the toolbar with its icon; otherwise it is removed.
        if (this.showShareAction) {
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
        // Refresh stays only when the playlist can be re-expanded, and an animation requested
        // earlier starts now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.showProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running track-info task is cancelled so it does not post into a destroyed activity,
        // and the service reference is dropped.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // handled decides whether the superclass still sees the item; the shuffle entries apply
        // the mode and still pass the item on.
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the expansion replaces the list, so
                // refreshPlaylistView can restore it.
                this.savePlaylistState();
                this.loadAndExpandPlaylist();
                Radio93437.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat menu entries need a playlist; without one the item is passed on
                // unhandled.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // With a current service track the text is listening_to plus the now-playing text
                // (skipped if it equals no_track), followed by a space and the URI for a remote
                // item. Otherwise the playlist's current item is described by buildListeningText.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ThemeColors.getColorName(this, this.themeColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (handled) return true;
        if (super.onOptionsItemSelected(item)) return true;
        return false;
    }

    @Override
    protected void onPause() {
        // Saves the list position and playback info each time the screen loses focus.
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists. Title falls
        // back to track_has_no_title; each other section's heading, rule and text are shown only
        // when its value is non-empty.
        if (id == 2) {
            if (!this.showingTrackInfo) return;
            if (this.trackInfoView == null) return;
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll position is applied after layout through post, because scrolling
                    // before the text is measured would not move the view.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable(){

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio93437.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            return;
        }
        // Dialog 3 starts the fetch for pendingTrackInfoItem. Without one the dialog is removed
        // through the handler, outside the prepare call.
        if (id != 3) return;
        final AudioItem item = this.pendingTrackInfoItem;
        if (item == null) {
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Radio93437.this.removeDialog(3);
                    }
                });
            }
            return;
        }
        // Live streams get server metadata unless this URI is the one that last returned bad HTML;
        // that URI opens the dialog with empty stream info instead.
        if (item.type.isLiveStream()) {
            if (this.isNewHtml(item.uri)) {
                this.pendingTrackInfoItem = item;
                StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener(){

                    @Override
                    public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
                        // A bad-HTML result records the URI so the next request for it skips the
                        // fetch; the dialog still opens with whatever info arrived.
                        if (badHtml != null) {
                            Radio93437.this.lastBadHtml = badHtml;
                        }
                        Radio93437.this.showTrackInfo(item, info, null);
                    }
                };
                StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                this.infoTask = metadataTask;
                metadataTask.execute(new String[]{item.uri});
                return;
            }
            this.showTrackInfo(item, ShoutcastInfo.empty(), null);
            return;
        }
        // Files and non-live streams get tag details; the listener passes them to showTrackInfo as
        // tags with empty stream info.
        this.pendingTrackInfoItem = item;
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener(){

            @Override
            public void onTrackInfoLoaded(AudioItem details) {
                // The tags' artist, album and year are shown with the item's own info.
                Radio93437.this.showTrackInfo(item, ShoutcastInfo.empty(), details);
            }
        };
        // Asset files are opened through AssetManager, prefixed by the playlist folder when it is
        // non-empty; example: folder "music" and uri "a.mp3" open "music/a.mp3".
        if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            this.infoTask = assetTask;
            try {
                String uri = item.uri;
                String folder = this.playlist != null ? this.playlist.folder : null;
                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                return;
            }
            catch (IOException e) {
                // If the asset cannot be opened, the dialog still opens with the item's own info,
                // posted through the handler.
                e.printStackTrace();
                this.infoTask = null;
                this.pendingTrackInfoItem = null;
                if (this.handler != null) {
                    this.handler.post(new Runnable(){

                        @Override
                        public final void run() {
                            Radio93437.this.showTrackInfo(item, ShoutcastInfo.empty(), null);
                        }
                    });
                }
                return;
            }
        }
        // Other items are read from their URI by a StreamInfoTask.
        StreamInfoTask streamTask = new StreamInfoTask(listener);
        this.infoTask = streamTask;
        streamTask.execute(new String[]{item.uri});
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Grant result 0 means granted. pendingTrackIndex holds the list position recorded before
     * the request. The pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 were issued by requestStoragePermissionThenSet and map to ringtone
        // types 1, 2 and 4; other codes go to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a manager-backed playlist is refreshed on return: an EXPANDED status re-expands
        // from resources, a SAVED status reloads the file if it is at most one day old, and any
        // other status is left alone.
        if (!this.playlistExpandable) {
            return;
        }
        AdManager.refresh();
        PlaylistStatus playlistStatus = Radio93437_PlaylistManager.getStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.loadAndExpandPlaylist();
            return;
        }
        if (playlistStatus != PlaylistStatus.SAVED) return;
        this.loadPlaylist(86400000L);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause clears
        // the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Bundle keys here must match those read in onCreate, including "LastBad7Html" and
        // "StatusText".
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only from a dialog that is showing; otherwise the previous
        // value is not written.
        View view = this.showingTrackInfo && this.trackInfoView != null ? this.trackInfoView.findViewById(R.id.scrollview) : null;
        if (view != null) {
            this.trackInfoScrollY = view.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.showProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.currentTrackTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Player type is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The player bind is issued only when neither bound nor pending, and goes out with a START
        // action and player type 3 in the intent.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, without a pending
        // flag.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // The three receivers are registered through LocalBroadcastManager once per start and set
        // to null in onStop, so the null checks prevent a second registration.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.Radio93437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93437.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Runs only if the service reference is still held; otherwise onServiceConnected refreshes
        // the UI.
        this.updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable && !Radio93437_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            // The player is unbound only if bound, and both flags are cleared so the next onStart
            // binds again.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // Paired with the unconditional bind in onStart.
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
        // The updates restart through updateNowPlayingUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if (this.currentTimeText != null) {
            this.currentTimeText.removeCallbacks(this.progressUpdater);
        }
        this.stopTimeBlink();
        // Cached views are dropped so the next start looks them up again.
        this.trackTitleText = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * barColor is the bar color and accent the accent. -1 keeps the current bar color.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int accent) {
        // The bar color tints the music controls strip.
        if (barColor != -1) {
            this.themeBarColor = barColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.themeBarColor);
            }
        }
        this.applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the activity layout to the superclass.
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playback broadcasts from AudioService. Every broadcast is ignored unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio93437.this.isPlayingThisPlaylist()) return;
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold a PlaybackState constant name, because valueOf throws
                // on any other text.
                String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and zeroes the time, so the UI
                    // reacts before sound starts.
                    case Preparing: {
                        if (Radio93437.this.audioService != null) {
                            Radio93437.this.setTrackTitle(Radio93437.this.audioService.getNowPlayingText());
                        }
                        Radio93437.this.updatePlayPauseVisibility(true);
                        Radio93437.this.stopTimeBlink();
                        if (Radio93437.this.seekBar != null) {
                            Radio93437.this.seekBar.setProgress(0);
                        }
                        Radio93437.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio93437.this.resetSeekBar();
                        Radio93437.this.updatePlayPauseVisibility(false);
                        Radio93437.this.stopTimeBlink();
                        // Stopping blanks the title unless it is already the no_track text.
                        if (Radio93437.this.currentTrackTitle != null
                                && !Radio93437.this.currentTrackTitle.equals(Radio93437.this.getString(R.string.no_track))) {
                            Radio93437.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing restarts the progress ticker through updateNowPlayingUi and ends
                        // any blink.
                        Radio93437.this.updateNowPlayingUi();
                        Radio93437.this.updatePlayPauseVisibility(true);
                        Radio93437.this.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        Radio93437.this.updatePlayPauseVisibility(false);
                        Radio93437.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Each state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = Radio93437.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position updates the bar when present and always the time text.
                if (Radio93437.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    Radio93437.this.seekBar.setProgress(seekPosition);
                    Radio93437.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                Radio93437.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text received while the
                // service is stopped is blanked, unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    if (Radio93437.this.audioService != null && Radio93437.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Radio93437.this.currentTrackTitle != null
                            && !Radio93437.this.currentTrackTitle.equals(Radio93437.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio93437.this.getString(R.string.no_track);
                }
                Radio93437.this.setTrackTitle(text);
                return;
            }
            if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) return;
            if (!"com.pridetia.britishradio.broadcast.ERROR".equals(action)) return;
            // An error message replaces the title.
            String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
            if (errorMessage == null) return;
            Radio93437.this.setTrackTitle(errorMessage);
        }
    }

    /**
     * Receives results from the playlist manager service and installs new playlists.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the local playlist is replaced, so it compares the service's
                // playlist with the previous local one.
                boolean canTransferState = Radio93437.this.audioService != null
                        && (Radio93437.this.audioService.getPlaylist() == null || Radio93437.this.audioService.getPlaylist().isSameAs(Radio93437.this.playlist));
                // Every loaded or expanded playlist gets repeat OFF and the effective shuffle mode
                // from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio93437.this.getPlaylistMode();
                Playlist loaded = Radio93437_PlaylistManager.getCurrentPlaylist();
                if (loaded == null) return;
                Radio93437.this.playlist = loaded;
                Radio93437.this.playlist.repeatMode = repeatMode;
                Radio93437.this.playlist.shuffleMode = shuffleMode;
                // Order matters: the service is synced first so its index and state are copied,
                // then the list redraws, then the playlist is saved back through the manager.
                Radio93437.this.syncPlaylistWithService(Radio93437.this.playlist);
                Radio93437.this.refreshPlaylistView();
                Radio93437.this.savePlaylist();
                // When the service had no playlist or the same one, it is given the new instance.
                if (canTransferState) {
                    Radio93437.this.audioService.setPlaylist(Radio93437.this.playlist);
                    Radio93437.this.audioService.playerType = 3;
                }
                // The UI is refreshed and a paused blink resumed when the service holds this
                // playlist.
                Radio93437.this.updateNowPlayingUi();
                if (Radio93437.this.audioService != null && Radio93437.this.isPlayingThisPlaylist()
                        && Radio93437.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Radio93437.this.startTimeBlink();
                }
                return;
            }
            if ("com.pridetia.britishradio.Radio93437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file leads to a full expansion from resources.
                Radio93437.this.loadAndExpandPlaylist();
                return;
            }
            if ("com.pridetia.britishradio.Radio93437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as a load, without saving: the expansion was requested with
                // SAVE_AFTER_EXPANDING.
                boolean canTransferState = Radio93437.this.audioService != null
                        && (Radio93437.this.audioService.getPlaylist() == null || Radio93437.this.audioService.getPlaylist().isSameAs(Radio93437.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio93437.this.getPlaylistMode();
                Playlist expanded = Radio93437_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio93437.this.playlist = expanded;
                    Radio93437.this.playlist.repeatMode = repeatMode;
                    Radio93437.this.playlist.shuffleMode = shuffleMode;
                    Radio93437.this.syncPlaylistWithService(Radio93437.this.playlist);
                    Radio93437.this.refreshPlaylistView();
                    if (canTransferState) {
                        Radio93437.this.audioService.setPlaylist(Radio93437.this.playlist);
                        Radio93437.this.audioService.playerType = 3;
                    }
                }
                // The refresh animation stops whether or not an expanded playlist was found.
                Radio93437.this.stopRefreshAnimation();
                return;
            }
            if ("com.pridetia.britishradio.Radio93437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) return;
            if (!"com.pridetia.britishradio.Radio93437.PlaylistManager.broadcast.ERROR".equals(action)) return;
            // The status extra must name a PlaylistStatus constant for valueOf; only
            // ERROR_EXPANDING stops the refresh animation.
            String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
            if (status == null) return;
            switch (PlaylistStatus.valueOf(status)) {
                case ERROR_SAVING: 
                case ERROR_LOADING: {
                    break;
                }
                case ERROR_EXPANDING: {
                    Radio93437.this.stopRefreshAnimation();
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Brings the cache entries of the playlist in line with the files on disk and the player state.
     */
    final class CacheSyncTask
    extends AsyncTask<Object, Void, Boolean> {
        /**
         * Activity whose playlist, services and list the task reads and updates.
         */
        Radio93437 activity;

        @Override
        protected final Boolean doInBackground(Object ... params) {
            // Reconciles cache entries for each playlist item and returns whether anything
            // changed. Per item: a cached flag is cleared when caching is disabled or the file is
            // missing; a DOWNLOADED entry without the flag gets it if the file exists and goes
            // back to NONE otherwise.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per run.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                // With the player service, the item currently played from this playlist is also
                // marked STREAMING, PLAYING or PAUSED, and stale PLAYING or STREAMING entries on
                // other items become STOPPED. Items not on the playing playlist compare against an
                // empty item.
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation before every item, so a cancelled task
                    // stops part way.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(uri))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(uri)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download allowed, QUEUED entries start downloading,
                                // but only for downloadable, non-live items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isServicePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(uri)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task or one with no change leaves the list as is; otherwise the list
            // redraws.
            if (this.isCancelled()) return;
            if (!changed.booleanValue()) return;
            if (activity.recyclerView == null) return;
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
