/*
 * Shows one radio playlist in a RecyclerView with a play, pause and stop control bar, and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks downloaded copies.
 * The playlist arrives asynchronously: onCreate either builds it directly from resource arrays or
 * asks Radio93246_PlaylistManager to load the stored JSON file, falling back to expanding it from
 * resources. The manager answers with a local broadcast, and the playlist itself is read from the
 * manager's static slot. onStart binds both services and registers three local-broadcast
 * receivers, and onStop unbinds and unregisters them, so receivers only deliver between those two
 * calls. Auto-play of a first or requested track happens in refreshAdapter or onServiceConnected,
 * whichever runs with both the playlist and the service present.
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
 * The activity is its own row click listener, row context-menu listener and click listener for the
 * control buttons, which is why refreshAdapter passes this three times to the AudioListAdapter
 * constructor and onCreate passes this to each button's setOnClickListener.
 */
public class Radio93246 extends AndromoActivity implements AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * File name handed to the playlist manager for loading, saving and expanding, and to
     * createLoadIntent on the download-and-play path, so a playlist stored by one of these calls
     * is the one the others read.
     */
    private static final String STORED_PLAYLIST_NAME = "Radio93246_playlist.json";

    /**
     * Actions matched by AudioServiceReceiver; onStart builds its IntentFilter from exactly these
     * five strings, so a broadcast sent under any other action never reaches the receiver.
     */
    private static final String STATE_CHANGED = "com.pridetia.britishradio.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED = "com.pridetia.britishradio.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED = "com.pridetia.britishradio.broadcast.TRACK_CHANGED";
    private static final String ERROR_CHANGED = "com.pridetia.britishradio.broadcast.ERROR";
    /**
     * Result actions from SetRingtoneService, registered in onStart for SetRingtoneReceiver;
     * setRingtoneFor is what starts that service.
     */
    private static final String RINGTONE_SET = "com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.pridetia.britishradio.SetRingtoneService.ERROR";

    /**
     * Replies from Radio93246_PlaylistManager to the LOAD, EXPAND and SAVE requests sent by
     * loadPlaylist, expandPlaylist and savePlaylist; PlaylistManagerReceiver dispatches on them.
     */
    private static final String PLAYLIST_LOADED = "com.pridetia.britishradio.Radio93246.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.pridetia.britishradio.Radio93246.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.pridetia.britishradio.Radio93246.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.pridetia.britishradio.Radio93246.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys read from the audio service's broadcasts; PLAYER_TYPE is also written into the
     * play intent and the bind intent, and every place that puts it here uses the value 3.
     */
    private static final String NOW_PLAYING_TEXT = "com.pridetia.britishradio.extra.NOW_PLAYING_TEXT";
    private static final String ERROR_MESSAGE = "com.pridetia.britishradio.extra.ERROR_MESSAGE";
    private static final String PLAYER_TYPE = "com.pridetia.britishradio.extra.PLAYER_TYPE";

    /**
     * Bundle keys: onSaveInstanceState writes each of them and onCreate reads each one back, so
     * new saved state needs a key handled in both places.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_REFRESH = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Bundle key for the status line text, which onCreate restores through setTrackTitle.
     */
    private static final String STATUS_TEXT = "StatusText";

    /**
     * These three codes serve as context menu group ids, as runtime permission request codes and
     * as the action selector in requestRingtonePermission, so a menu choice flows through to the
     * matching case of onRequestPermissionsResult. They must stay distinct from each other and
     * from the literal group ids 4, 6 and 11 to 19 handled in onContextItemSelected.
     */
    private static final int PERM_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERM_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERM_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; TRACK_INFO_WAITING is
     * the spinner shown while a lookup runs and TRACK_INFO the result dialog that replaces it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAITING = 3;

    /**
     * Request code for the system write-settings screen, started from
     * requestWriteSettingsPermission and matched in onActivityResult.
     */
    private static final int WRITE_PERMISSION_CODE = 50;

    /**
     * One static helper shared by every instance of the activity; isParentReachable is its only
     * caller here.
     */
    private static ParentChecker sharedHelper = new ParentChecker();

    /**
     * Receivers are created and registered in onStart only when their field is null, and onStop
     * unregisters them and sets the field back to null, which keeps each one registered at most
     * once.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onServiceConnected and cleared in onDestroy; many methods check it for null because
     * clicks, broadcasts and playlist replies can arrive before the bind completes.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True while a bindService call is outstanding, so onStart and playTrack do not issue a second
     * bind before onServiceConnected runs.
     */
    private boolean serviceBinding = false;

    /**
     * Connection flag for the cache service, set and cleared by its connection callbacks and
     * cleared again in onStop after unbinding.
     */
    private boolean cacheBound;
    private CacheSession cacheSession;
    private AudioCacheService audioCacheService;
    /**
     * Background task that reconciles cache entries with files on disk; onStop cancels it and
     * drops the reference.
     */
    private Radio93246.CacheSyncTask cacheSyncTask;

    /**
     * Connection for AudioCacheService; onStart binds it on every start and onStop unbinds it on
     * every stop, so the two calls stay paired.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        /**
         * When we disconnect completely from the cache service.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }

        /**
         * When we connect completely to the cache service.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The cast succeeds only when the binder is the service's own ServiceBinder, and
            // serviceRef yields the service object, so later calls go straight to it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            // select file
            audioCacheService.selectFile("audio_cache.dat");

            // merge in the old cache file of this activity
            audioCacheService.mergeAndDelete("Radio93246_cache.dat");
        }
    };

    /**
     * Found in onCreate; playTrack, the broadcast handlers and several click handlers call
     * getAdapter on it directly, so they rely on that lookup.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the playlist is produced by the playlist manager from resource arrays; restored from
     * the bundle and consulted by onCreate, onRestart and onStop to load, reload and save it.
     */
    private boolean playlistExpandable;

    /**
     * True on a fresh start that was not launched from the notification; refreshAdapter or
     * onServiceConnected clears it once both a playlist and the service exist, so track 0
     * auto-plays at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance during a configuration change
     * and reset in onPause.
     */
    private boolean retainingConfig;

    // These are for the toolbar refresh action (shows a spinner when refreshing the playlist)
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner is wanted while the menu item does not exist yet;
     * onCreateOptionsMenu applies it, and the value is saved in the bundle.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    // Flag that the track info dialog is showing
    boolean showingTrackInfo;

    /**
     * Item whose track info is being fetched; set before the waiting dialog is shown, read by
     * onPrepareDialog to start the lookup, and parcelled in onSaveInstanceState so a recreated
     * activity can restart it.
     */
    AudioItem pendingTrackItem;

    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    /**
     * Index from the AutoPlayTrack intent extra, read only on a fresh create; -1 means no specific
     * track, and the auto-play code resets it to -1 after deciding.
     */
    private int autoPlayTrack = -1;

    /**
     * -1 until onCreate resolves the theme accent color; the share code passes it to
     * ThemeColors.getColorName for its fallback text.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * themeColor and secondaryColor keep these defaults until applyToolbarColors resolves colors
     * from the toolbar theme.
     */
    private int themeColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    // Fields for handling the track info stuff
    String trackInfoTitle;
    /**
     * These fields feed the track info dialog: showTrackInfo or AssetTrackInfoListener fills them,
     * onPrepareDialog copies them into the views, and they are saved in the bundle so the dialog
     * survives recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text given to setTrackTitle; saved in the bundle and compared with the no_track string
     * when playback stops.
     */
    private String statusText;

    /**
     * Written by StreamTrackInfoListener from the metadata task's callback and read on the UI
     * thread by isNewBadHtml; volatile makes that write visible across threads.
     */
    volatile String lastBadHtml;

    /**
     * Flipped by each blinkRunner tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;

    private static boolean enabled = true;
    /**
     * Action code and track index carried across the asynchronous permission steps; -1 means
     * nothing is pending, and grants, refusals, cancels and completions each reset both fields.
     */
    private int pendingPermRequest = -1;
    private int pendingPermTrack = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the current one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog, filled in onPrepareDialog
     * and read for its scroll position in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Running track info lookup; cancelled by onDestroy and by cancelling the waiting dialog, and
     * cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Scroll offset that onPrepareDialog restores into the description's ScrollView; 0 for a
     * freshly shown dialog.
     */
    int trackInfoScrollY;
    /**
     * Gates for the context menu entries: onCreateContextMenu adds an entry only when its flag is
     * true, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether onCreateOptionsMenu keeps the share item as an always-visible action or removes it.
     */
    private boolean showShareAction = true;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the UI
     * thread; showTrackInfo and the lookup error paths use it to touch dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * The list shown by the adapter; loading, expanding and onServiceConnected can replace it, the
     * last one with the service's own object when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Views are looked up lazily on first use; onStop sets trackTitleView and seekBar to null so
     * they are found again, and a null trackTitleView also tells updateUi to refresh the title.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;


    /**
     * @return the parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    } // end getParentClassNamesArray



    /**
     * Runs when an item in the recycler view is clicked.
     *
     * @param position The position of the view that was clicked.
     */
    @Override
    public void onItemClick(int position) {

        // ignore invalid positions
        if (position < 0) {
            return;
        }
        // playTrack selects the row on the playlist and starts it only when a service reference is
        // held.
        playTrack(position);

        // analytics event name and label
        getEventName();
        getActivityTitleForAnalytics();
    } // end onItemClick


    /**
     * When the user clicks on an item, create the context menu depending on which options they
     * are allowed to see.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The menu item id is the row position and the group id is the action, which
        // onContextItemSelected decodes with getItemId and getGroupId; an invalid position gets no
        // menu entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info lookup and is offered only when the row has an item
                // to look up.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone needs a phone radio; hasCellularNetwork also answers true when no
            // TelephonyManager is available.
            if (ringtoneAllowed && hasCellularNetwork()) {
                menu.add(PERM_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(PERM_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(PERM_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    } // end onCreateContextMenu


    /**
     * Build the "listening to" text for the specified track.
     */
    private String describeNowPlaying(AudioItem track) {
        // Starts empty, so a null track, or one with neither title nor uri, yields the
        // listening_to text with an empty argument.
        String nowPlaying = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotYear = year != null && year.length() > 0;

                // Parenthesised details join the non-empty parts with commas in artist, album,
                // year order; for example title Song with artist A and year 1999 but no album
                // gives Song (A, 1999), and title Song with only album B gives Song (B).
                if (gotArtist || gotAlbum || gotYear) {
                    title += " (";
                    if (gotArtist) {
                        title += artist;
                        if (gotAlbum) {
                            title += ", " + album;
                        }
                        if (gotYear) {
                            title += ", " + year;
                        }
                    } else if (gotAlbum) {
                        title += album;
                        if (gotYear) {
                            title += ", " + year;
                        }
                    } else if (gotYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote tracks get their uri appended after a space, so a shared message points
                // at the stream itself.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }

                nowPlaying = title;
            } else {
                // Without a title the uri alone is used, if it is non-empty.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = track.uri;
                }
            }
        }

        // The result is formatted into the listening_to string resource.
        return getString(R.string.listening_to, nowPlaying);
    }


    /**
     * Check for permission to save the radio stream as a ringtone/notification/alarm.
     */
    private void requestRingtonePermission(int whichTrackAction, int track) {
        // Pending fields are set first because both the rationale dialog and the permission result
        // arrive later and read these fields instead of the parameters.
        pendingPermRequest = whichTrackAction;
        pendingPermTrack = track;
        // Three outcomes: explain and then ask, ask directly, or, when storage permission is
        // already granted, set the sound immediately in the else branch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The action code doubles as the request code, so
                                        // onRequestPermissionsResult can tell which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Radio93246.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermRequest = -1;
                                        pendingPermTrack = -1;
                                        break;
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermTrack = -1;
                            }
                        });
            } else {
                // Asked directly when no rationale is due; the result and the pending track index
                // are handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        whichTrackAction);
            }
        } else {

            // Maps each action code to its RingtoneManager type; any other code sets nothing but
            // still clears the pending fields.
            switch (whichTrackAction) {
                case PERM_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtoneFor(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERM_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtoneFor(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERM_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtoneFor(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = -1;
            pendingPermTrack = -1;
        }
    }


    /**
     * Start loading the playlist in the background.
     */
    private void loadPlaylist(long maxAge) {
        // maxAge is in milliseconds; the manager replies with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver expand the playlist
        // from resources instead.
        Intent loadIntent = new Intent("com.pridetia.britishradio.Radio93246.PlaylistManager.action.LOAD", null, this, Radio93246_PlaylistManager.class);
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", STORED_PLAYLIST_NAME);
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }


    /**
     * Shows the dialog that has information based on the current song.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        // clear task because we're done running it
        trackInfoTask = null;
        // Both fields are cleared on the calling thread before the UI work is posted, so
        // cancelling the waiting dialog after this point finds no task to cancel.
        pendingTrackItem = null;

        if (handler != null) {
            // Dialog work is posted to the handler because this method is reached from lookup
            // callbacks, and the handler runs the runnable on the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio93246.this.removeDialog(DIALOG_TRACK_INFO_WAITING);

                    String metadata = "";

                    // The comparison with ShoutcastInfo.empty() is by reference, so only that
                    // exact object skips the metadata; onPrepareDialog passes it when the url
                    // equals lastBadHtml.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            // With a song title the dialog title becomes the item title, a blank
                            // line, then the song title.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status selects the online text; the five lines are status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        metadata = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = metadata;

                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog builds the dialog through onCreateDialog the first time and runs
                    // onPrepareDialog on every show, which copies these fields into the views.
                    Radio93246.this.showDialog(DIALOG_TRACK_INFO);

                    // check html
                    isNewBadHtml(item.uri);
                }
            });
        }
    }



    /**
     * Show a confirm dialog with the specified message buttons
     * and call the listener when a button is clicked.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so callers switch on which to tell BUTTON_POSITIVE
        // from BUTTON_NEGATIVE; backing out of the dialog goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Updates the play/pause buttons in the toolbar.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Pause is shown only when the service is playing this very playlist; while it plays
        // another playlist this screen still offers play.
        boolean showPausePlayback = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPausePlayback) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPausePlayback) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * @return true if the url differs from the last url whose html was bad.
     */
    private boolean isNewBadHtml(String url) {
        // Returns false for a null url or for a url equal to lastBadHtml; for example, if
        // lastBadHtml holds url X, a lookup of X returns false and onPrepareDialog opens the
        // dialog without fetching again, while url Y returns true.
        boolean newBadHtml = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                newBadHtml = true;
            }
        }

        return newBadHtml;
    }


    /**
     * Shows the specified message in a Toast.
     */
    private void showToast(String message) {
        // Null or empty messages show nothing, which lets setPlaybackMode and setRepeatMode pass
        // null to change the mode silently.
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
     * Request permission to change the system settings.
     */
    private void requestWriteSettingsPermission(int whichTrackAction, int track) {
        // Pending fields outlive this call: after the settings screen returns, onActivityResult
        // uses them to continue into requestRingtonePermission, or clears them if writing is still
        // not allowed.
        pendingPermRequest = whichTrackAction;
        pendingPermTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: data uri opens the write-settings page for this
                                // application rather than the general list.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                startActivityForResult(intent, WRITE_PERMISSION_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingPermTrack = -1;
                                break;
                            default:
                                pendingPermRequest = -1;
                                pendingPermTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermTrack = -1;
                    }
                });

    }



    /**
     * Set the shuffle mode and show a message about it if a message was given.
     */
    private void setPlaybackMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is set on both the activity's playlist and the service's, which may be
        // different objects, and persisted under PLAYLIST_MODE, where getPlaylistMode looks first.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }


        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getPlaylistMode call sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }



    /**
     * Set the repeat (looping) mode and show a message if a message was given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Service first, then the local playlist, then the preference under REPEAT_MODE; each step
        // is skipped on its own when its target is null.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * @return true if we're allowed to write to the system settings.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from Android M; earlier versions have no runtime check
        // for it, so true is returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }


    /**
     * Show the elapsed time for the current stream.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            Radio93246.this.timeCurrentView.setText(time);
        }
    }


    /**
     * Colorize the music controls; -1 uses the primary color of the toolbar theme.
     */
    private void applyToolbarColors(int color) {
        // -1 means use the toolbar theme's primary color; if the theme attribute does not resolve,
        // themeColor keeps its previous value, initially the field default.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // secondaryColor falls back to themeColor and becomes the theme accent when the toolbar
        // theme resolves.
        secondaryColor = themeColor;

        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId), themeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN tints the icon's opaque pixels with themeColor while keeping its shape.
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Set the specified track as ringtone, notification sound or alarm sound.
     */
    private void setRingtoneFor(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, index valid, item
        // present, not a live stream, and for ringtones a phone radio; each failure shows its own
        // toast and starts nothing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasCellularNetwork() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, its folder and the type go to SetRingtoneService, which reports
                    // back through RINGTONE_SET or RINGTONE_ERROR.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }



    private void setTrackTitle(String title) {
        // statusText mirrors the status line so it can be saved in the bundle and compared with
        // the no_track text when playback stops.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    private void playTrack(int position) {
        // The index is set on the activity's playlist even when no service is held, so the play
        // button later starts from it.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so recyclerView must already hold an adapter with this
        // position; a null adapter or item means nothing is started.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // update the audio service's playlist and play the track
            audioService.setPlaylist(playlist);
            // Player type and auto-play are reset before each play request; 3 is the same value
            // the bind intent and the play button use.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Get the audio service to play the track
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio93246.this, audioService.getClass());

            // The track index extra tells the service which entry of the playlist just handed over
            // to play.
            serviceIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Clearing the cached title view makes the next updateUi call setTrackTitle with the
            // service's now-playing text.
            trackTitleView = null;

            // When not yet bound, the same intent is used to bind and onServiceConnected then
            // calls updateUi; otherwise updateUi runs right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);

            } else {
                updateUi();
            }
        }
    }


    /**
     * @return the display name based on the type of ringtone selected.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used by setRingtoneFor are valid; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }


    /**
     * Create custom analytics event names for this activity.
     *
     * @return a single string containing the custom analytics event name.
     */
    private static String getEventName() {
        // The literal is lowercased and suffixed, giving radio_event.
        String name = "Radio";
        name = name.toLowerCase() + "_event";

        return name;
    }


    /**
     * Ask the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // The manager works on a playlist placed in its static slot, so the playlist built from
        // the expander settings is stored there before the EXPAND intent starts the service.
        Intent expandIntent = new Intent("com.pridetia.britishradio.Radio93246.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93246_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio93246/radio_playlist_461289_504518_93246";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle follows the saved preference while repeat starts OFF, the same settings
        // PlaylistManagerReceiver applies after a reply.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.ownerClassName = getClass().getName();
        Radio93246_PlaylistManager.setCurrentPlaylist(expander.build());

        // Four resource arrays (files, titles, descriptions, types) describe the tracks; the
        // extras also ask the manager to save the expanded result under STORED_PLAYLIST_NAME, and
        // the reply is PLAYLIST_EXPANDED.
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93246_track_files);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93246_track_titles);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93246_track_descriptions);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93246_track_types);

        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", STORED_PLAYLIST_NAME);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Starts the refresh spinner; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it
        // through hideRefreshAction.
        updateRefreshMenu();
    }


    /**
     * Show the playlist in the list, restore the scroll position and auto-play if requested.
     */
    private void refreshAdapter() {
        // Returns before onCreate has found the list, since there is nothing to show into.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, so the view keeps the
        // same adapter across loads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93246));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from the activity-private preferences written by
        // savePlaybackState, 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both the playlist and the service; onCreate can call this before the
        // bind completes, and onServiceConnected then makes the same decision.
        if (playlist != null && audioService != null) {
            // A requested track wins over the default first track, and it plays only if the
            // service is stopped or paused on a different playlist; for example with autoPlayTrack
            // 4 and the service paused on this same playlist, nothing starts and the pause is
            // kept.
            if (autoPlayTrack >= 0) {
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // only play right away if the service is preparing or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Both markers end up cleared after one decision whether or not playback started,
                // so a later load does not restart playback.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }


    }


    /**
     * @return the audio preferences object.
     */
    private SharedPreferences getPrefs() {
        // A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // getPreferences file used for the list position.
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * @return the playlist mode to use for this activity.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        // A stored mode name wins, and valueOf throws if the stored text is not a ShuffleMode
        // constant; without one, the current playlist, then the service, then SEQUENTIAL decide.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }


    /**
     * Save the current state as preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // First fully visible row; RecyclerView.NO_POSITION, as for an empty list, is stored
            // as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisible);

                    if (playlist != null) {
                        // Playback state name and current index are stored with the scroll
                        // position in one commit.
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    /**
     * @return true if our playlist matches the playlist the service is using.
     */
    private boolean isPlayingThisPlaylist() {
        // True only when both exist and isSameAs matches the service's playlist to ours; most UI
        // updates and the audio broadcast handling are gated on it.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }


    /**
     * @return true if the device has a phone radio (or it can't be determined).
     */
    private boolean hasCellularNetwork() {
        boolean cellular = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            cellular = true;
        }

        return cellular;
    }


    /**
     * Update the status of the refresh button.
     */
    private void updateRefreshMenu() {
        // With the item available, its action view is expanded and no spinner is owed; without it,
        // refreshSpinning is set so onCreateOptionsMenu expands the item once it exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }


    /**
     * Hide the refresh action button in the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even without a menu item, so a recreated menu does not start spinning.
        refreshSpinning = false;
    }


    /**
     * Update the UI with the state of the audio service.
     */
    private void updateUi() {
        // Nothing changes when the service is absent or playing another playlist, so this screen
        // never shows another playlist's progress.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when the cached title view is null, which the first call,
                // playTrack and onStop arrange.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String startTime;
                // A position of -1 means none is known and shows as 0:00.
                if (position != -1) {
                    startTime = TimeFormatter.format(position);
                } else {
                    startTime = "0:00";
                }


                setTimeText(startTime);


                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // removeCallbacks before postDelayed keeps a single progress runner
                        // pending, so repeated updateUi calls do not multiply the one-second
                        // ticks.
                        timeCurrentView.removeCallbacks(progressRunner);
                        timeCurrentView.postDelayed(progressRunner, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }


            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    /**
     * Save the playlist to a file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.pridetia.britishradio.Radio93246.PlaylistManager.action.SAVE", null, Radio93246.this, Radio93246_PlaylistManager.class);

        saveIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", STORED_PLAYLIST_NAME);
        // The playlist travels through the manager's static slot, so it is stored there right
        // before the SAVE intent starts the service; the PLAYLIST_SAVED reply needs no handling.
        Radio93246_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }


    /**
     * Hands the specified playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; if the service has no playlist, the
        // new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list does not match the activity's playlist but is the same
                // playlist by isSameAs, the service's current track is carried over; a different
                // playlist returns early and the service keeps its own.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the service's
                    // current item; otherwise that item is searched in the new list by identity,
                    // then by uri, giving -1 when absent. For example, index -1 with current item
                    // X found at row 5 selects row 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new list, including -1, leaves the new list's current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list shows playing or paused
                // correctly once it is handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Synchronizes the cache items of the playlist's tracks with the audio cache service
     * and the state of the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist and services the task reads; doInBackground and onPostExecute
         * both reach through it.
         */
        Radio93246 activity;

        /**
         * Runs off the UI thread and returns whether any cache entry changed, which decides
         * whether onPostExecute redraws the list.
         */
        @Override
        protected Object doInBackground(Object... params) {
            Playlist list = activity.playlist;
            boolean updateNeeded = false;

            // Without a bound cache service nothing is reconciled and false is returned.
            if (list != null && activity.audioCacheService != null) {

                // With caching disabled, fileExists is false below, so cached flags are cleared
                // and downloaded states fall back to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Playing states are only trusted for this playlist; for another playlist the
                    // current item is AudioItem.empty(), and the matchingPlaylist checks below
                    // keep rows from being marked current.
                    boolean matchingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    if (matchingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int size = activity.playlist.size();
                    // isCancelled is checked on each iteration so the cancel(true) in onStop ends
                    // the loop early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag without its file is cleared; a DOWNLOADED entry is
                                // flagged when its file exists and reset to NONE when it does not.
                                if (cacheItem.cached) {
                                    boolean fileExists = cacheEnabled && activity.hasFile(uri);

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.hasFile(uri);

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;

                                // With auto-download on, queued items that are downloadable and
                                // not live streams are started.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    // Queue this item if it isn't already downloading.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    // detect when playing items are no longer playing
                                    if (!matchingPlaylist || !isCurrentItem) {
                                        // An item still marked PLAYING or STREAMING that is not
                                        // the service's current item of this playlist is set to
                                        // STOPPED.
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateNeeded = true;
                                    }
                                }

                            }

                            // now update the status of the current item
                            if (matchingPlaylist && isCurrentItem) {
                                // The current item gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; other states leave its entry as it was.
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state;
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }

                                    activity.audioCacheService.setItemStatus(uri, state);
                                    updateNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file reconciliation runs, since no
                    // playing state can be checked.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean fileExists = cacheEnabled && activity.hasFile(uri);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.hasFile(uri);

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The flag tells onPostExecute whether any entry changed.
            return new Boolean(updateNeeded);
        }


        /**
         * Refreshes the list if the synchronization changed anything.
         */
        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread; the list is redrawn only when something changed and the task
            // was not cancelled.
            Boolean updateNeeded = (Boolean) result;

            if (!isCancelled() && updateNeeded) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

    }




    /**
     * Handles the item clicks from the context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu stored the row position as the item id, so -1 marks an item that did
        // not come from it and goes to the base class.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Group 6 remembers the item and shows the waiting dialog; onPrepareDialog then starts
            // the lookup for pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        boolean live = audioItem.type.isLiveStream();

                        pendingTrackItem = audioItem;
                        this.showDialog(DIALOG_TRACK_INFO_WAITING);
                    }
                }
                break;
            case PERM_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (ringtoneAllowed) {
                    // When system settings can be written, go straight to the storage permission
                    // step; otherwise first send the user to the write-settings screen, whose
                    // result continues in onActivityResult.
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERM_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERM_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }

                    return true;
                }
                break;
            case PERM_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERM_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERM_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }

                    return true;
                }
                break;

            case PERM_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERM_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERM_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }

                    return true;
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Sharing builds plain text through describeNowPlaying and hands it to an
                    // ACTION_SEND chooser target.
                    String nowPlaying = "";
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            nowPlaying = describeNowPlaying(track);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
                            }

                            // create the intent to share the track
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Group 11 downloads the track and plays it when ready; live streams and
            // non-downloadable items do nothing but still count as handled.
            case 11: {
                // download the track and play it when it is ready
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next, because
                        // PendingIntents that differ only in extras and share a code are treated
                        // as the same one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        // The play intent carries the index, player type, playlist id, manager
                        // prefix and title so the service can play the right entry later.
                        Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio93246_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                        }
                        // A second PendingIntent, which reloads the stored playlist, travels
                        // inside the play intent.
                        Intent playlistLoadIntent = Radio93246_PlaylistManager.createLoadIntent(this, STORED_PLAYLIST_NAME);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent nothing could start playback later, so the user
                        // is told and the item counts as handled.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent starts the service with the same auto-play
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }

                        // analytics event name and label
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Group 12 downloads in the background without auto-play, directly when the cache
            // service is bound, otherwise through a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                // download the track in the background
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Group 13 cancels a download, which needs the bound cache service; the item is
            // reported as handled either way.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the row through playTrack.
            case 14:
            case 15:
                playTrack(position);

                // analytics event name and label
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Groups 16 and 17 pause or stop only when the row is the current index of this
            // playlist in the service; otherwise they do nothing but still return true.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Group 18 resets the row's saved progress to 0; if the row is the service's current
            // track it also stops playback, and the list is redrawn whenever something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean resetPlayerState = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        }
                        resetPlayerState = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        resetPlayerState = true;
                    }

                    if (resetPlayerState) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Group 19 deletes the cached file, through the bound service or through a DELETE
            // intent to the cache service.
            case 19: {
                // delete the cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Reached by the cases that break: groups 1 to 3, 4 and 6, including those whose allowed
        // flag was off.
        return true;
    }




    /**
     * Create the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is kept as an always-shown action or removed, and the refresh item is
        // kept only when needRefreshAction is set, capturing it for the spinner.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is applied now.
            if (refreshSpinning) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Registered in onStart for the RINGTONE_SET and RINGTONE_ERROR broadcasts from
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!RINGTONE_SET.equals(action)) {
                RINGTONE_ERROR.equals(action);
            }
        }
    }


    /**
     * Receives the playlist manager's replies and installs the playlist the manager left in its
     * static slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist;

            if (PLAYLIST_LOADED.equals(action)) {
                // samePlaylist is computed before playlist is replaced, so it compares the
                // service's list with the old playlist; a service without a playlist counts as the
                // same. It is false when there is no service, which guards the setPlaylist call
                // below.
                samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded playlist is read from the manager's static slot, not from the intent.
                Playlist loadedPlaylist = Radio93246_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is forced OFF and shuffle taken from preferences on every load.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // The loaded playlist is written straight back under the same file name.
                    savePlaylist();

                    // update the service with the new playlist if we're playing the same one that was loaded
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateUi();

                    // A paused service on this playlist starts the blinking time display.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // refresh/create the playlist
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                // Same steps as a load, without the save, since the expand request already asked
                // the manager to save after expanding.
                samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio93246_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // update the service with the new playlist if we're playing the same one that was loaded
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the spinner started by expandPlaylist, whether or not a playlist came
                // back.
                hideRefreshAction();

            } else if (PLAYLIST_SAVED.equals(action)) {
                // nothing to do
            } else if (PLAYLIST_ERROR.equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise; only ERROR_EXPANDING acts, by stopping the spinner.
                String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Does the specified file exist in the audio cache?
     */
    private boolean hasFile(String fileName) {
        // False for a null or empty name or without a bound cache service; otherwise the file at
        // the cache service's path for that name must exist.
        boolean fileExists = false;

        if (audioCacheService != null && fileName != null && fileName.length() > 0) {
            if (new File(audioCacheService.getFilePath(fileName)).exists()) {
                fileExists = true;
            }
        }

        return fileExists;
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Handles broadcasts from AudioService; onStart registers it for the five action constants.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // When the service plays another playlist, or no service is held, every broadcast is
            // ignored so another screen's playback does not show here.
            if (!isPlayingThisPlaylist()) {
                // only allowed to control one playlist at a time right here
                return;
            }

            if (STATE_CHANGED.equals(action)) {
                String stateString = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                int playerType = intent.getIntExtra(PLAYER_TYPE, 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing counts as playing for the buttons, so pause is offered at
                        // once.
                        updatePlayPauseButtons(true);

                        // Blinking stops and the time view is forced visible, since the blink may
                        // have left it invisible.
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Playing:
                        // kick off the progress runner to update the display
                        updateUi();
                        updatePlayPauseButtons(true);

                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkRunner != null) {
                            // Paused makes the time display blink.
                            blinkRunner.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar may have been dropped by onStop, so it is looked up again
                        // before resetting.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // clear the status text unless it is the "no track" text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Notify the list to update the 'selected' flag to indicate which track is playing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED.equals(action)) {
                String time;

                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0; the same value drives the seek bar, when
                    // present, and the time text.
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // update the time string
                    time = TimeFormatter.format(position);
                    setTimeText(time);
                } else {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    time = TimeFormatter.format(position);
                    setTimeText(time);
                }
            } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra(NOW_PLAYING_TEXT);

                // An empty or missing text shows no_track; a real text is blanked while stopped
                // unless the status already shows no_track. For example, stopped with status Song
                // X and new text Song Y leaves an empty line.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // keep the status cleared while the player is stopped
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (TRACK_CHANGED.equals(action)) {
                // ignore track changes
            } else if (ERROR_CHANGED.equals(action)) {
                String errorMessage = intent.getStringExtra(ERROR_MESSAGE);

                // A missing message leaves the status line unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }


    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        // Only the reference is dropped here; unbinding happens in onStop.
        audioService = null;

        super.onDestroy();
    }






    /**
     * Create the dialog for the specified id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Runs once per id until removeDialog discards that dialog; later showDialog calls reuse
        // it and only onPrepareDialog runs.
        switch (id) {
            case DIALOG_TRACK_INFO:

                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState reach into it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing showingTrackInfo on OK or cancel keeps the saved state
                                // from reopening a dismissed dialog.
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
            case DIALOG_TRACK_INFO_WAITING:
                // Indeterminate spinner while a lookup runs; cancelling it stops the task and
                // removes the dialog, so the next lookup builds a fresh one.
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            Radio93246.this.removeDialog(DIALOG_TRACK_INFO_WAITING);
                        }
                    }
                });

                return dialog;
        }

        return super.onCreateDialog(id);
    }


    /**
     * Update the dialog's fields or start the "get track info" task
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog and also when the framework restores managed dialogs after
        // recreation, which is how a pendingTrackItem restored in onCreate restarts its lookup.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the dialog only while showingTrackInfo is set; each optional row (artist,
                // album, year, stream metadata, description) is shown with its text when its field
                // is non-empty and hidden entirely otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    // set the song name
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;

                        // An empty title falls back to track_has_no_title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }

                        textView.setText(title);
                    }

                    // set the artist info; if it's present show it otherwise hide the row
                    View artistHeadingLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingLabel != null) {
                            artistHeadingLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingLabel != null) {
                            artistHeadingLabel.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // set the album info; if it's present show it otherwise hide the row
                    View albumHeadingLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingLabel != null) {
                            albumHeadingLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingLabel != null) {
                            albumHeadingLabel.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // set the year; if it's present show it otherwise hide the row
                    View yearHeadingLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingLabel != null) {
                            yearHeadingLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingLabel != null) {
                            yearHeadingLabel.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // show the ShoutCast metadata if it's present
                    View shoutcastHeadingLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingLabel != null) {
                            shoutcastHeadingLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingLabel != null) {
                            shoutcastHeadingLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // show the description if it's present
                    View descriptionHeadingLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingLabel != null) {
                            descriptionHeadingLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // only do the scrolling if there's a description to scroll
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingLabel != null) {
                            descriptionHeadingLabel.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_WAITING:
                // A pending item means the spinner is up and the lookup still has to start; which
                // task runs depends on the item type.
                if (pendingTrackItem != null) {
                    // the spinner is showing so start the background task
                    AudioItem pendingItem = pendingTrackItem;

                    if (pendingItem.type.isLiveStream()) {
                        // Live streams are fetched with StreamMetadataTask unless the url equals
                        // lastBadHtml, in which case the dialog opens at once with the empty
                        // metadata object.
                        if (isNewBadHtml(pendingItem.uri)) {
                            pendingTrackItem = pendingItem;

                            StreamMetadataTask trackInfoLoader = new StreamMetadataTask(new StreamTrackInfoListener(this, pendingItem));

                            trackInfoTask = trackInfoLoader;
                            trackInfoLoader.execute(pendingItem.uri);

                        } else {
                            // don't look up the same bad html again
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // not a stream
                        pendingTrackItem = pendingItem;

                        // Non-stream items share one listener: assets are read through a file
                        // descriptor, other items by their uri with StreamInfoTask.
                        AssetTrackInfoListener listener = new AssetTrackInfoListener(this, pendingItem);

                        if (pendingItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);

                            trackInfoTask = task;

                            try {
                                String source = pendingItem.uri;
                                // A non-empty playlist folder is prefixed, so uri a.mp3 in folder
                                // tracks opens tracks/a.mp3 from the assets.
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    source = folder + "/" + source;
                                }

                                task.execute(getAssets().openFd(source));
                            } catch (IOException e) {
                                e.printStackTrace();

                                // clear task
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                // After a failed open the task and item are cleared and an error
                                // toast is posted, which also closes the spinner on the UI thread.
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, pendingItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);

                            trackInfoTask = task;
                            task.execute(pendingItem.uri);
                        }
                    }
                } else {
                    // no pending item for the spinner
                    if (handler != null) {
                        // With no pending item the spinner is removed; posting defers the removal
                        // until the current showDialog call has finished.
                        handler.post(new ClearTrackInfoRunnable(this));
                    }
                }

                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        // Each branch sets handled, and anything still unhandled goes to the base class.
        int id = menuItem.getItemId();


        switch (id) {
            case R.id.goto_current_track:
                // The current-track item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // stop the track that is currently playing
                if (audioService != null) {
                    // configure the intent
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    // Stop needs a service reference; the item counts as handled either way.
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // save the list position
                savePlaybackState();

                // reload data
                expandPlaylist();

                // analytics event name and label
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one handled stays false and the base class
                // sees the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // Shuffle items leave handled false, so super.onOptionsItemSelected also receives
                // them after the mode is set.
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.share:
                // share what's playing
                String playing = "";

                // With a current service track, its now-playing text (unless it is no_track) is
                // wrapped in listening_to and a remote item's uri appended; otherwise the
                // playlist's current item is described, and an empty result falls back to the
                // theme color name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        playing = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if (item != null && item.isRemote()) {
                        if (playing.length() > 0) {
                            playing += " ";
                        }

                        playing += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playing = describeNowPlaying(playlist.getCurrentItem());
                }

                if (playing.length() == 0) {
                    playing = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, playing);
                startActivity(intent);
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                handled = true;
            }
        }



        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted setting continues the stored action
        // into the storage permission step, and a refusal drops it.
        if (requestCode == WRITE_PERMISSION_CODE) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermTrack != -1) {
                    requestRingtonePermission(pendingPermRequest, pendingPermTrack);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the action code from requestRingtonePermission and the track comes
        // from pendingPermTrack; an empty grantResults, as when the request was interrupted, sets
        // nothing.
        switch (requestCode) {
            case PERM_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERM_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERM_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every request code, including codes passed to the base
        // class.
        pendingPermRequest = -1;
        pendingPermTrack = -1;
    }


    /**
     * Handle the onclick events for the music player.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                // Play hands this playlist to the service and starts its current index, or 0 when
                // there is no playlist.
                if (audioService != null) {
                    // update the audio service's playlist and play the
                    // track
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // configure the intent
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra(PLAYER_TYPE, 3);

                    // Get the audio service to play the track
                    startService(intent);

                    // analytics event name and label
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    // configure the intent
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    // Get the audio service to pause the track
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // configure the intent
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    // Get the audio service to stop the track
                    startService(intent);
                }
                break;
            case R.id.next:
                // Next and previous go through the service only when it plays this playlist;
                // otherwise they just move this playlist's current index and redraw the list,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    // configure the intent
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // handle when the user wanted to skip to another track
                    if (playlist != null) {
                        // skip the track in the playlist
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // update the playlist list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    // configure the intent
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    // Get the audio service to go to the previous track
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
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // The repeat mode starts from the playlist's current mode, so each tap moves to the next mode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // update the repeat setting
                switch (repeatMode) {
                    // Each tap advances OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a
                    // playlist the cycle starts from OFF.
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
                break;
            default:
                // do nothing
        }
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }






    /**
     * Set up the activity: controls, list, saved state and playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93246_activity_title);

        // The control bar is a ViewStub replaced by radio_controls; the play, pause and stop
        // buttons are found only after this inflate.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id instead of assigning it a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            // hide this if something went wrong
            if (inflated == null) {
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

        // The list uses a vertical LinearLayoutManager, whose first visible row savePlaybackState
        // records.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }

        boolean loadPlaylist = false;
        // On recreation the dialog, lookup, status and refresh state are restored; a restored
        // pending lookup also makes onCreate pass 0 instead of the one-day age when loading.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                loadPlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);

            // restore the status text
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(START_REFRESH);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }


        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play index is honoured only on a fresh create, so recreating after rotation
            // does not replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // auto-play the first track unless restoring or started from the notification
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is already loading or expanding, no new request is sent; its reply
        // arrives through PlaylistManagerReceiver.
        if (Radio93246_PlaylistManager.isLoadingOrExpanding(this)) {
            // the playlist manager is already busy with the playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio93246_track_types, R.array.Radio93246_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress restores the spinner.
            if (Radio93246_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93246_track_types,
                    R.array.Radio93246_track_files);
            if (playlistExpandable) {
                // 86400000 milliseconds is one day; 0 is passed instead when a track info dialog
                // or lookup is being restored.
                needRefreshAction = true;
                // load the stored playlist unless it is older than a day
                loadPlaylist(!showingTrackInfo && !loadPlaylist ? 86400000L : 0);
            } else {
                // Without expandable resources the playlist is built here synchronously;
                // refreshAdapter shows it, and because no service is bound yet on a first create,
                // auto-play is left to onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio93246/radio_playlist_461289_504518_93246";
                expander = expander.withResources(this,
                        R.array.Radio93246_track_files,
                        R.array.Radio93246_track_titles,
                        R.array.Radio93246_track_descriptions,
                        R.array.Radio93246_track_types);


                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;

                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        }

        // update the media player volume mode
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        // now colorize the music controls
        applyToolbarColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Do any processing after the ad is loaded.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded again into the same layout when the delayed load arrives.
        AdManager.loadContentAd(this, adLayout);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Save the specified instance state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        // Only a pending lookup is parcelled; without one the key is absent and onCreate reads
        // null.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The description scroll offset is read live only while the dialog shows; otherwise the
        // key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);




        outState.putBoolean(START_REFRESH, refreshSpinning);
        outState.putBoolean(NEED_REFRESH, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);


        outState.putString(STATUS_TEXT, statusText);
    }


    @Override
    protected void onRestart() {
        // Coming back from stopped, an expandable playlist is refreshed based on the manager's
        // last status: EXPANDED expands again, SAVED reloads with the one-day age, and other
        // statuses do nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93246_PlaylistManager.getStatus(this);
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


    /**
     * When Start the activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // set the default player type from the preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while bound or while a bind is outstanding; the START action with
        // player type 3 brings the service up through BIND_AUTO_CREATE.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra(PLAYER_TYPE, 3);

            bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start to pair with the unconditional unbind in
        // onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(STATE_CHANGED);
            intentFilter.addAction(NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(POSITION_CHANGED);
            intentFilter.addAction(TRACK_CHANGED);
            intentFilter.addAction(ERROR_CHANGED);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(RINGTONE_SET);
            intentFilter.addAction(RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED);
            intentFilter.addAction(PLAYLIST_NOT_LOADED);
            intentFilter.addAction(PLAYLIST_SAVED);
            intentFilter.addAction(PLAYLIST_EXPANDED);
            intentFilter.addAction(PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls from whatever service reference is held; a fresh bind refreshes
        // again in onServiceConnected.
        updateUi();
    }


    /**
     * When Stop the activity.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist
        if (playlistExpandable && !Radio93246_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved on each stop unless the manager is already saving or expanding
            // it.
            savePlaylist();
        }

        // The cache sync is cancelled because its results would only reach a hidden screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unregister from audio service updates
        if (serviceBound) {
            // Unbinding resets both flags so the next onStart binds again; audioService itself is
            // cleared only in onDestroy.
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;

        // Receivers are unregistered and their fields nulled so onStart registers fresh ones.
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
            timeCurrentView.removeCallbacks(progressRunner);
        }
        if (blinkRunner != null && timeCurrentView != null) {
            blinkRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Dropping the cached views makes the next updateUi look them up again and reset the
        // title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int accentColor) {
        // -1 means no swatch color, so the background keeps its color while applyToolbarColors
        // still runs with the accent, where -1 selects the theme primary.
        if (themeColor != -1) {
            toolbarColor = themeColor;

            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(accentColor);
    }


    /**
     * Set the layout for the activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * @return true if the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }


    /**
     * @return true if this activity is a detail activity, false otherwise.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * @return the human readable screen name for this activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93246_activity_title);


    }


    /**
     * @return the activity type used for analytics collection.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    @Override
    protected void onResume() {
        super.onResume();


    }


    /**
     * Save the preferences when the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Saving on pause stores the list position and playback state before the activity may be
        // destroyed.
        savePlaybackState();

        retainingConfig = false;
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Each tick flips the time view between visible and invisible; starting from timeBlinkVisible
     * false, the first tick hides it. Code that stops the timer sets the view back to VISIBLE
     * itself.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once and, while the service is playing, reposts itself
     * one second later; it stops on its own when playback ends, and updateUi removes a pending
     * copy before restarting it.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {

            int curPosition;

            if (audioService != null) {
                if (seekBar != null) {
                    curPosition = audioService.getPosition();

                    // A position of -1 shows 0:00.
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        String time = TimeFormatter.format(curPosition);

                        setTimeText(time);
                    } else {
                        seekBar.setProgress(curPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    curPosition = audioService.getPosition();

                    if (curPosition != -1) {
                        String time = TimeFormatter.format(curPosition);
                        setTimeText(time);
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connection for AudioService; onStart and playTrack bind with it and onStop unbinds it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        /**
         * When we disconnect completely from the service.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is reset on a disconnect.
            serviceBound = false;
        }


        /**
         * When we connect completely to the service.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The service object comes from the local ServiceBinder, as for the cache service.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // update which track is "selected"
            updateUi();

            // start the blink timer runner
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }

            // If the service already holds a non-empty playlist that isSameAs ours, the activity
            // adopts the service's object so both share one current index and state; if the
            // service holds none or an empty one, ours is handed over; a different non-empty
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0) {
                    // use the service's playlist if it matches ours
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // update the playlist in the adapter too
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // set the service's playlist to ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // only play right away if the service is stopped or paused on another playlist
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as refreshAdapter: auto-play only when the service is stopped, or
                // paused on a different playlist, so a paused session of this playlist is kept.
                // autoPlayTrack wins over track 0, and both markers are cleared after deciding so
                // refreshAdapter does not repeat it.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist);

                // start auto-playing the track if we are supposed to
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    };

    /** Hands a stream's status page values to the screen. */
    static final class StreamTrackInfoListener implements StreamMetadataTask.Listener {
        private final Radio93246 radio;
        private final AudioItem item;

        StreamTrackInfoListener(Radio93246 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /**
         * Any bad-html value reported by the metadata task is stored in lastBadHtml, which
         * isNewBadHtml compares with item urls; showTrackInfo then posts the dialog work to the UI
         * thread.
         */
        @Override
        public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
            if (badHtml != null) {
                radio.lastBadHtml = badHtml;
            }
            radio.showTrackInfo(item, info);
        }
    }

    /** Fills the track info fields from the tags read, or blanks them, and swaps the waiting dialog for the info dialog. */
    static final class AssetTrackInfoListener implements TrackInfoTask.Listener {
        private final Radio93246 radio;
        private final AudioItem item;

        AssetTrackInfoListener(Radio93246 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /**
         * A null trackInfo blanks artist, album and year, and the stream metadata field is set
         * empty in every case. Dialogs are removed and shown here directly, not through the
         * handler, so the task has to deliver this callback on the UI thread.
         */
        @Override
        public void onTrackInfoLoaded(AudioItem trackInfo) {
            radio.removeDialog(DIALOG_TRACK_INFO_WAITING);
            radio.trackInfoTask = null;
            radio.pendingTrackItem = null;
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
            radio.trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
            radio.trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Closes the waiting dialog and says that the item's track info could not be had. */
    static final class TrackInfoErrorRunnable implements Runnable {
        private final Radio93246 radio;
        private final AudioItem item;

        TrackInfoErrorRunnable(Radio93246 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /**
         * Posted from onPrepareDialog when opening an asset fails, so the spinner is removed after
         * the current show completes.
         */
        @Override
        public void run() {
            radio.removeDialog(DIALOG_TRACK_INFO_WAITING);
            Toast.makeText(radio, radio.getString(R.string.unable_to_get_track_info, item.title), Toast.LENGTH_LONG).show();
        }
    }

    /** Closes the waiting dialog that has nothing to look up. */
    static final class ClearTrackInfoRunnable implements Runnable {
        private final Radio93246 radio;

        ClearTrackInfoRunnable(Radio93246 radio) {
            this.radio = radio;
        }

        /**
         * Posted rather than run inline, so the spinner is removed after onPrepareDialog returns.
         */
        @Override
        public void run() {
            radio.removeDialog(DIALOG_TRACK_INFO_WAITING);
        }
    }
}
