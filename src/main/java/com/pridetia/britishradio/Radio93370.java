/*
 * Shows a radio playlist, sends playback commands to a bound AudioService through intents, and
 * keeps the list in step with a bound AudioCacheService and a background playlist manager service.
 * onCreate builds the playlist straight from resource arrays, or asks the manager to load or
 * expand it. onStart binds both services and registers three local broadcast receivers, and onStop
 * undoes each of these. Playback changes come back through AudioServiceReceiver and the service
 * connection, which refresh the title, time text, play and pause buttons and a blink for the
 * paused state. Fields such as pendingItem, pendingPermissionRequest and autoPlayTrack carry state
 * between dialogs, permission results and service callbacks.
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

public class Radio93370 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * One static checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarColor;

    /**
     * Stays -1 until onCreate fills it from ThemeColors.getAccentColor; share text later passes it
     * to ThemeColors.getColorName when no track description is available.
     */
    int appId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission result, or -1 for
     * none. setAsSound and requestWriteSettingsPermission set it, and each result, cancel or
     * refusal path resets it to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index paired with pendingPermissionRequest; it is reset to -1 at the same points, so
     * the two are either both set or both -1.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in instance state and compared with the no_track string.
     */
    private String statusText;
    /**
     * A single Toast is created lazily and reused, so a new message replaces the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    private int textColor = -1 ^ 0x20000000;
    private int accentColor = -1 ^ 0x20000000;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; onStart and
     * playTrack read it to decide whether to bind.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to AudioService is requested and cleared in onStop, so onStart does not
     * issue a second bind while one is still pending.
     */
    private boolean serviceBinding = false;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * These flags decide which context menu entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on; with the values here the ringtone, notification and alarm
     * entries are not offered, while sharing is.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded; the
     * playlist then goes through the manager service (load, expand, save) instead of being built
     * in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh start that did not come from a notification; the first track is then
     * played once, as soon as both the playlist and the service are available.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retaining state across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show it; it is also saved across recreation.
     */
    private boolean refreshSpinnerVisible;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    /**
     * Each tick flips the time text between visible and invisible, so the time blinks while
     * playback is paused. It is started on Paused and stopped on Playing, Stopped, Preparing and
     * in onStop, which also makes the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Reads the service position, shows it on the seek bar (when present) and in the time text,
     * and reposts itself one second (1000 ms) later only while the service is playing. After a
     * pause or stop the chain ends on its own. A position of -1 is shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder holding a reference to the service; the
            // reference may be empty, so later steps check audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // On reconnecting to paused playback of this playlist, the blink starts again, since
            // onStop stopped it.
            if (audioService != null && isPlaybackActive()) {
                AudioService.PlaybackState pbState = audioService.getPlaybackState();
                if (pbState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            // When the service already holds a non-empty playlist that is the same as ours, the
            // screen adopts the service's instance, so the current index and state shown are the
            // service's. When the service holds nothing, the service is given ours. A different,
            // non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launch intent takes priority over the general auto-play.
                // It plays only when the service is stopped, or paused on another playlist, so
                // coming back to the screen never restarts what is already playing. Both requests
                // are cleared after one attempt; refreshPlaylistView makes the same check, and
                // whichever of the two sees both playlist and service first consumes it.
                if(autoPlayTrack >= 0) {
                    if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, and code that sends
            // intents through it still checks for null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once bound, the cache service is pointed at "audio_cache.dat" and then asked to
            // merge in and delete "Radio93370_cache.dat", in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93370_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops the cache session held for it.
            cacheSession = null;
        }
    };
    /**
     * Track to play on first start, taken from the "AutoPlayTrack" intent extra, or -1 for none.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93370_activity_title);
    }

    private static String getEventName() {
        // Lower-casing "Radio" and adding the suffix gives "radio_event".
        return "Radio".toLowerCase() + "_event";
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Clears trackInfoTask and pendingItem first, so any later callback for the same lookup finds
     * nothing pending and is dropped. The dialog work is posted to the main-thread handler because
     * task callbacks may arrive elsewhere: it closes the progress dialog, fills the trackInfo
     * fields, resets the scroll to the top, marks the info dialog as showing and opens it.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo trackResult) {
        trackInfoTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, trackResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * IDs for the showDialog/onCreateDialog/onPrepareDialog mechanism; the activity keeps each
     * created dialog and prepares it again before every showing.
     */
    private static final int
            DIALOG_TRACK_INFO = 2,
            DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill its
                // children and onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, which onPrepareDialog and
                            // onSaveInstanceState use to tell whether the dialog is open.
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate progress dialog stays up while a lookup task runs;
                // showTrackInfo removes it when the result is ready.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup, so no info dialog opens
                        // later. removeDialog(DIALOG_GETTING_TRACK_INFO) removes this same
                        // dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // A restored info dialog that was no longer marked as showing is left unfilled.
                if (!showingTrackInfo)
                    return;
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title)
                        );
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream details, description) shows its
                    // heading, divider line and text together when its value is non-empty, and
                    // hides all three otherwise, so no heading appears without content.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }
                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }
                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }
                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll position is restored in a posted runnable so it applies
                            // after layout; trackInfoScrollY is 0 for a new dialog and the saved
                            // offset after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                            }
                        }
                    } else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // pendingItem is set by the context menu's info entry or restored from saved
                // state; without it there is nothing to look up.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // For a live stream, metadata is requested only when isNewBadHtml(item.uri)
                    // holds, that is when the uri is non-null and differs from lastBadHtml.
                    // Otherwise the dialog opens at once with only the item's own fields.
                    if (item.type.isLiveStream()) {
                        if(isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamMetadataTask.Listener callbacks = new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastInfo trackResult, String badHtml) {
                                    if (badHtml != null) {
                                        lastBadHtml = badHtml;
                                    }
                                    success(item, trackResult);
                                }

                                public void start(AudioItem item) {
                                }

                                public void progress(AudioItem item, int percent) {
                                }

                                // Results are shown only while the same item is still pending; a
                                // cancelled lookup or one replaced by a newer request has already
                                // cleared or changed pendingItem.
                                public void success(AudioItem item, ShoutcastInfo trackResult) {
                                    AudioItem originalItem = pendingItem;
                                    if(originalItem != null && originalItem.isSameAs(item)) {
                                        showTrackInfo(originalItem, trackResult);
                                    }
                                }

                                public void error(AudioItem item) {
                                    AudioItem originalItem = pendingItem;
                                    if(originalItem != null && originalItem.isSameAs(item)) {
                                        // A failed lookup still opens the dialog, with
                                        // ShoutcastInfo.empty() so only the item's own fields
                                        // appear.
                                        showTrackInfo(originalItem, ShoutcastInfo.empty());
                                    }
                                }

                            };
                            StreamMetadataTask loader = new StreamMetadataTask(callbacks);
                            trackInfoTask = loader;
                            loader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(AudioItem details) {
                                // A file shows its tags, with the item's description, and its
                                // title when the tags hold none.
                                AudioItem originalItem = pendingItem;
                                if(details != null && originalItem != null && originalItem.isSameAs(item)) {
                                    if(details.title == null || details.title.length() == 0)
                                        details.title = item.title;
                                    details.description = item.description;
                                    showTrackInfo(details, ShoutcastInfo.empty());
                                }
                                else
                                    success(item, ShoutcastInfo.empty());
                            }

                            public void start(AudioItem item) {
                            }

                            public void progress(AudioItem item, int percent) {
                            }

                            public void success(AudioItem item, ShoutcastInfo trackResult) {
                                AudioItem originalItem = pendingItem;
                                if(originalItem != null && originalItem.isSameAs(item)) {
                                    showTrackInfo(originalItem, trackResult);
                                }
                            }

                            public void error(AudioItem item) {
                                AudioItem originalItem = pendingItem;
                                if(originalItem != null && originalItem.isSameAs(item)) {
                                    showTrackInfo(originalItem, ShoutcastInfo.empty());
                                }
                            }

                        };
                        // Bundled asset files are read through an asset file descriptor. The path
                        // gets the playlist folder as a prefix when one is set: folder
                        // "Radio93370" and uri "a.mp3" open "Radio93370/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                            trackInfoTask = assetTask;
                            try {
                                String assetUrl = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    assetUrl = folder + "/" + assetUrl;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUrl)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other non-live item is read through StreamInfoTask using its
                            // uri.
                            StreamInfoTask streamTask = new StreamInfoTask(callbacks);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing pending (for example, when the lookup already finished before
                    // recreation) the progress dialog is closed. The removal is posted so it does
                    // not happen while the dialog is still being prepared.
                    if(handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
        }
    }

    /**
     * View of the info dialog, kept from onCreateDialog; null until that dialog has been created
     * once.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved in onSaveInstanceState while the dialog shows and
     * applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog, filled by fillTrackInfo and saved across recreation so a
     * reopened dialog needs no new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; non-null means a result is still wanted. Task
     * callbacks compare against it, and cancel, onDestroy and showTrackInfo clear it.
     */
    AudioItem pendingItem;
    /**
     * True while the info dialog is open; saved and restored so onPrepareDialog knows whether to
     * fill a dialog that the activity shows again.
     */
    boolean showingTrackInfo;
    /**
     * Running lookup task, cancelled by the progress dialog's cancel and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Builds the "listening to" share text from an item. The title comes first, then album, artist
     * and year in brackets, comma-separated, skipping empty parts; a remote item adds its uri
     * after a space. For example, title "Song", album "A", no artist and year "1999" gives "Song
     * (A, 1999)". With no title the uri is used alone, and a null item gives an empty title.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    trackTitle += " (";
                    if (haveAlbum) {
                        trackTitle += album;
                        if (haveArtist) {
                            trackTitle += ", " + artist;
                            if (haveYear)
                                trackTitle += ", " + year;
                        } else {
                            if (haveYear)
                                trackTitle += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            trackTitle += artist;
                            if (haveYear)
                                trackTitle += ", " + year;
                        } else {
                            if (haveYear)
                                trackTitle += year;
                        }
                    }
                    trackTitle += ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
                title = trackTitle;
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with the service's
     * playback state, then redraws the list when anything changed. The activity field must be set
     * before the task runs, because doInBackground reads the activity's playlist and services from
     * the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio93370 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        Object adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            ((RecyclerView.Adapter) adapter).notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds another playlist, currentItem is AudioItem.empty(),
                    // so no row counts as active and only the file checks and the stale-status
                    // cleanup apply.
                    boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistActive
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int n = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item, so onStop's cancel ends a long
                    // pass early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemId = item.uri;
                            boolean active = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(itemId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
                                // An item flagged as cached loses the flag when its file is gone
                                // or caching is disabled, and counts as a change.
                                if (cacheItem.cached) {
                                    final boolean flagActive;
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(itemId)).exists();
                                    if (!fileExists) {
                                        flagActive = false;
                                    } else {
                                        flagActive = true;
                                    }
                                    if (!flagActive) {
                                        activity.audioCacheService.setItemFlag(itemId, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState status = cacheItem.state;
                                    // A downloaded item that is not yet flagged gets the flag when
                                    // its file exists, or falls back to NONE when it does not;
                                    // either way the list must be redrawn.
                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean flagActive;
                                        boolean fileExists = cacheEnabled && activity.audioCacheService != null
                                                && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                                && new File(activity.audioCacheService.getFilePath(itemId)).exists();
                                        if (!fileExists) {
                                            flagActive = false;
                                        } else {
                                            flagActive = true;
                                        }
                                        if (flagActive) {
                                            activity.audioCacheService.setItemFlag(itemId, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // The status here is read from the record fetched before the
                                // updates above, so it reflects the state at the start of this
                                // item.
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued items are downloaded now, but only
                                // downloadable ones that are not live streams.
                                if (autoQueue) {
                                    if (status == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                }
                                // A PLAYING or STREAMING marker left on an item that is no longer
                                // the active one is turned into STOPPED.
                                if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!playlistActive || !active) {
                                        activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The active item gets STREAMING, PLAYING or PAUSED from the service's
                            // state. This counts as a change each time, so the list is redrawn on
                            // every pass while something plays or is paused.
                            if (playlistActive) {
                                if (active) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback statuses are
                    // not touched.
                    int n = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemId = item.uri;
                            if (activity.audioCacheService.hasItem(itemId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
                                if (cacheItem.cached) {
                                    final boolean flagActive;
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(itemId)).exists();
                                    if (!fileExists) {
                                        flagActive = false;
                                    } else {
                                        flagActive = true;
                                    }
                                    if (!flagActive) {
                                        activity.audioCacheService.setItemFlag(itemId, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean flagActive;
                                        boolean fileExists = cacheEnabled && activity.audioCacheService != null
                                                && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                                && new File(activity.audioCacheService.getFilePath(itemId)).exists();
                                        if (!fileExists) {
                                            flagActive = false;
                                        } else {
                                            flagActive = true;
                                        }
                                        if (flagActive) {
                                            activity.audioCacheService.setItemFlag(itemId, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // AsyncTask works with Object results here, so the flag is boxed for onPostExecute to
            // unbox.
            return new Boolean(changed);
        }
    }

    private void fillTrackInfo(final AudioItem item, final ShoutcastInfo trackResult) {
        String shoutcast = "";
        final String newLine = System.getProperty("line.separator");
        // A result is compared against ShoutcastInfo.empty() by identity, so only real results add
        // the stream title and the listener and bitrate lines. Album, artist and year are the
        // item's own: a file's tags, none for a stream.
        if (trackResult != null && trackResult != ShoutcastInfo.empty()) {
            // With a song title the dialog title becomes the item title, a blank line, then the
            // song: "Station" and "Artist - Song" give "Station", an empty line and "Artist -
            // Song". A non-zero status picks the online text, zero the offline text.
            if (trackResult.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newLine + newLine + trackResult.getSongTitle();
            else
                trackInfoTitle = item.title;
            shoutcast = getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
            shoutcast += getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + newLine;
            shoutcast += getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + newLine;
            shoutcast += getString(R.string.metadata_max_listeners, trackResult.maxListeners) + newLine;
            shoutcast += getString(R.string.metadata_bitrate, trackResult.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoAlbum = item.album;
        trackInfoArtist = item.artist;
        trackInfoYear = item.year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = item.description;
    }

    /**
     * Holds the value last reported by the metadata task; it is volatile so a write from another
     * thread is seen by the main thread, and it is saved in instance state.
     */
    volatile String lastBadHtml;

    private boolean isNewBadHtml(String html) {
        // True only for a non-null value that differs from the stored one; a null value always
        // gives false.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (!canWriteSettings()) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                } else if (pendingPermissionRequest != -1) {
                    if (pendingTrackIndex != -1) {
                        setAsSound(pendingPermissionRequest, pendingTrackIndex);
                    }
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
    public void onClick(View v) {
        if (v == null)
            return;
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play gives the service this playlist and asks it to play the playlist's
                    // current index, or 0 without a playlist, as player type 3.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra(
                            "com.pridetia.britishradio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(
                            "com.pridetia.britishradio.extra.PLAYER_TYPE",
                            3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local index moves and the list is redrawn, so the
                // choice applies the next time play is pressed.
                if (isPlaybackActive()) {
                    Intent prevIntent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlaybackActive()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist it
                // counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Setting a sound needs the right to write system settings first; without it the
                // user is asked through requestWriteSettingsPermission, and onActivityResult
                // resumes the request.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setAsSound(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings())
                        setAsSound(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings())
                        setAsSound(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String shareText = describeItem(selectedItem);
                            // When the description is empty, the share text falls back to the
                            // colour name for appId.
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, ThemeColors.getColorName(this, appId));
                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            case MENU_GROUP_POSITION_CLICK:
            case MENU_GROUP_CLICK:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_GROUP_POSITION_PAUSE:
                // Pause, stop and reset act on the service only when it is playing this playlist
                // and the chosen row is the current track.
                if (audioService != null && playlist != null) {
                    boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                    final boolean matchingTrack = playlist.isCurrentIndex(trackIndex);
                    if (playlistActive && matchingTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case MENU_GROUP_POSITION_STOP:
                if (audioService != null && playlist != null) {
                    boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                    final boolean matchingTrack = playlist.isCurrentIndex(trackIndex);
                    if (playlistActive && matchingTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            case MENU_GROUP_POSITION_RESET:
                if (audioService != null && playlist != null) {
                    boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                    final boolean matchingTrack = playlist.isCurrentIndex(trackIndex);
                    if (playlistActive && matchingTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Reset stops playback and sets the track's saved progress to 0; for any
                        // other row only the progress is reset, and only when the cache service is
                        // bound.
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                        final boolean refreshItem = true;
                        if (refreshItem) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        return true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                        final boolean refreshItem = true;
                        if (refreshItem) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;
            case MENU_GROUP_POSITION_PLAY_NEW:
                // Plays a track after it finishes downloading. The PLAY command carries the track
                // index, player type 3, playlist id, manager action prefix, optional title and a
                // pending intent that reloads "Radio93370_playlist.json". The command is wrapped
                // in a pending intent that the cache service fires when the download completes.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each pending intent gets its own request code from RequestCodes.next, so
                        // the two are not treated as the same pending intent by the system.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = selectedItem.title;
                        Intent command = new Intent(
                                "com.pridetia.britishradio.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        command.putExtra(
                                "com.pridetia.britishradio.extra.TRACK_INDEX",
                                trackIndex);
                        command.putExtra(
                                "com.pridetia.britishradio.extra.PLAYER_TYPE",
                                3);
                        if (currentPlaylist != null)
                            command.putExtra(
                                    "com.pridetia.britishradio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        command.putExtra(
                                "com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio93370_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            command.putExtra(
                                    "com.pridetia.britishradio.extra.TITLE",
                                    trackTitle);
                        Intent loadIntent = Radio93370_PlaylistManager.createLoadIntent(
                                this,
                                "Radio93370_playlist.json");
                        command.putExtra(
                                "com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                command,
                                0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        selectedItem.uri,
                                        false,
                                        true,
                                        autoPlayIntent);
                            } else {
                                // Without a bound cache service the same download-then-play
                                // request goes through a DOWNLOAD intent with AUTOPLAY set to
                                // true.
                                Intent cacheIntent = new Intent(
                                        "com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case MENU_GROUP_POSITION_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    // Only downloadable items that are not live streams can be cached; other rows
                    // fall through to the final return true without any action.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(selectedItem.uri);
                        else {
                            Intent cacheIntent = new Intent(
                                    "com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            case MENU_GROUP_POSITION_CANCEL:
                if (playlist != null) {
                    // Cancelling is possible only through the bound cache service; unlike download
                    // and delete, there is no intent fallback.
                    if (audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                }
                break;
            case MENU_GROUP_POSITION_DELETE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                            return true;
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.pridetia.britishradio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;
            case MENU_GROUP_POSITION_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the lookup.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93370_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID + 0);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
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
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appId == -1)
            appId = ThemeColors.getAccentColor(this);
        // Any restored dialog state makes the playlist load below ask for maximum age 0 instead of
        // 24 hours.
        boolean haveDialogState = false;
        if (savedInstanceState != null) {
            boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            if (showingTrackInfo)
                haveDialogState = true;
            // The key "LastBad7Html" matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                haveDialogState = true;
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
            refreshSpinnerVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean launchedFromNotification = false;
        Intent initialIntent = getIntent();
        if (initialIntent != null) {
            // The launch track is honoured only on a fresh start, so recreation after rotation
            // does not replay it.
            autoPlayTrack = savedInstanceState == null ?
                    initialIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = initialIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !launchedFromNotification;
        // When the manager is not already loading, an expandable playlist is loaded with a maximum
        // age of 86400000 ms (24 hours); results arrive through PlaylistManagerReceiver. A fixed
        // playlist is built directly from the resource arrays and shown at once.
        if (!Radio93370_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio93370_track_types,
                    R.array.Radio93370_track_files
            );
            if (playlistExpandable) {
                refreshNeeded = true;
                long expansionInterval = 86400000L;
                if(showingTrackInfo || haveDialogState) {
                    expansionInterval = 0L;
                }
                loadPlaylist(expansionInterval);
            } else {
                // The expander setup matches expandPlaylist: automatic expansion, the saved
                // shuffle mode, repeat OFF and this class as owner.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path =
                        "Radio93370/radio_playlist_461289_504518_93370";
                Playlist.PlaylistExpander loadedExpander = expander
                        .withResources(this,
                                R.array.Radio93370_track_files,
                                R.array.Radio93370_track_titles,
                                R.array.Radio93370_track_descriptions,
                                R.array.Radio93370_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName =
                        getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A load already in progress (for example, across a rotation) is not restarted; a
            // fresh start only recomputes whether a refresh action is needed, and the spinner
            // shows while the manager is expanding.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio93370_track_types,
                        R.array.Radio93370_track_files
                );
                refreshNeeded = playlistExpandable;
            }
            if(Radio93370_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 tells applyToolbarTheme to take the text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerVisible) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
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
        // Cancelling the lookup and clearing pendingItem means any callback that still arrives
        // finds nothing pending and opens no dialog.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // Clearing the service reference stops late callbacks from sending commands through it.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This action only reports, always, that there is no current track.
                Toast.makeText(Radio93370.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String currentItemDesc = "";
                // Sharing prefers the service's now-playing text, ignoring the no_track
                // placeholder, and appends the uri of a remote current item. Without a current
                // track it describes the playlist's current row, and as a last resort uses the
                // colour name for appId.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        currentItemDesc = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (currentItemDesc.length() > 0)
                            currentItemDesc += " ";
                        currentItemDesc += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentItemDesc = describeItem(playlist.getCurrentItem());
                }
                if (currentItemDesc.length() == 0)
                    currentItemDesc = getString(R.string.listening_to, ThemeColors.getColorName(this, appId));
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, currentItemDesc);
                startActivity(sendIntent);
                break;
            case R.id.refresh:
                // The list position and playback state are saved before the expansion replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // Repeat items need a playlist; without one they are passed to super instead.
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first fully visible row and the playback state each time the screen loses
        // focus; refreshPlaylistView scrolls back to that row.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                                 String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus =
                    Radio93370_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000);
                }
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
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerVisible);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent startIntent = new Intent(
                        "com.pridetia.britishradio.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                startIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.Radio93370.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93370.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93370.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        intentFilter);
            }
        }
        // audioService still holds the reference from an earlier connection, so the UI can be
        // refreshed before the new bind completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(cacheServiceConnection);
        cacheBound = false;
        if (playlistExpandable) {
            if (!Radio93370_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // The cached views are dropped so they are looked up again; because refreshPlaybackUi sets
        // the title only when trackTitleView is null, the next refresh rewrites it from the
        // service.
        trackTitleView = null;
        seekBar = null;
        // The spinner's action view is collapsed and its flag cleared, so a restart does not show
        // a stale spinner.
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int mutedColor) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(mutedColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemId)) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);
                    menu.add(MENU_GROUP_POSITION_INFO,
                            itemId,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhoneService())
                    menu.add(1,
                            itemId,
                            0,
                            R.string.audio_context_menu_ringtone);
                if (notificationSoundEnabled)
                    menu.add(2,
                            itemId,
                            0,
                            R.string.audio_context_menu_notification_sound);
                if (alarmSoundEnabled)
                    menu.add(3,
                            itemId,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(4,
                            itemId,
                            0,
                            R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int itemPosition) {
        // Negative positions are ignored.
        if (itemPosition < 0) {
            return;
        }
        playTrack(itemPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void applyToolbarTheme(int mutedColor) {
        // With -1 the text colour comes from the toolbar theme's primary colour, if the theme
        // attribute resolves; otherwise the given muted colour is used. That colour then tints the
        // play, pause and stop icons and colours the title and time texts.
        if (mutedColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            textColor = mutedColor;
        }
        accentColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), textColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView audioTitleView = (TextView) findViewById(R.id.track_title);
        if (audioTitleView != null)
            audioTitleView.setTextColor(textColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(textColor);
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setAsSound(int soundType, int trackIndex) {
        // The request is stored before the storage permission check, because the grant arrives
        // later in onRequestPermissionsResult. After the rationale dialog the stored sound type is
        // used as the request code; without it the sound type is passed directly. Either way the
        // code is 1, 2 or 3.
        this.pendingPermissionRequest = soundType;
        this.pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        switch (permission) {
            case PackageManager.PERMISSION_DENIED:
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showConfirmDialog(
                            getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Radio93370.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingPermissionRequest);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            pendingPermissionRequest = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                    );
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            soundType);
                }
                return;
            case PackageManager.PERMISSION_GRANTED:
                // With the permission already granted the sound is set at once: group 3 (alarm)
                // maps to ringtone type 4, the others keep their number. The pending request is
                // then cleared.
                switch (soundType) {
                    case 1:
                        setAsRingtone(pendingTrackIndex, 1);
                        break;
                    case 2:
                        setAsRingtone(pendingTrackIndex, 2);
                        break;
                    case 3:
                        setAsRingtone(pendingTrackIndex, 4);
                        break;
                }
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load "Radio93370_playlist.json" if it is no older than maxAge
        // milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the latter triggers an expansion.
        Intent loadPlaylistIntent = new Intent(
                "com.pridetia.britishradio.Radio93370.PlaylistManager.action.LOAD",
                null,
                this,
                Radio93370_PlaylistManager.class);
        loadPlaylistIntent.putExtra(
                "com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
                "Radio93370_playlist.json");
        loadPlaylistIntent.putExtra(
                "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadPlaylistIntent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and, for ringtone type 1, a phone service. The first failing check shows a toast naming
        // the problem. Only when all pass is SetRingtoneService started with the item, the
        // playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem =
                        playlist.isValidIndex(trackIndex)
                                ? playlist.getItem(trackIndex)
                                : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == 1) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent setRingtoneIntent = new Intent(
                                    this,
                                    SetRingtoneService.class);
                            setRingtoneIntent.putExtra(
                                    "com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            setRingtoneIntent.putExtra(
                                    "com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra(
                                    "com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTimeText(String text) {
        // The time view is looked up lazily, so this is safe to call before the control bar
        // exists; without the view the text is dropped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The mode goes to both the local playlist and the service's playlist, which may be
        // different objects, and is stored under "PLAYLIST_MODE", where getPlaylistMode reads it
        // first. commit writes synchronously, so the value is stored before the toast appears.
        if(playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist =
                audioService != null
                        ? audioService.getPlaylist()
                        : null;
        if (servicePlaylist != null) {
            servicePlaylist
                    .shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The mode goes to the service and the local playlist and is stored under "REPEAT_MODE";
        // the toast appears only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Context menu group ids for row actions; none of them overlaps with 1 to 4, which
     * onContextItemSelected uses for sounds and sharing.
     */
    private static final int MENU_GROUP_CLICK = 14;
    private static final int MENU_GROUP_POSITION_PAUSE = 16;
    private static final int MENU_GROUP_POSITION_STOP = 17;
    private static final int MENU_GROUP_POSITION_RESET = 18;
    private static final int MENU_GROUP_POSITION_CLICK = 15;
    private static final int MENU_GROUP_POSITION_PLAY_NEW = 11;
    private static final int MENU_GROUP_POSITION_DOWNLOAD = 12;
    private static final int MENU_GROUP_POSITION_DELETE = 19;
    private static final int MENU_GROUP_POSITION_INFO = 6;
    private static final int MENU_GROUP_POSITION_CANCEL = 13;

    private void playTrack(int trackIndex) {
        // The local index is set even when nothing plays. The item is taken from the adapter, so a
        // track starts only when the index is valid there and the service is available. The
        // service gets this playlist and a play intent for the index.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(trackIndex)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio93370.this, audioService.getClass());
            startIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // Dropping the title view makes the next refreshPlaybackUi rewrite the title from the
            // service.
            trackTitleView = null;
            // When not bound, the same intent that started playback is used to bind; once bound,
            // the UI is refreshed right away.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even without a view, so saved state and the Stopped checks see the
        // latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps ringtone type 1, 2 or 4 to its display name and throws for any other value; callers
        // pass only these three.
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private boolean isPlaybackActive() {
        // True when the service's playlist is the same as ours by isSameAs. Most playback UI
        // updates and broadcasts are gated on this, so playback of another playlist leaves this
        // screen unchanged.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Only API 23 (M) and later need a runtime grant to write system settings; earlier
        // versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager phoneService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone; only a reported PHONE_TYPE_NONE
        // counts as none.
        return phoneService == null || phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
        // After a confirm dialog, the system settings screen for this package is opened with
        // request code 50; onActivityResult picks up the stored sound type and track when it
        // returns. Cancel and the negative button drop the request.
        this.pendingPermissionRequest = soundType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void refreshPlaybackUi() {
        // Updates only when the service is playing this playlist. The title is set only when the
        // title view has not been looked up yet. The progress runnable is removed before it is
        // reposted, so at most one update chain runs.
        if (audioService != null) {
            if (isPlaybackActive()) {
                if(audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String timeText = seekPosition != -1
                            ? TimeFormatter.format(seekPosition)
                            : "0:00";
                    setTimeText(timeText);
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.removeCallbacks(progressRunnable);
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is visible and play hidden only when playing and this playlist is active; in every
        // other case play shows and pause hides.
        boolean enabled = isPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabled) {
                if (playButton != null)
                    playButton.setVisibility(View.GONE);
            } else {
                if (playButton != null)
                    playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled) {
                if (pauseButton != null)
                    pauseButton.setVisibility(View.VISIBLE);
            } else {
                if (pauseButton != null)
                    pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void syncPlaylistWithService(Playlist parsed) {
        // Hands a newly loaded playlist to the service while keeping its place. If the service's
        // playlist does not match the current local one but is the same as the new one, its
        // current track is carried over. The service's index is trusted when that row is the
        // service's current item; otherwise the item is searched in the new list by identity, then
        // by uri. An unrelated service playlist is left alone.
        if(audioService != null && parsed != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.matches(this.playlist)) {
                    if (servicePlaylist.isSameAs(parsed)) {
                        int serviceIndex = servicePlaylist.getCurrentIndex();
                        int trackIndex = -1;
                        if (serviceIndex != -1) {
                            AudioItem serviceItem = servicePlaylist.getItem(serviceIndex);
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (AudioItem.areSame(serviceItem, currentItem))
                                trackIndex = serviceIndex;
                        }
                        if (trackIndex == -1) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                trackIndex = parsed.indexOf(currentItem);
                                if (trackIndex == -1) {
                                    trackIndex = parsed.indexOfUri(currentItem.uri);
                                }
                            }
                        }
                        if (parsed.isValidIndex(trackIndex))
                            parsed.setCurrentIndex(trackIndex);
                    } else {
                        return;
                    }
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist; a service with no playlist simply receives the new one.
                parsed.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(parsed);
            audioService.playerType = 3;
        }
    }

    private void expandPlaylist() {
        // Builds a seed playlist with the same settings as onCreate's direct build and stores it
        // in the manager, then sends EXPAND with the resource array ids and the file name.
        // SAVE_AFTER_EXPANDING is set, so PLAYLIST_EXPANDED arrives without a separate save. The
        // spinner runs until that broadcast or an ERROR_EXPANDING error.
        Intent expandPlaylistIntent =
                new Intent(
                        "com.pridetia.britishradio.Radio93370.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Radio93370_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path =
                "Radio93370/radio_playlist_461289_504518_93370";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName =
                getClass().getName();
        Playlist expandedPlaylist = expander.build();
        Radio93370_PlaylistManager.setPlaylist(expandedPlaylist);
        expandPlaylistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93370_track_files);
        expandPlaylistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93370_track_titles);
        expandPlaylistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93370_track_descriptions);
        expandPlaylistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93370_track_types);
        expandPlaylistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93370_playlist.json");
        expandPlaylistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        showRefreshSpinner();
    }

    private void showToast(String message) {
        // Empty or null messages are ignored.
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

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved preference comes first, then the playlist, then the service.
        SharedPreferences prefs = getAudioPreferences();
        // A stored name that matches no ShuffleMode constant makes valueOf throw.
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode playlistMode = savedMode != null
                ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if(playlist != null)
                playlistMode = playlist.shuffleMode;
            else {
                if(audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                }
                else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    private SharedPreferences getAudioPreferences() {
        // Named preferences that hold the shuffle and repeat modes; the list position and playback
        // state go to getPreferences instead.
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaybackState() {
        // Stores the first fully visible row (-1, when no row is fully visible, becomes 0) and,
        // with a playlist, its playback state name and current index.
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself is handed to the manager
        // through its static setPlaylist before the save starts.
        Intent savePlaylistIntent = new Intent(
                "com.pridetia.britishradio.Radio93370.PlaylistManager.action.SAVE",
                null,
                this,
                Radio93370_PlaylistManager.class);
        savePlaylistIntent.putExtra(
                "com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
                "Radio93370_playlist.json");
        Radio93370_PlaylistManager.setPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    private void refreshPlaylistView() {
        // The first call creates the adapter with this activity as its context, click listener and
        // context menu listener; later calls only swap in the new playlist. The list then scrolls
        // to the row saved by savePlaybackState, and any pending auto-play is consumed, with the
        // same rules as the service connection.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio93370));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences restoredState = getPreferences(Context.MODE_PRIVATE);
        if (restoredState != null) {
            int listIndex = restoredState.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if(autoPlayPending) {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist, so events from
            // another playlist leave this screen unchanged.
            if(!isPlaybackActive())
                return;
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant; valueOf throws for a null or
                // unknown name. Every handled state ends with a redraw of the list so row states
                // follow the service.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state)
                {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Stopped:
                        if(seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared, unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates missing the extra are shown as 0.
                int seekPosition;
                if(seekBar != null)
                {
                    seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped, any real text is blanked
                // unless the title already shows no_track, which matches the Stopped handling
                // above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.pridetia.britishradio.Radio93370.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same playlist as the old local one, so it keeps following the new
                // one.
                final boolean playlistActive =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                // A loaded playlist always starts with repeat OFF and with the shuffle mode from
                // getPlaylistMode.
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist parsed = Radio93370_PlaylistManager.getPlaylist();
                if(parsed != null)
                {
                    playlist = parsed;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is saved again right away, and the paused blink resumes if
                    // the service is paused on it.
                    savePlaylist();
                    if(playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaybackActive()) {
                        AudioService.PlaybackState pbState = audioService.getPlaybackState();
                        if (pbState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if("com.pridetia.britishradio.Radio93370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if("com.pridetia.britishradio.Radio93370.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean playlistActive =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                // Same handling as a loaded playlist, but without saving, since the expansion was
                // asked to save; the spinner is hidden whether or not a playlist came back.
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist parsed = Radio93370_PlaylistManager.getPlaylist();
                if(parsed != null)
                {
                    playlist = parsed;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if(playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            }
            else if("com.pridetia.britishradio.Radio93370.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.pridetia.britishradio.Radio93370.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs UI work, hiding the spinner; the status name must be
                // a PlaylistStatus constant for valueOf.
                String statusName = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }

        }
    }

    private void hideRefreshSpinner() {
        // Collapses the spinner action view when the menu item exists and always clears the flag.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.refreshSpinnerVisible = false;
    }

    private void showRefreshSpinner() {
        // With a menu item, the spinner shows at once and the flag stays false. Without one, the
        // flag is set so onCreateOptionsMenu shows the spinner once the menu is built.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        if(refreshMenuItem != null)
            refreshSpinnerVisible = false;
        else
            refreshSpinnerVisible = true;
    }
}
