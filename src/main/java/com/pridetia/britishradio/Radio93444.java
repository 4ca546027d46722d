/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * while an AudioCacheService handles downloads and a playlist manager service loads, expands and
 * saves the playlist file. onCreate either builds the playlist from resource arrays or asks the
 * manager to load it; the manager's broadcasts then swap in the new Playlist, reconcile it with
 * the service and refresh the adapter. onStart binds both services and registers three local
 * receivers, and onStop saves, unbinds and unregisters them. Player broadcasts update the title,
 * time and buttons only while the service plays this activity's playlist.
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
 * Activity that lists the tracks of its playlist and controls their playback.
 *
 * @see Radio93444_PlaylistManager
 * @see AudioService
 */
public class Radio93444 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /** Used internally to determine if the parent activity is reachable. */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    /** Last screen rotation. */
    private int lastRotation = -1;

    /** Background color of the music controls, taken from the toolbar swatch. */
    private int toolbarColor;

    /** Track to start playing once the service and the playlist are ready. */
    private int autoPlayTrack = -1;

    /** Manages the RecyclerView widget which shows the list of audio items in the playlist. */
    protected RecyclerView recyclerView;

    /** LayoutManager used by the {@link #recyclerView}. */
    protected LinearLayoutManager layoutManager;

    /** Refresh menu item, animated while the playlist is being expanded. */
    private MenuItem refreshItem;

    /** Flag to start the progress animation when the menu item is initially available. */
    private boolean progressPending;

    /** Flag to add the Refresh icon to the ActionBar. */
    private boolean needRefreshAction, playlistExpandable;

    /** Playlist instance behind this activity. */
    private Playlist playlist;

    /** Session used to communicate with the audio caching service. */
    private CacheSession cacheSession;

    /** Receiver for broadcasts of the audio player service. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Receiver for broadcasts of the ringtone service. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Receiver for broadcasts of the playlist manager service. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Reference to the local broadcast manager, required for receiving intents. */
    private LocalBroadcastManager broadcastManager;

    /** Local reference to the seek bar in our UI. */
    private SeekBar seekBar;

    /** Local reference to the TextView that displays the time elapsed. */
    private TextView timeCurrentView;

    /** Local reference to the TextView that displays the title of the current track. */
    private TextView trackTitleView;

    /** Local reference to the "play" ImageButton in our layout. */
    private ImageButton playButton;

    /** Local reference to the "pause" ImageButton in our layout. */
    private ImageButton pauseButton;

    /** Local reference to the "stop" ImageButton in our layout. */
    private ImageButton stopButton;

    /** Player type read from the preferences when the activity starts. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Text currently shown as the title of the current track. */
    private String statusText;

    /** The current toast, reused for following messages. */
    private Toast toast = null;

    /** Color used to tint button icons and text fields managed by this activity. */
    private int textColor = -0x20000001;

    /** Color derived from the toolbar theme and {@link #textColor}. */
    private int accentColor = -0x20000001;

    /** Reference to the service that plays our media; see {@link AudioService}. */
    private AudioService audioService;

    /** Flag which indicates if our audio service is bound to this activity. */
    private boolean audioServiceBound = false,

    /** Flag that indicates we've started binding to the service. */
    audioServiceBinding = false;

    /** Reference to the service that downloads the audio files; see {@link AudioCacheService}. */
    private AudioCacheService audioCacheService;

    /** Flag which indicates if our audio caching service is bound to this activity. */
    private boolean audioCacheBound;

    /** Flag used to show or hide the "set as ringtone" field in playlist context menus. */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean ringtoneEnabled = false;

    /** Flag used to show or hide the "set as notification sound" field in playlist context menus. */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean notificationEnabled = false;

    /** Flag used to show or hide the "set as alarm sound" field in playlist context menus. */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean alarmEnabled = false;

    /** Flag used to show or hide the "share" field in playlist context menus. */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean shareEnabled = true;

    /** Flag used to show or hide the "share" action in the main toolbar.  */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean showShareAction = true;

    /** Value passed to {@link ThemeColors} when building the default share text. */
    int defaultColor = -1;

    /** Flag used to blink the TextView which shows the time elapsed. */
    private boolean blinkVisible = false;

    /** Handler used to post the track info dialog updates to the main thread. */
    private final Handler handler = new Handler();

    /** Task that syncs the cache item states with the playlist. */
    private CacheSyncTask cacheSyncTask;

    /** Blinks the elapsed time while playback is paused. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the elapsed-time view once. The view is made visible when blinkVisible
        // was true before the flip, so two ticks make one off/on cycle. The blink only runs
        // between blinkTimer.start() on Paused and blinkTimer.stop() on Preparing, Stopped,
        // Playing or onStop, and each of those stop calls makes the view visible again.
        @Override
        public final void run() {
            // timeCurrentView is looked up lazily by setTimeText, so ticks that arrive before the
            // first time text was set do nothing and leave blinkVisible unchanged.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // The flag is toggled after it has been applied, so the next tick shows the
                // opposite state.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the seek bar and the time elapsed once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position and writes it to the seek bar, when one was found, and to the
        // time text. It then reposts itself one second later only while the service reports
        // playing. Once playback stops or pauses the chain ends by itself; updateNowPlayingUi
        // starts a new one and onStop removes any pending run.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has no position yet; the seek bar is
                    // still given -1 while the text falls back to "0:00" instead of a formatted
                    // time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The next run is queued on the seek bar here and on the time view in the
                    // branch below; the removeCallbacks calls in updateNowPlayingUi and onStop go
                    // through the time view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio93444.this.progressUpdater, 1000L);
                    }

                    return;
                }

                // Without a seek bar only the time text is updated, using the same -1 rule as
                // above.
                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio93444.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /** Listens for connections or disconnections with the audio player service. */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The binder is a ServiceBinder whose serviceRef holds the AudioService. After storing it
        // the UI is refreshed and a paused blink restarted. Then the two playlists are reconciled.
        // If the service already holds a non-empty list that isSameAs ours, the activity adopts
        // the service's instance, so both share one current index and state. If the service holds
        // no list or an empty one, ours is handed over. A different non-empty list is left alone.
        // Finally a pending auto play may fire.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() is read without a check; the null checks on audioService below let
            // the rest of the method cope with a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            // This runs before the playlist reconcile below, so it compares against the activity's
            // playlist as it was before any swap.
            updateNowPlayingUi();

            // A track left paused by an earlier session blinks again as soon as the activity
            // reconnects, since onStop stopped the blink.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Take over the service's copy if it holds the same list
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service's object replaces ours, so later isSameAs checks, the
                        // current index and the playback state all come from the single instance
                        // the service plays from.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // recyclerView is set in onCreate, which runs before onStart binds the
                        // service, so it is present here.
                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Covers both a service with no playlist and one with an empty list, so a
                    // freshly created service starts with this activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the default auto play of
                // the first track, and both flags are cleared so that neither fires again on a
                // later bind. As in the list refresh, either plays only when the service is
                // stopped, or paused on a different list.
                final boolean arePlaylistsIdentical = playlist.isSameAs(audioService.getPlaylist());
                // Worked cases: service stopped gives true; paused on our own list gives false, so
                // the user's paused track is left for them to resume; paused on another list gives
                // true; playing anything gives false.
                final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !arePlaylistsIdentical);
                // The return skips the autoPlayPending branch below, since both flags have just
                // been cleared.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // autoPlayPending is set in onCreate only for a fresh launch that did not come
                // from a notification, and it plays the first track, index 0.
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag changes; audioService keeps its reference, and the flag decides
        // whether playTrack binds again and whether onStop unbinds.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /** Listens for connections or disconnections with the audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The service comes from the binder's serviceRef. selectFile is called before
        // mergeAndDelete, and both receive fixed file names. audioCacheService is then read by the
        // context menu download actions, isCachedFileAvailable and CacheSyncTask.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93444_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The session is dropped together with the bound flag, so it must be set up again
            // after a later bind.
            audioCacheBound = false;
            cacheSession = null;
        }
    };

    /** Saves the last request code and the track position while permission is being requested. */
    private int pendingRequestCode = -1, pendingTrackPosition = -1;

    /**
     * Returns a short description of an AudioItem, to be shared.
     *
     * @param item An AudioItem for which a short description will be returned.
     * @return "Listening to" followed by the title, the artist, album and year if known, and
     * the URL of the item if it may be shared.
     */
    private String describeItem(AudioItem item) {
        // The description starts empty, so a null item, or one with neither title nor uri, still
        // yields the listening_to text formatted with an empty argument.
        String description = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String innerDescription = "";
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                // A field counts as present only when it is non-null and non-empty, so blank tags
                // never add stray commas.
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Worked examples for title "T": artist "A" and year "Y" give "T (A, Y)"; album
                // "B" and year "Y" give "T (B, Y)"; only year "Y" gives "T (Y)"; all three give "T
                // (A, B, Y)". With no artist, album or year the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    if (hasArtist) {
                        innerDescription += artist;

                        if (hasAlbum) {
                            innerDescription += ", " + album;
                        }
                        if (hasYear) {
                            innerDescription += ", " + year;
                        }
                    } else if (hasAlbum) {
                        innerDescription += album;

                        if (hasYear) {
                            innerDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        innerDescription += year;
                    }

                    title = title + " (" + innerDescription + ")";
                }

                // Remote items get their address appended after one space, e.g. "T (A, Y)"
                // followed by a space and the uri; local items share only the text, since their
                // address is local to the device.
                if (item.isRemote()) {
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    description = title;
                }
            } else {
                // Untitled items fall back to the bare uri, whether remote or not, and stay empty
                // when the uri is empty too.
                final String url = item.uri;

                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Asks for permission to write to external storage, or sets the sound right away if it
     * has already been granted.
     *
     * @param requestCode 1 for a ringtone, 2 for a notification sound, 3 for an alarm sound.
     * @param position Position of the AudioItem in the playlist.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        // The code and position are stored first because the permission flow is asynchronous: the
        // dialog listener and onRequestPermissionsResult read them back later to know which sound
        // to set on which item.
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The request reuses pendingRequestCode, so its result arrives in
                            // onRequestPermissionsResult under the same code 1, 2 or 3, which
                            // selects the sound type there.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Radio93444.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than OK, including Cancel, drops the pending
                                // request so a later result cannot set a sound the user declined.
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), actionListener, cancelListener);
            } else {
                // No explanation is needed, so the system prompt is shown directly; the answer
                // also arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // The codes match the context menu groups: 1 sets a ringtone, 2 a notification
                // sound, 3 an alarm sound; any other code does nothing.
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The sound was handled synchronously, so the pending state is cleared at once.
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the Playlist Manager service to load the saved playlist.
     *
     * @param maxAge Maximum age of the saved playlist, in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The action and the component both target the playlist manager. Its answers arrive as
        // broadcasts that PlaylistManagerReceiver handles: PLAYLIST_LOADED adopts the loaded list
        // and PLAYLIST_NOT_LOADED falls back to expandPlaylist. onCreate passes 24 hours, or 0
        // when a track info dialog was showing or pending.
        final Intent loadIntent = new Intent("com.pridetia.britishradio.Radio93444.PlaylistManager.action.LOAD", null, this, Radio93444_PlaylistManager.class);
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93444_playlist.json");
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /** Shows the track info dialog for the given item and stream metadata. */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The query state is cleared first, so onSaveInstanceState stops saving a pending item and
        // the progress dialog's cancel listener no longer cancels a finished task.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Posting moves the dialog calls to the handler's thread, the one that created the
            // activity, whatever thread delivered the metadata.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed rather than dismissed, so the next
                    // showDialog(3) creates it again and its onPrepareDialog starts a fresh query.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    // The scroll position is reset so new info opens at the top, and
                    // showingTrackInfo lets onPrepareDialog fill the dialog (id 2) before it
                    // appears.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Fills the track info fields from an item and its stream metadata, if any. */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;

        // The empty ShoutcastInfo is compared by identity, so only the shared empty() instance
        // counts as having no metadata.
        if (info != null && info != ShoutcastInfo.empty()) {
            final String separator = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, a blank line and the
            // song, e.g. "Station", two line separators, then "Song"; an empty song title leaves
            // only the item title.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // A non-zero status counts as online. The five lines are joined by the platform line
            // separator: status, current and unique listeners, peak, maximum and bitrate.
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            // An empty shoutcast text makes onPrepareDialog hide that whole section.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Streams provide no artist, album or year here, so these are cleared and onPrepareDialog
        // hides those rows instead of showing values from an earlier track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Receives the stream metadata of a track. */
    final class MetadataResultListener implements StreamMetadataTask.Listener {
        /**
         * The activity and item are held so the callback can write into the activity and name the
         * queried item.
         */
        private Radio93444 activity;
        private AudioItem item;

        MetadataResultListener(Radio93444 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * A null result, a non-ShoutcastInfo result or the empty instance all count as no
         * metadata. The address is then recorded in lastBadHtml, so the next request for the same
         * stream skips the network query in onPrepareDialog and shows the empty info straight
         * away.
         */
        @Override
        public void onMetadataLoaded(ShoutcastInfo input, String badHtml) {
            ShoutcastInfo info = null;

            // instanceof is false for null, so a null input also leaves info null.
            if (input instanceof ShoutcastInfo) {
                info = (ShoutcastInfo) input;
            }

            if (info == null || info == ShoutcastInfo.empty()) {
                // Remember the address so it isn't queried again
                activity.lastBadHtml = item.uri;
                info = ShoutcastInfo.empty();
            }

            activity.showTrackInfo(item, info);
        }
    }

    /** Closes the progress dialog when an asset could not be opened. */
    final class AssetErrorRunnable implements Runnable {
        /**
         * Posted from onPrepareDialog when an asset cannot be opened, so the progress dialog is
         * removed after the prepare call has returned.
         */
        Radio93444 activity;
        AudioItem item;

        AssetErrorRunnable(Radio93444 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // The item is kept but not used in run; only the progress dialog is removed.
            if (activity != null) {
                activity.removeDialog(3);
            }
        }
    }

    /** Closes the progress dialog when there is no track to query. */
    final class NoTrackRunnable implements Runnable {
        /**
         * Posted from onPrepareDialog when the progress dialog is prepared with no pending item,
         * such as after a restore that carried no item.
         */
        Radio93444 activity;

        NoTrackRunnable(Radio93444 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            if (activity != null) {
                activity.removeDialog(3);
            }
        }
    }

    /** Stores information about a track, to be displayed in a dialog. */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /** Used to save and restore the scroll position of the track info dialog. */
    int trackInfoScrollY;

    /** The item whose track info is being queried. */
    AudioItem pendingTrackItem;

    /** Task that queries the track info for {@link #pendingTrackItem}. */
    TrackInfoTask trackInfoTask;

    /** Last stream address that did not provide metadata; see {@link #isNewBadHtml(String)}. */
    volatile String lastBadHtml;

    /** Components used by the Track Info dialog; see {@link #onCreateDialog(int)} and
     * {@link #onPrepareDialog(int, Dialog)}. */
    boolean showingTrackInfo;
    /**
     * Set each time onCreateDialog(2) inflates the layout; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * @param url A stream address to check.
     * @return `true` if the address differs from the last one without metadata.
     */
    private boolean isNewBadHtml(String url) {
        // Worked cases: lastBadHtml null and url "u" gives true; lastBadHtml "u" and url "u" gives
        // false; a null url gives false.
        return (url != null && !url.equals(lastBadHtml));
    }

    /** Checks if the cached copy of a file exists on disk. */
    private boolean isCachedFileAvailable(String path) {
        // The path is mapped to its on-disk name by the cache service. The result is false while
        // that service is unbound or the path is null or empty.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /** Asks if we can modify system settings, required when changing ringtones. */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // The pending code and position are stored because the settings screen is a separate
        // activity, and onActivityResult must later know which sound to continue with.
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system screen where this package may be allowed to modify
                        // system settings. Request code 50 routes the return to onActivityResult,
                        // which checks canWriteSettings again and continues with the storage
                        // permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel or any other button drops the pending request.
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), actionListener, cancelListener);
    }

    /** Matches the playlist's current track with the one the service is playing, then hands
     * the playlist to the service. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new list exist. When the service holds a
        // list that matches neither our current one nor the new one, the service is left
        // untouched. When its list is the same as the new one, the service's current item is
        // located in the new list, the playback state is copied and the new list is handed over.
        // When the service holds no list, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service plays another activity's list, so it is not replaced by
                        // ours.
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service list's stored index is used only when it points at the item the
                    // service reports as current; otherwise the item is searched for in the new
                    // list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            // The item is looked up as an object first and then by uri, so a
                            // reloaded list whose items are new objects with the same addresses
                            // still finds the playing track.
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, from a missing item or a failed search, leaves the new
                    // list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The state is copied whenever the service has a list, so the adapter can show the
                // right playing or paused row.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /** Reuses the current toast, or makes one, to show a non-empty message. */
    private void showToast(String text) {
        // Null or empty text shows nothing. One Toast is reused, so quick repeated taps replace
        // the message rather than queuing a row of toasts.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio93444.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Tints the playback controls and texts.
     *
     * @param defaultColor The color to use, or -1 to take the text color of the toolbar theme.
     */
    private void applyThemeColor(int defaultColor) {
        // With -1 the text color comes from the primary color of the toolbar_theme attribute; if
        // that attribute does not resolve, textColor keeps its previous value. onCreate passes -1,
        // and onToolbarSwatchReady passes the swatch text color, which can also be -1.
        if (defaultColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(Radio93444.this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
                this.textColor = defaultColor;
            }
        } else {
            this.textColor = defaultColor;
        }

        // The accent starts as the text color and is replaced by the toolbar theme's accent when
        // the theme resolves, with the text color given as that call's second argument.
        this.accentColor = this.textColor;
        int themeResId = ThemeUtils.resolveAttr(Radio93444.this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId), this.textColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape from its alpha and replaces its color, so each icon is
            // drawn in the text color.
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.textColor);
        }
        final TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.textColor);
        }
        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Sets an item of the playlist as a ringtone, notification or alarm sound.
     *
     * @param position Position of the AudioItem in the playlist.
     * @param type One of the RingtoneManager sound types.
     */
    private void setRingtone(int position, int type) {
        // First, is there an external storage device available?
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The checks run in order: storage mounted, playlist present, valid item, not a live
            // stream, and telephony for ringtones. Each failure shows a long toast. On success the
            // item, the playlist folder and the type go to SetRingtoneService, whose answers come
            // back as broadcasts to SetRingtoneReceiver.
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams can't be set as a sound
                    if (item.type.isLiveStream()) {
                        // ringtoneTypeName throws for unknown types, but callers here pass only
                        // the three RingtoneManager constants.
                        Toast.makeText(Radio93444.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A device without telephony can't have a ringtone
                        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio93444.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent setRingtoneIntent = new Intent(Radio93444.this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(Radio93444.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio93444.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio93444.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /** Receives the track info read from an asset or a file. */
    final class TrackInfoCallbackListener implements TrackInfoTask.Listener {
        private Radio93444 activity;
        private AudioItem item;

        TrackInfoCallbackListener(Radio93444 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded(AudioItem input) {
            // No tags count as no metadata. The fields are read in order: title, album, artist,
            // year.
            final String[] metadata = (input != null) ? new String[]{input.title, input.album, input.artist, input.year} : new String[0];

            // The query state is cleared before the progress dialog is removed, so
            // onSaveInstanceState no longer saves this item as pending.
            activity.trackInfoTask = null;
            activity.pendingTrackItem = null;
            activity.removeDialog(3);

            // Worked case: tags give title "" and the item title is "T", so the dialog shows "T";
            // a non-empty tag title wins over the item title.
            activity.trackInfoTitle = (metadata.length > 0 && metadata[0] != null && metadata[0].length() > 0) ? metadata[0] : item.title;
            // The array has either 0 or 4 entries, so each index either exists or the field
            // becomes "". Null tags pass through as null, and onPrepareDialog hides null or empty
            // rows.
            activity.trackInfoAlbum = metadata.length > 1 ? metadata[1] : "";
            activity.trackInfoArtist = metadata.length > 2 ? metadata[2] : "";
            activity.trackInfoYear = metadata.length > 3 ? metadata[3] : "";
            // File info carries no stream section, so the shoutcast text is cleared to hide it.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /** Sets the shuffle mode of the playlists and saves it to the preferences. */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastString) {
        // The mode goes to the activity's playlist and to the service's, which may be the same
        // object after onServiceConnected adopted it. Saving it under PLAYLIST_MODE lets
        // getPlaylistMode return it later, so new lists from expandPlaylist or the manager
        // broadcasts keep the user's choice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preferences synchronously on this thread.
                editor.commit();
            }
        }

        // The options menu passes null and shows no toast; the shuffle indicator passes text to
        // confirm the new state.
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /** Sets the repeat mode of the service and the playlist and saves it to the preferences. */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        // The service gets the mode through setRepeatMode while the playlist field is set
        // directly, and the choice is saved under REPEAT_MODE in the same preferences file as the
        // shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /** Shows a confirmation dialog with the same listener on both buttons.
     *
     * @param message Text shown in the dialog.
     * @param listener Listener invoked from the positive or negative button.
     * @param cancelListener Listener invoked if the dialog is cancelled. */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE. Back or an outside tap reaches cancelListener
        // instead, so callers clear their pending state in both places.
        new android.support.v7.app.AlertDialog.Builder(Radio93444.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /** Shows the pause button and hides the play button if `playing` is set and our playlist
     * is the one being played; otherwise shows the play button and hides the pause button.
     *
     * @param playing Whether the player is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the player is playing and plays this activity's list, so playback
        // started by another activity still shows play here. Exactly one of the two buttons is
        // visible afterwards.
        boolean showPause = false;

        if (playing) {
            if (isPlayingCurrentPlaylist()) {
                showPause = true;
            }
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
     * @param type Ringtone type, either Ringtone, Notification Sound or Alarm Sound.
     * @return The display name of the ringtone type.
     */
    private String ringtoneTypeName(int type) {
        // Maps a RingtoneManager type to the label used in the error toasts of setRingtone.
        String ringtoneName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three sound types are valid; anything else is a caller error and
                // throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return ringtoneName;
    }

    /** Updates the text of the TextView indicating the time elapsed for the current
     * track. */
    private void setTimeText(String track) {
        // The view is looked up once and cached. If the layout has no time view the call does
        // nothing, which progressUpdater and the receivers depend on.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(track);
        }
    }

    /** @return The analytics event name of this activity. */
    private static String getEventName() {
        // Worked value: "Radio".toLowerCase() is "radio", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /** Starts the Playlist Manager service to expand the playlist. */
    private void expandPlaylist() {
        // A PlaylistExpander description is built and placed in the manager's static slot before
        // the EXPAND intent is sent. The receiver later reads that slot back through
        // getCurrentPlaylist. The expander uses the saved shuffle mode, repeat OFF, the AUTOMATIC
        // expand mode and this class as owner.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93444.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93444_PlaylistManager.class);

        Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
        expanderBuilder.path = "Radio93444/radio_playlist_461289_504518_93444";
        expanderBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expanderBuilder.shuffleMode = getPlaylistMode();
        expanderBuilder.repeatMode = Playlist.RepeatMode.OFF;
        expanderBuilder.ownerClassName = getClass().getName();

        Radio93444_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());
        // The track files, titles, descriptions and types go as resource array ids, and
        // SAVE_AFTER_EXPANDING asks for the result to be written to the same JSON file that
        // loadPlaylist reads.
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93444_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93444_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93444_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93444_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93444_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh spinner now, or marks it pending until the menu exists;
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        updateRefreshMenuItem();
    }

    /** Creates the list adapter, or hands it the current playlist, scrolls to the saved
     * position and starts a pending auto play. */
    private void refreshPlaylistAdapter() {
        // Returns early when called before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both the click and the context
        // menu listener; later calls only swap in the current playlist, so the adapter and its
        // listeners are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(Radio93444.this, this, this, playlist, R.layout.audio_list_row_radio93444));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private file, so listIndex is the position
        // savePlaybackState stored for this screen, separate from the modes kept in getPrefs.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The auto play rules match onServiceConnected. When the service is not bound yet both
        // flags survive, and onServiceConnected applies them once it connects.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean arePlaylistsIdentical = playlist.isSameAs(audioService.getPlaylist());

                // Only start when the player is stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !arePlaylistsIdentical)) {
                    playTrack(autoPlayTrack);
                }

                // Clearing autoPlayTrack and then falling through to clear autoPlayPending means
                // an explicit track also cancels the default play of track 0.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean arePlaylistsIdentical = playlist.isSameAs(audioService.getPlaylist());

                // Only start when the player is stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !arePlaylistsIdentical)) {
                    playTrack(0);
                }
            } else {
                // Neither flag is set, so nothing is left to clear.
                return;
            }

            autoPlayPending = false;
        }
    }

    /** Flag which remembers we have requested an auto play of the first track. */
    private boolean autoPlayPending, retainingInstance;

    /** @return The preferences holding the playlist and repeat modes. */
    private SharedPreferences getPrefs() {
        // Holds the PLAYLIST_MODE and REPEAT_MODE keys, separate from the activity-private file
        // used for the list position and player state.
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /** @return The shuffle mode for the playlist. */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws for a name that is not a ShuffleMode constant; the value is written only
        // by setPlaylistMode from mode.name(), so it reads back exactly.
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        // None saved: the playlist's mode, else the service's, else SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /** Action used to start the audio player service.
     *
     * @see #onStart() */
    private static final String INTENT_ACTION_PLAY_ENCLOSURE = "com.pridetia.britishradio.audio.action.START";

    /** Saves the first visible list position, the player state and the current track. */
    private void savePlaybackState() {
        // Nothing is saved until onCreate has set the layout manager.
        if (layoutManager != null) {
            int lastPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION is returned when no row is completely visible, for example with an empty
            // list, and it is stored as 0 so the restore scrolls to the top.
            if (lastPosition == RecyclerView.NO_POSITION) {
                lastPosition = 0;
            }

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", lastPosition);

                    // The player state name and current index are stored only when a playlist
                    // exists; the list index is stored regardless.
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
     * Starts playing the item at `position` and binds to the audio service if needed.
     *
     * @param position Position of the AudioItem to play.
     */
    private void playTrack(int position) {
        // The current index moves even when the service is not bound yet, so the list marks the
        // chosen row, but nothing is sent to the service in that case.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is read through the adapter, so this needs the adapter that
        // refreshPlaylistAdapter creates; before it exists no track starts.
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The service is started rather than only bound, and TRACK_INDEX tells it which item
            // of the handed-over list to play.
            final Intent intent = new Intent(audioService.getPlayAction(), null, Radio93444.this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateNowPlayingUi call set the title
            // again from the service's now playing text, since that method only sets it when the
            // view is unset.
            trackTitleView = null;

            // When not bound yet, binding with the same intent leads to onServiceConnected, which
            // refreshes the UI itself.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * statusText keeps the shown text so onSaveInstanceState can save it and the Stopped handling
     * can compare it with the no_track placeholder.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** @return `true` if our playlist is the one the audio service is playing. */
    private boolean isPlayingCurrentPlaylist() {
        // False when either side is missing. This test gates the receiver, the UI refresh and the
        // prev/next choice, so playback of another list never drives this screen.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /** Determines if the app is able to write to Settings; always true before API level 23. */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API level 23, so older devices skip the system
        // settings step entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final boolean canWrite = Settings.System.canWrite(Radio93444.this);
            return canWrite;
        } else {
            return true;
        }
    }

    /**
     * @return `true` if the device has telephony or its type is unknown, `false` otherwise.
     * @see TelephonyManager#PHONE_TYPE_NONE
     */
    private boolean isPhone() {
        // A device whose telephony service cannot be obtained is treated as a phone, so the
        // ringtone option stays available.
        final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager != null) {
            return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return true;
    }

    /** Swaps the refresh menu item for an indeterminate progress "spinner," or remembers to
     * do so once the menu item exists. **/
    private void updateRefreshMenuItem() {
        // expandActionView on the refresh item shows its animated action view. Without the item
        // yet, progressPending makes onCreateOptionsMenu call this again once it exists, and
        // onSaveInstanceState carries the flag across recreation.
        boolean showRefresh = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showRefresh = false;
        }

        progressPending = showRefresh;
    }

    /** Changes the refresh menu item back to its non-animated state. */
    private void stopRefreshAnimation() {
        // Clearing progressPending also stops a spinner that was still waiting for the menu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /** Shows the title and time elapsed of the current track and the play/pause buttons,
     * if our playlist is the one being played. */
    private void updateNowPlayingUi() {
        // Nothing is updated while the service plays another list, so this screen keeps its own
        // state.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only while the cached view is unset, which is the case after
                // onStart and after playTrack cleared it; in between, NOW_PLAYING_TEXT_CHANGED
                // broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int currentPosition = audioService.getPosition();

                if (currentPosition != -1) {
                    final String timeText = TimeFormatter.format(currentPosition);
                    setTimeText(timeText);
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // A pending update is removed first, so only one chain of updates runs.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                // With no current track only the time is reset; the title is left as it was.
                setTimeText("0:00");
            }

            // The buttons are refreshed even without a current track, so a stopped service shows
            // play.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Asks the Playlist Manager service to save our playlist. */
    private void savePlaylist() {
        // The playlist goes through the manager's static slot, like expandPlaylist, and the intent
        // names only the file to write.
        final Intent saveIntent = new Intent("com.pridetia.britishradio.Radio93444.PlaylistManager.action.SAVE", null, Radio93444.this, Radio93444_PlaylistManager.class);
        saveIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93444_playlist.json");
        Radio93444_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each option's menu item id is the row position, and onContextItemSelected reads it back.
        // Menu.FIRST is 1, so the groups are ringtone 1, notification 2, alarm 3, share 4 and
        // track info 6. With the flags as initialised here only track info and share are added.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            int resId;

            if (item != null) {
                // A missing item still gives a menu with the generic title, but without the track
                // info entry.
                menu.setHeaderTitle(item.title);

                // This will go into the "track info" Group ID of 6
                resId = R.string.audio_context_menu_track_info;
                menu.add(Menu.FIRST + 5, position, Menu.NONE, resId);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones need telephony, so the ringtone entry is hidden on devices where isPhone
            // is false.
            if (ringtoneEnabled && isPhone()) {
                resId = R.string.audio_context_menu_ringtone;
                menu.add(Menu.FIRST, position, Menu.NONE, resId);
            }

            if (notificationEnabled) {
                resId = R.string.audio_context_menu_notification_sound;
                menu.add(Menu.FIRST + 1, position, Menu.NONE, resId);
            }

            if (alarmEnabled) {
                resId = R.string.audio_context_menu_alarm_sound;
                menu.add(Menu.FIRST + 2, position, Menu.NONE, resId);
            }

            if (shareEnabled) {
                resId = R.string.audio_context_menu_share;
                menu.add(Menu.FIRST + 3, position, Menu.NONE, resId);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93444_activity_title);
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
        // The shared static checker tests whether the parent screen can be reached.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write settings screen. Its result code is ignored and the
        // permission is read directly instead. On success the flow continues with the storage
        // permission for the saved code and position; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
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
        // The transport buttons drive the service through start intents carrying its actions, so
        // they do nothing until the service is bound.
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Play hands our playlist to the service and starts at the playlist's current index, or at
        // 0 when there is no playlist, so it also takes playback over from another list.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent intent = new Intent(audioService.getPlayAction(), null, Radio93444.this, audioService.getClass());
                int position = 0;

                if (playlist != null) {
                    position = playlist.getCurrentIndex();
                }

                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause){
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, Radio93444.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, Radio93444.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays our list, it moves to the previous track itself. Otherwise
            // only the playlist's current index moves back and the list is redrawn to mark the new
            // row.
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getPrevAction(), null, Radio93444.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null){
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio93444.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Same rule as previous: the service advances when it plays our list; otherwise the
            // playlist advances with reason MANUAL and only the list is redrawn.
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, Radio93444.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null){
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio93444.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The toggle reads the saved mode, so it flips what was last chosen even when the
            // playlist object was replaced since.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat mode is taken from the playlist, so the button cycles through the modes.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // Worked cycle: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF,
            // each change confirmed by a toast.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu stored the row position as the item id, so -1 marks an item that is
        // not one of this list's options, and the superclass handles it.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId) {
            // Sound groups first get write settings access, then the storage permission. Example
            // on API 23 without access, group 2: requestWriteSettingsPermission(2, p), the
            // settings screen, onActivityResult(50), requestRingtonePermission(2, p), and
            // setRingtone(p, TYPE_NOTIFICATION). With the flag off, break leads to the final
            // return true, so the item is consumed without action.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }

                    return true;
                }
                break;

            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }

                    return true;
                }
                break;

            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }

                    return true;
                }
                break;

            // Share builds the text with describeItem; an empty result falls back to listening_to
            // formatted with the color name for defaultColor. Missing playlist or item shows an
            // error toast instead of a chooser.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    int stringRes = -1;

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String shareString = describeItem(audioItem);

                            if (shareString.length() == 0) {
                                final int formattedResId = R.string.listening_to;
                                final String color = ThemeColors.getColorName(Radio93444.this, defaultColor);
                                shareString = getString(formattedResId, color);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            stringRes = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        stringRes = R.string.error_no_playlist;
                    }

                    if (stringRes != -1) {
                        Toast.makeText(Radio93444.this, stringRes, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Track info only stores the item and shows the progress dialog; onPrepareDialog(3)
            // then starts the query that fills the info dialog.
            case 6:
                // Track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }

                return true;

            // Download and play sends the cache service a PendingIntent to AudioService. Besides
            // the index and player type, it carries the playlist id, the manager's action prefix,
            // the title when present and a second PendingIntent that loads the playlist file. Live
            // streams and non-downloadable items are skipped but still return true.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // PendingIntents with equal intents and the same request code are reused
                        // with their old extras, so each download takes a fresh code from
                        // RequestCodes.next() to keep its own TRACK_INDEX and title.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, Radio93444.this, AudioService.class);
                        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93444_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                        }

                        // Lets the service load the playlist file before playing
                        final Intent playlistIntent = Radio93444_PlaylistManager.loadIntent(Radio93444.this, "Radio93444_playlist.json");
                        // The load PendingIntent takes another fresh code, so it cannot collide
                        // with the play intent or with an earlier download's.
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio93444.this, RequestCodes.next(), playlistIntent, 0));

                        final PendingIntent startIntent = PendingIntent.getService(Radio93444.this, requestCode, playIntent, 0);

                        if (startIntent != null) {
                            // A bound cache service receives the call directly; otherwise the same
                            // request is sent as a DOWNLOAD intent with AUTOPLAY set and the
                            // PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, startIntent);
                            } else {
                                final Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", startIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(Radio93444.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                return true;

            // Download without play uses the same two routes, with AUTOPLAY false and no
            // PendingIntent; live streams are skipped.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!(audioItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }

                return true;

            // Cancel needs a bound cache service; without one it falls to break and the final
            // return true.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }

                break;

            // Play and resume share playTrack, which sends the play action with the row's index.
            case 14:
                // Play
            case 15:
                // Resume
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause applies only to the row that is current in the list the service is playing;
            // other rows fall through to break and the final return true.
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    boolean arePlaylistsIdentical = playlist.isSameAs(audioService.getPlaylist());

                    if (arePlaylistsIdentical && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getPauseAction(), null, Radio93444.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean arePlaylistsIdentical = playlist.isSameAs(audioService.getPlaylist());

                    if (arePlaylistsIdentical && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getStopAction(), null, Radio93444.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // On the current row of our playing list, reset stops playback and zeroes the cached
            // progress. On any other row only the progress is zeroed, which needs the cache
            // service. The list redraws whenever something was reset.
            case 18:
                // Reset progress
                boolean showAsStopped = false;

                if (audioService != null && playlist != null) {
                    boolean arePlaylistsIdentical = playlist.isSameAs(audioService.getPlaylist());

                    if (arePlaylistsIdentical && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        }

                        showAsStopped = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        showAsStopped = true;
                    }

                    if (showAsStopped) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;

            // Delete removes the cached file through the bound service, or through a DELETE intent
            // when unbound; the row itself stays in the playlist.
            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }

                        return true;
                    }
                }

                break;

            // Groups not listed here, such as 5 or 7 to 10, go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is fetched before onStart registers the three receivers with
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93444_activity_title);

        // Inflate the radio controls into their stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The radio controls are inflated into the stub. View.NO_ID as inflated id means the
        // inflated root keeps the id from its own layout.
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

        // The list view is required; setHasFixedSize tells RecyclerView that content changes do
        // not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultColor starts at -1 and is replaced once by the theme accent; the share fallbacks
        // pass it to ThemeColors.getColorName.
        if (defaultColor == -1) {
            defaultColor = ThemeColors.getAccentColor(Radio93444.this);
        }

        // Set when the track info dialog was showing or being prepared
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                trackInfoPending = true;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean gettingAutoplayExtra = false;
        Intent intent = getIntent();

        if (intent != null) {
            // Only a fresh launch reads AutoPlayTrack, so recreation after rotation does not
            // replay the requested track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            gettingAutoplayExtra = intent.getBooleanExtra("fromNotification", false);
        }

        // Worked case: a fresh launch without fromNotification sets autoPlayPending, and track 0
        // plays once the service is bound and stopped; a restore or a notification launch leaves
        // it false.
        autoPlayPending = savedInstanceState == null && !gettingAutoplayExtra;

        // Load or build the playlist unless the manager already holds one
        if (!Radio93444_PlaylistManager.isLoading(Radio93444.this)) {
            playlistExpandable = Playlist.isExpandable(Radio93444.this, R.array.Radio93444_track_types, R.array.Radio93444_track_files);

            // Expandable lists are loaded from the saved JSON file, and an old or missing file
            // leads through PLAYLIST_NOT_LOADED to expansion. Other lists are built here from the
            // resource arrays and shown at once.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 3600000 ms is one hour, so the limit is 86,400,000 ms.
                long maxAge = 3600000L * 24L; // 24 hours

                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(Radio93444.this);
                expanderBuilder.path = "Radio93444/radio_playlist_461289_504518_93444";
                expanderBuilder = expanderBuilder.withResources(Radio93444.this,
                        R.array.Radio93444_track_files, R.array.Radio93444_track_titles, R.array.Radio93444_track_descriptions, R.array.Radio93444_track_types);
                expanderBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expanderBuilder.shuffleMode = getPlaylistMode();
                expanderBuilder.repeatMode = Playlist.RepeatMode.OFF;
                expanderBuilder.ownerClassName = getClass().getName();
                this.playlist = expanderBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after a restore they already came from
            // the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Radio93444.this, R.array.Radio93444_track_types, R.array.Radio93444_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running in the manager shows the spinner again.
            if (Radio93444_PlaylistManager.isExpanding(Radio93444.this)) {
                updateRefreshMenuItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        {
            final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null) {
                lastRotation = display.getRotation();
            }
        }

        // -1 takes the toolbar theme's colors; onToolbarSwatchReady repaints later with the swatch
        // colors.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Two managed dialogs share this activity: 2 is the track info dialog and 3 the
        // indeterminate progress shown while the info is fetched.
        switch (id) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(Radio93444.this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(Radio93444.this)
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState stops saving the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                // Getting track info
                final ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the running query with interruption and
                        // removes the dialog so it is created fresh next time; without a task the
                        // cancel only dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return gettingInfoDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is forced into the toolbar, and the refresh item exists only for
        // expandable lists.
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Once the refresh item exists, a spinner requested earlier through progressPending is
        // started on it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                updateRefreshMenuItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask does not call onPostExecute, so the listener cannot touch this
        // destroyed activity through a finished query.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(Radio93444.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The list position and state are saved first, so refreshPlaylistAdapter scrolls back
            // to the same row when the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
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
                String shareString = "";

                // Prefer the track the audio service is playing
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String track = audioService.getNowPlayingText();

                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, track);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += currentItem.uri;
                    }
                } else {
                    // Without a current service track, the playlist's current item is described
                    // the same way as the context menu share.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareString = describeItem(currentItem);
                    }
                }

                if (shareString.length() == 0) {
                    final int formattedResId = R.string.listening_to;
                    final String color = ThemeColors.getColorName(Radio93444.this, defaultColor);
                    shareString = getString(formattedResId, color);
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also receives them and
            // decides the return value.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Radio93444.this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }

        handled = super.onOptionsItemSelected(item);

        if (handled) {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the list position and player state current even when the
        // activity is later killed without onStop.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Id 2 fills the info view from the trackInfo fields; id 3 starts the query that will fill
        // them.
        switch (id) {
            case 2:
                // Only filled while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (title != null) {
                        final String dialogInfo = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        title.setText(dialogInfo);
                    }

                    final View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section, artist, album, year, shoutcast and description, shows its
                    // heading, divider and text only when its field is non-empty. File info
                    // therefore shows tags, and stream info shows the listener data.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the view has laid out its
                                // new text; scrolling before layout would be limited by the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Live streams query stream metadata unless the address failed before. Files read
                // their tags, either from an asset descriptor or, for other addresses, through
                // StreamInfoTask. Every path that starts no task posts a runnable that removes
                // this dialog.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;

                    if (item.type.isLiveStream()) {
                        // An address recorded in lastBadHtml is not queried again; the empty info
                        // is shown at once.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;

                            final MetadataResultListener callbackListener = new MetadataResultListener(Radio93444.this, item);
                            StreamMetadataTask streamTask = new StreamMetadataTask(callbackListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                        } else {
                            // This address gave no metadata before, don't query it again
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        final TrackInfoCallbackListener callbackListener = new TrackInfoCallbackListener(Radio93444.this, item);

                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callbackListener);
                            trackInfoTask = assetTask;

                            try {
                                String relativePath = item.uri;
                                final String folder = (playlist != null) ? playlist.folder : null;

                                // Assets are stored under the playlist's folder, so folder F and
                                // uri U open F/U, and an empty folder leaves U as is.
                                if (folder != null && !"".equals(folder)) {
                                    relativePath = folder + "/" + relativePath;
                                }

                                final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(relativePath);

                                assetTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                final Handler handler = this.handler;

                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(Radio93444.this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callbackListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // No pending item, for example after a restore without one, leaves nothing to
                    // query, so the dialog is removed.
                    if (handler != null) {
                        handler.post(new NoTrackRunnable(Radio93444.this));
                    }
                }

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestRingtonePermission and select the sound type, while the
        // item position comes from pendingTrackPosition. An empty result array counts as not
        // granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending state is cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to a stopped activity reloads the list according to the manager's saved
        // status: EXPANDED expands again and SAVED reloads the file with the 24-hour limit.
        // Non-expandable lists are left as built.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Radio93444_PlaylistManager.readStatus(Radio93444.this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 3600000L * 24L; // 24 hours
                loadPlaylist(maxAge);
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

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // The keys mirror those read in onCreate, including the odd LastBad7Html spelling, so both
        // sides must change together.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read live from the dialog, so a restore reopens the description
        // where the user left it.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start, so changes made elsewhere take
        // effect when returning.
        playerType = PodcastPreferences.getPlayerType(this);

        // The binding flag stops a second bind while the first is still connecting;
        // onServiceConnected sets the bound flag and onStop resets both.
        if ((!audioServiceBound && !audioServiceBinding)) {
            audioServiceBinding = true;
            final Intent intent = new Intent(INTENT_ACTION_PLAY_ENCLOSURE, null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start, matching its unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when none exists, and onStop unregisters
        // and clears it, so exactly one instance is active between onStart and onStop.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93444.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93444.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93444.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the screen at once when the service reference is already set; otherwise
        // onServiceConnected does it.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless the manager is saving already.
        if (playlistExpandable && !Radio93444_PlaylistManager.isSaving(Radio93444.this)) {
            savePlaylist();
        }

        // The sync task reads the cache service, which is unbound just below, so it is cancelled
        // first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The bound and binding flags are reset together, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(playerConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        unbindService(cacheConnection);
        audioCacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The updates restart through updateNowPlayingUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Clearing the title view forces updateNowPlayingUi to set the title again after the next
        // start, and the seek bar is looked up again when a Stopped broadcast arrives.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBgColor, int swatchTextColor) {
        // A background of -1 means the swatch gave no color, so the controls keep their
        // background; the text color goes through applyThemeColor, where -1 falls back to the
        // theme.
        if (swatchBgColor != -1) {
            toolbarColor = swatchBgColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Receives the broadcasts of the audio service. **/
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service plays this activity's list, so playback
         * from another screen never changes this one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // valueOf requires the extra to name a PlaybackState constant; a missing or
                // unknown name throws.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the new title, the pause button and a steady 0:00, since the
                    // blink is stopped and the seek bar reset.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Stopped clears the title unless it already shows the no_track
                        // placeholder, so a stopped player shows either the placeholder or
                        // nothing.
                        if (statusText != null) {
                            boolean hasTrackTitle = !statusText.equals(getString(R.string.no_track));

                            if (hasTrackTitle) {
                                setTrackTitle("");
                            }
                        }

                        break;

                    // Playing restarts the progress chain through updateNowPlayingUi and ends any
                    // blink.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused shows play and starts the blink; the time keeps its last value
                    // because progressUpdater stops reposting once playback is no longer playing.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the rows show the new playing or paused
                // marks.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and the text take the same position; the extra defaults to 0
                    // when it is missing.
                    final int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    final String timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                } else {
                    final int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    final String timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // Worked cases: empty text shows the no_track placeholder; text "Song" while the
                // service is stopped and the title is not the placeholder shows ""; otherwise
                // "Song" is shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        boolean hasTrackTitle = !statusText.equals(getString(R.string.no_track));

                        if (hasTrackTitle) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message leaves the title
                // unchanged.
                final String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Receives the broadcasts of the ringtone service. **/
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Receives the broadcasts of the playlist manager service. **/
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The service check runs before playlist is replaced, so it compares against the old
            // list. The loaded list then takes the saved shuffle mode and repeat OFF, is
            // reconciled with the service, shown, saved and handed over when the service had no
            // list or ours.
            if ("com.pridetia.britishradio.Radio93444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoPlayServiceRunning = false;

                // Hand the new playlist to the service if it has none or plays ours
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        autoPlayServiceRunning = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio93444_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    savePlaylist();

                    // The flag is only set when audioService was non-null above, so the reference
                    // can be used here.
                    if (autoPlayServiceRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A list that arrives while the service is paused on it restarts the blink, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        final AudioService.PlaybackState playerState = audioService.getPlaybackState();

                        if (playerState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the explicit save and the UI refresh, and the
                // spinner stops whether or not a list arrived.
                boolean autoPlayServiceRunning = false;

                // Hand the new playlist to the service if it has none or plays ours
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        autoPlayServiceRunning = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist expandedPlaylist = Radio93444_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (autoPlayServiceRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.pridetia.britishradio.Radio93444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update
            } else if ("com.pridetia.britishradio.Radio93444.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status must name a PlaylistStatus constant; only an expanding error
                    // changes the UI, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Brings the states of the cache items in line with the disk and the player. **/
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground dereferences it at once.
         */
        Radio93444 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Makes cache states agree with the disk and the player. A cached flag survives only
            // when caching is enabled and the file exists; a DOWNLOADED item gets the flag when
            // its file exists and returns to NONE otherwise. QUEUED items download when auto
            // download is on, and a PLAYING or STREAMING item that is not the service's current
            // one becomes STOPPED. The result tells onPostExecute whether to redraw.
            boolean hasUpdatedItems = false;
            final Playlist currentPlaylist = activity.playlist;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean diskCacheSet = CacheSettings.isCacheEnabled();
                final boolean streamDownloadSet = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The comparison reads activity.playlist again instead of currentPlaylist, so a
                    // playlist swapped in while this runs changes the result.
                    final boolean arePlaylistsIdentical = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // On another list the empty item stands in, so no row matches the stream.
                    final AudioItem streamItem = arePlaylistsIdentical ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();

                    // Cancellation is checked on each step, so onStop's cancel ends the loop
                    // early.
                    for (int position = 0; position < size && !isCancelled(); position++) {
                        final AudioItem item = activity.playlist.getItem(position);

                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        final boolean hasStream = item.isSameAs(streamItem);

                        if (activity.audioCacheService.hasItem(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.cached) {
                                // Worked case: cached set but caching disabled, so the flag is
                                // cleared and the row counts as changed.
                                if (!(diskCacheSet && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    hasUpdatedItems = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (diskCacheSet && activity.isCachedFileAvailable(uri)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                hasUpdatedItems = true;
                            }

                            final CacheItem.CacheState cacheItemStatus = cacheItem.state;

                            if (streamDownloadSet && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheItemStatus == CacheItem.CacheState.PLAYING || cacheItemStatus == CacheItem.CacheState.STREAMING) && (!arePlaylistsIdentical || !hasStream)) {
                                // The item is no longer being played
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                hasUpdatedItems = true;
                            }
                        }

                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // live player, overriding what the loop set above.
                        if (arePlaylistsIdentical && hasStream) {
                            final CacheItem.CacheState playState;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                playState = CacheItem.CacheState.PAUSED;
                            } else {
                                // A stopped player leaves the item's state as the loop left it.
                                continue;
                            }

                            activity.audioCacheService.setItemStatus(uri, playState);
                            hasUpdatedItems = true;
                        }
                    }
                } else {
                    // Without a player only the flag and file rules apply; no play states are
                    // touched.
                    final int size = activity.playlist.size();

                    for (int position = 0; position < size && !isCancelled(); position++) {
                        final AudioItem item = activity.playlist.getItem(position);

                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;

                        if (activity.audioCacheService.hasItem(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.cached) {
                                if (diskCacheSet && activity.isCachedFileAvailable(uri)) {
                                    continue;
                                }

                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (diskCacheSet && activity.isCachedFileAvailable(uri)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            hasUpdatedItems = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(hasUpdatedItems);
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            Boolean modified = (Boolean) resultObject;

            // A cancelled run or one that changed nothing leaves the list alone; otherwise the
            // redraw happens on the main thread.
            if (isCancelled() || !modified) {
                return;
            }

            if (activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /** Receives the broadcasts of the audio cache service. **/
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
