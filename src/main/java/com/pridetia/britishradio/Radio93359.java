/*
 * Shows a radio playlist as a scrolling list with play, pause and stop controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks downloaded copies.
 * On creation the playlist is either built at once from resource arrays or requested from
 * Radio93359_PlaylistManager by intent. The manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist object, which is aligned with the service and
 * pushed into the list adapter. onStart binds both services and registers the receivers, and
 * onStop saves, unbinds and unregisters them, so broadcasts and service calls only arrive between
 * those two calls. The playlist field and the audioService reference are shared by nearly every
 * handler, and most of them tolerate either being null.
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
import android.content.res.Resources;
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
 * Serves as the click listener for the control buttons and as both the item-click and context-menu
 * listener of AudioListAdapter, which receives this activity three times when refreshList creates
 * the adapter.
 */
public class Radio93359 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    //########## member fields
    private AudioServiceReceiver audioReceiver;
    /**
     * Registered in onStart only while null and unregistered and nulled in onStop, so the null
     * checks keep each receiver registered at most once per start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Filled in onCreate from the default display's rotation; -1 means it has not been read yet.
     */
    private int rotation = -1;
    /**
     * True once onServiceConnected has run; onStop unbinds only when this is set, and playTrack
     * binds again when it is not.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not issue a second bind while a connection
     * is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Tracks the cache service connection; set on connect, cleared on disconnect and in onStop.
     */
    private boolean cacheBound;
    /**
     * -1 means not yet resolved; onCreate replaces it with the theme's accent colour, whose name
     * fills the share text when nothing better is available.
     */
    int themeColor = -1;

    /**
     * Assigned in onCreate; several handlers call getAdapter() on it without a null check, so it
     * must exist before any click, broadcast or service callback arrives.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated when dialog 2 is first created and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * One Toast is reused by showToast so a new mode message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * ARGB colour with alpha 0xdf; stays at this value when applyToolbarColors gets -1 and the
     * theme has no toolbar_theme attribute.
     */
    private int textColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Last toolbar swatch delivered to onToolbarSwatchReady, painted onto the music controls
     * background.
     */
    private int toolbarColor;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession infoTask;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * These flags gate the context-menu entries; with the values as initialised, a long press
     * offers track info and share only.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel
     * listeners clear it, and it survives recreation through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track resources describe a playlist that needs the playlist manager; controls
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Requests playback of track 0 on a fresh launch not started from a notification; consumed by
     * whichever of refreshList or onServiceConnected first has both a playlist and a service.
     */
    private boolean autoPlayPending;

    /**
     * The trackInfo strings hold exactly what dialog 2 displays; setTrackInfo or the asset failure
     * path fills them, and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, restored after layout in onPrepareDialog and
     * reset to 0 for each newly fetched item.
     */
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched while dialog 3 is up; it is saved as a parcelable
     * so the fetch starts again after recreation, and is cleared when results arrive or the fetch
     * is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Last text passed to setTrackTitle; saved and restored, and compared against the no_track
     * string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Volatile so a value written by the metadata listener is visible to later reads from other
     * threads; isNewHtml compares stream uris against it.
     */
    volatile String lastBadHtml;
    /**
     * The action bar refresh item, held only while needRefresh is true; expanding its action view
     * serves as the busy indicator.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
     * can replay it once refreshItem is available.
     */
    private boolean progressWanted;
    /**
     * Whether the refresh menu item should exist; true when the playlist comes from expandable
     * resources.
     */
    private boolean needRefresh;
    /**
     * Next visibility for the blinking time display; toggled on each blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Shared by all instances and used only to answer isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean defaultFlag = true;

    /**
     * The list model; replaced as a whole when the playlist manager reports a loaded or expanded
     * playlist, and handed to the service when the two are the same list.
     */
    private Playlist playlist;
    /**
     * Set when the audio service connects and set to null in onDestroy; every caller checks it for
     * null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; dialog
     * swaps are routed through it for that reason.
     */
    private final Handler handler = new Handler();

    // toggles the current time display while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTime has looked up the time view.
            if (currentTimeView != null) {
                // With blinkVisible starting false, the first tick hides the time and the second
                // shows it again, giving an on/off blink per BlinkTimer period.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    //########## binder for audio service
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs each time the audio service binds; it syncs the screen to the service and decides
        // whether a pending autoplay may start.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinder and the service read from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Updates title, time and buttons first, so a service that was already playing this
            // list is shown correctly before any autoplay decision.
            refreshPlaybackUi();

            // onStop stopped the blink timer, so a service still paused on this playlist must
            // start blinking again here.
            if ((audioService != null) && (isPlayingThisPlaylist())
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // The rest needs both a playlist and a service; without a playlist the pending
            // autoplay waits for refreshList.
            if ((playlist != null) && (audioService != null)) {
                // A non-empty service playlist that matches this list replaces the local object,
                // so index and playback state are shared; an empty or missing one is replaced by
                // ours; a different non-empty one is left alone.
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        // Tags the service with player type 3, the same value this activity puts
                        // in its play intents.
                        audioService.playerType = 3;
                        // Autoplay on the service is switched off because this activity decides
                        // below whether to start playback itself.
                        audioService.setAutoPlay(false);
                        // need to update list adapter
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        // The adapter still holds the old playlist object, so it is pointed at the
                        // adopted one for its row indicators to follow the service.
                        if (adapter != null) adapter.setPlaylist(audioPlaylist);
                    }
                }
                else {
                    // An empty or missing service playlist takes ours so later play commands have
                    // something to index.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent takes priority over the default
                // autoplay of the first track, and both pending flags are cleared so playback does
                // not start twice. As in the list refresh, autoplay only takes over an idle service.
                boolean idle = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: the service is paused on another station's list, so idle is true and
                // the intent's track plays; if it is paused on this list, idle is false and the
                // paused track is left as it is. Either way both pending flags are cleared.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here skips the default track-0 autoplay below.
                    return;
                }
                // Default autoplay of the first track, under the same idle rule.
                if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    //########## binder for audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Runs when the cache service binds; it points the service at the shared cache data file.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The service object comes from the binder's serviceRef, as for the audio service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            // Selects audio_cache.dat first, then passes this activity's own Radio93359_cache.dat
            // to mergeAndDelete, so the shared file is the one selected when the merge runs.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93359_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // infoTask is dropped along with the connection.
            cacheBound = false;
            infoTask = null;
        }
    };

    //########## member fields
    private int permissionCode = -1;
    /**
     * Together with permissionCode, remembers the requested action (1 ringtone, 2 notification, 3
     * alarm) and the track index across permission dialogs and the system settings screen; -1
     * means nothing pending, and each completion or refusal path resets both.
     */
    private int permissionTrack = -1;

    //########## methods
    private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * Supplies the localised activity title to the analytics hooks of the base class.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93359_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * toolbarSwatch paints the controls background, while themeSwatch becomes the text and icon
     * colour; -1 for either means no swatch, and applyToolbarColors then resolves colours from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int themeSwatch) {
        // A -1 toolbar swatch leaves both toolbarColor and the controls background unchanged.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(themeSwatch);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds the action bar menu: share is pinned to the bar or removed, and refresh is kept only
     * when the playlist can be reloaded from resources.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When share is not visible the item is removed outright rather than hidden.
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here because the menu is created after onCreate; a progress
        // request recorded earlier in progressWanted is replayed now. Example: expandPlaylist runs
        // in onCreate with refreshItem null, so progressWanted becomes true; here the item exists,
        // so showRefreshProgress expands it and clears the flag.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWanted) showRefreshProgress();
        }
        else {
            // Without needRefresh the field is nulled so show and hide progress fall back to the
            // flag only.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // call superclass to complete processing
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles action bar items; anything not marked handled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The shuffle cases leave this false, so those items are also passed to the superclass
        // after changing the mode.
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {

            // This entry only shows a message; it does not move the list.
            case R.id.goto_current_track:

                Toast
                        .makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            // Share text is chosen in order: the service's now-playing text with the remote uri of
            // its current item, then a description of this playlist's current item, then a line
            // naming the theme colour.
            case R.id.share: {

                String trackName;
                AudioItem trackItem;
                String shareString = "";

                // The service is preferred whenever it has a current track, even if that track
                // belongs to another playlist.
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    trackName = audioService.getNowPlayingText();
                    // The placeholder no_track text does not count as a title, so it is never
                    // shared as "listening to".
                    if ((trackName != null) && (trackName.length() > 0) &&
                            (!trackName.equals(getString(R.string.no_track)))) {
                        shareString = getString(R.string.listening_to, trackName);
                    }
                    // Example: now-playing "Song" and a remote item with uri U give the
                    // listening_to text for "Song" followed by a space and U; with no usable title
                    // the text is just U.
                    trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        // Only remote items contribute their uri; local assets add nothing.
                        if (trackItem.isRemote()) {
                            if (shareString.length() > 0) shareString += " ";
                            shareString += trackItem.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a service track, the playlist's own current item is described, which
                    // covers a selection made while the service was unbound.
                    shareString = describeTrack(playlist.getCurrentItem());
                }

                // Reached only when neither source produced text.
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to,
                            ThemeColors.getColorName(this, themeColor));
                }

                // Sends an implicit ACTION_SEND, so the system chooser or default app decides
                // where the plain text goes.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                handled = true;
                break;
            }

            // Saves the list position first, then rebuilds the playlist from resources; the result
            // arrives later as PLAYLIST_EXPANDED.
            case R.id.refresh:

                // The scroll index must be stored before the adapter receives a new playlist,
                // because refreshList scrolls back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Stop is sent as a service command using the service's own stop action, not as a
            // direct method call.
            case R.id.stop:
                if (audioService != null) {
                    // Component and action both come from the bound service, so nothing is sent
                    // when it is not bound.
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;

            // Menu shuffle changes pass no message, so no toast is shown.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode =
                    Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            // Repeat entries need a playlist; without one the item falls through to the
            // superclass.
            case R.id.repeat_mode_all: {

                // setRepeatMode also informs the service and stores the mode in the audio
                // preferences.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {

                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {

                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
        }

        // Unhandled items go to the superclass, which may handle navigation entries.
        return ((handled) ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Opens a private preferences file named after AudioActivity; it stores the PLAYLIST_MODE and
     * REPEAT_MODE values written by the mode setters.
     */
    private SharedPreferences getAudioPreferences() {

        return getSharedPreferences(
                "com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Request code 50 is the one requestSettingsPermission uses for the system write-settings
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // returning from the write settings screen
        if (requestCode == 50) {

            // The grant is decided by calling canWriteSettings again, not from resultCode; on
            // success the saved action continues with the storage permission step.
            if (canWriteSettings()) {
                if ((permissionCode != -1) && (permissionTrack != -1)) {
                    requestStorageAndSet(permissionCode, permissionTrack);
                }
            }
            else {

                permissionCode = -1;
                permissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Derives the text colour and a secondary accent, then tints the play, pause and stop icons
     * and the title and time texts.
     */
    private void applyToolbarColors(int toolbarTextColor) {

        // -1 means no swatch was supplied: the toolbar theme's primary colour is used if the
        // attribute resolves, otherwise textColor keeps its previous value.
        if (toolbarTextColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Resources.Theme backgroundColor = ThemeUtils.obtainTheme(this, theme);
                this.textColor = ThemeUtils.getPrimaryColor(backgroundColor);
            }
        }
        else {
            this.textColor = toolbarTextColor;
        }

        // secondaryColor defaults to the text colour and becomes the theme accent when a toolbar
        // theme exists.
        this.secondaryColor = this.textColor;
        // The attribute is resolved again here because the first lookup happens only on the -1
        // path.
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Resources.Theme backgroundColor = ThemeUtils.obtainTheme(this, theme);
            this.secondaryColor = ThemeUtils.getAccentColor(backgroundColor, textColor);
        }

        // apply color filter to play/pause buttons
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        // apply color to track title and time text
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(textColor);
        }

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Dialog creation callback
    @Override
    protected Dialog onCreateDialog(int id) {

        // Creates managed dialogs: id 2 is the track info view and id 3 an indeterminate progress
        // shown while details load; other ids go to the superclass.
        Dialog dialog = null;

        switch (id) {

            // Track info dialog; both OK and cancel clear showingTrackInfo so a later recreation
            // does not reopen it.
            case 2: {

                // Inflated without a parent because AlertDialog supplies its own container; the
                // field keeps it for onPrepareDialog.
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // Clearing the flag also stops onSaveInstanceState from saving the
                            // scroll position.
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
                break;
            }

            // Progress dialog; its content is set once and the loading itself is started in
            // onPrepareDialog.
            case 3: {

                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Backing out of the progress cancels the running task and forgets the item, so no
                // info dialog appears afterwards.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Nothing happens when no task is running, for example when an asset
                        // failed to open and already posted its own fallback.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            // removeDialog discards the managed instance so the next showDialog(3)
                            // builds a fresh one.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            // Unknown ids are created by the superclass.
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Called each time a managed dialog is shown; for id 2 it copies the trackInfo fields into the
     * views, and for id 3 it starts the fetch, so pendingItem has to be set before showDialog(3).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // The superclass runs first so its own preparation is not undone by the changes below.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // The views are filled only while the flag is set, so a dialog shown after the flag
            // was cleared keeps its old content.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section has a heading, a divider line and a text; when the value is null or
                // empty all three are hidden so no empty heading remains. Album, year, shoutcast
                // and description repeat this pattern.
                View artistHeading =  trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =  trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Visibility is set in both branches because the same view is reused for a
                // different track on the next show.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                // Album section, following the artist pattern.
                View albumHeading =  trackInfoView.findViewById(R.id.album_heading);
                View albumLine =  trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                // Year section, following the artist pattern.
                View yearHeading =  trackInfoView.findViewById(R.id.year_heading);
                View yearLine =  trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                // Stream statistics section, filled only when setTrackInfo got stream metadata.
                View shoutcastHeading =  trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =  trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                // Description section; it alone restores the saved scroll position.
                View descriptionHeading =  trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =  trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // set up to scroll view to previous y after layout complete
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the scroll range is
                        // known; scrolling earlier would be clamped to 0.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
        }
        else if (id == 3) {

            // pendingItem can be null here when the dialog is reshown after recreation without a
            // saved item; the dialog is then removed through the handler, after this show has
            // completed.
            if (pendingItem != null) {
                // The item is copied to a final local so the listeners and the failure runnable
                // can capture it.
                final AudioItem item = pendingItem;
                // Live streams fetch station metadata; files fetch their tags through a
                // TrackInfoTask.
                if (item.type.isLiveStream()) {
                    // A stream uri equal to lastBadHtml, the value last reported by the metadata
                    // listener, is not fetched again; its dialog opens at once with empty
                    // metadata.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        final AudioItem finalItem = item;

                        // The listener records the value reported as bad HTML and then shows
                        // whatever metadata arrived.
                        final StreamMetadataTask.Listener listener =
                            new StreamMetadataTask.Listener() {

                            @Override
                            public void onMetadataLoaded(ShoutcastInfo shoutcastInfo, String badHtml) {

                                // Only non-null reports overwrite lastBadHtml, so a good fetch
                                // does not clear an earlier entry.
                                if (badHtml != null) {
                                    lastBadHtml = badHtml;
                                }

                                showTrackInfo(finalItem, shoutcastInfo);
                            }
                        };

                        // Stored in currentTask before execute so a cancel from the progress
                        // dialog or onDestroy can reach it.
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        currentTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        // showTrackInfo is used here as well, so the progress dialog is swapped
                        // for the info dialog through the handler.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    final AudioItem finalItem = item;
                    // Shared by the asset and remote branches; it merges the file's tags with the
                    // list item's text.
                    final TrackInfoTask.Listener listener =
                        new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfoLoaded(AudioItem details) {

                            // the file's tags, with the item's description, and its title when
                            // the tags hold none
                            if (details != null) {
                                // Example: tags with no title but artist "A" show the list item's
                                // title with artist A; the description always comes from the list
                                // item.
                                if ((details.title == null) || (details.title.length() == 0)) {
                                    details.title = finalItem.title;
                                }
                                details.description = finalItem.description;
                            }
                            // If the task returns nothing, the list item itself supplies the
                            // dialog fields.
                            showTrackInfo((details != null) ? details : finalItem, ShoutcastInfo.empty());
                        }
                    };

                    // Assets are opened as file descriptors; a relative uri is resolved against
                    // the playlist folder.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        currentTask = task;
                        try {
                            // Example: folder "f" and uri "a.mp3" open "f/a.mp3"; a null or empty
                            // folder opens the uri as given.
                            String fullPath = item.uri;
                            if ((playlist != null) && (playlist.folder != null) &&
                                (!"".equals(playlist.folder))) {
                                fullPath = playlist.folder + "/" + item.uri;
                            }
                            // openFd runs on this thread and throws IOException when the asset is
                            // missing.
                            task.execute(getAssets().openFd(fullPath));
                        }
                        catch (IOException e) {
                            // On failure the task is discarded and the dialog falls back to the
                            // list item's title and description with the other sections empty.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            // The swap is posted so it runs after onPrepareDialog returns, not
                            // while dialog 3 is still being prepared.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Dismisses the progress first, then fills the fields and
                                        // shows the info dialog; this order keeps the two dialogs
                                        // from overlapping.
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        isNewHtml(item.uri);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Remote files go to StreamInfoTask with the uri.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        currentTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // The null check on handler cannot fail for a field initialised at construction.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Finishes a fetch: clears the task and pending item at once, then swaps the dialogs on the
     * handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        // Clearing pendingItem now stops onSaveInstanceState from restarting a fetch that has
        // already finished.
        currentTask = null;
        pendingItem = null;

        // All view and dialog changes are queued on the handler, whichever thread delivered the
        // result.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed before dialog 2 is shown, and the scroll offset is reset
                    // so a new item opens at the top.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Turns an item and optional stream metadata into the trackInfo fields shown by dialog 2.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {

        // check for stream meta data
        String shoutcastString;
        // Metadata counts only when it is not the ShoutcastInfo.empty() object, compared by
        // reference.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            // Uses the platform line separator for the line breaks in the title and statistics.
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Station" with song "Song" gives "Station", a blank line, then
            // "Song"; an empty song title leaves just "Station".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // A non-zero status selects the online text and zero the offline text.
            String statusString = getString(
                    (info.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);

            // Five lines: status, current and unique listeners, peak, maximum and bitrate, each
            // formatted from its string resource.
            shoutcastString =
                    statusString + lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            // set title
            trackInfoTitle = item.title;
            // Without metadata the statistics section is emptied, which onPrepareDialog hides.
            shoutcastString = "";
        }

        // set all fields
        trackInfoShoutcast = shoutcastString;
        // Artist, album and year are the item's own: a file's tags, none for a stream.
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
    }

    /**
     * Builds the "listening to" share text for one item from its title, album, artist and year.
     */
    private String describeTrack(AudioItem item) {

        String trackInfo = "";
        boolean hasTitle, hasArtist, hasAlbum, hasYear;
        String trackTitle = null;
        String trackArtist = null;
        String trackAlbum = null;
        String trackYear = null;

        // A null item leaves the text empty, giving the listening_to string with an empty
        // argument.
        if (item != null) {
            trackTitle = item.title;
            trackArtist = item.artist;
            trackAlbum = item.album;
            trackYear = item.year;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                hasTitle = true;
            }
            else {
                hasTitle = false;
            }
            if ((trackArtist != null) && (trackArtist.length() > 0)) {
                hasArtist = true;
            }
            else {
                hasArtist = false;
            }
            if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                hasAlbum = true;
            }
            else {
                hasAlbum = false;
            }
            if ((trackYear != null) && (trackYear.length() > 0)) {
                hasYear = true;
            }
            else {
                hasYear = false;
            }

            // Example: title T, album A, artist R, year Y gives "T (A, R, Y)"; T with only artist
            // R gives "T (R)"; T with only year Y gives "T (Y)"; T alone gives "T".
            if (hasTitle) {
                trackInfo = trackTitle;
                // The parentheses are added only if at least one detail exists, so a bare title
                // gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    // The album leads when present, followed by artist and then year.
                    if (hasAlbum) {
                        trackInfo += trackAlbum;
                        if (hasArtist) {
                            trackInfo += ", ";
                            trackInfo += trackArtist;
                        }
                        if (hasYear) {
                            trackInfo += ", ";
                            trackInfo += trackYear;
                        }
                    }
                    else if (hasArtist) {
                        // Without an album the artist leads, followed by year.
                        trackInfo += trackArtist;
                        if (hasYear) {
                            trackInfo += ", ";
                            trackInfo += trackYear;
                        }
                    }
                    else {
                        // Only the year remains in this branch.
                        if (hasYear) trackInfo += trackYear;
                    }
                    trackInfo += ")";
                }
                // Remote items append their uri after a space, as in the options-menu share.
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) trackInfo += " ";
                    trackInfo += item.uri;
                }
            }
            else {
                // An item without a title is described by its uri alone; no details are added.
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    trackInfo = item.uri;
                }
            }
        }

        // The assembled text is always wrapped in the listening_to format.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * True when url is non-null and differs from lastBadHtml; a null url gives false.
     */
    private boolean isNewHtml(String url) {

        // equals is called on url, so a null lastBadHtml simply makes any non-null url count as
        // new.
        if ((url != null) && (!url.equals(lastBadHtml))) {
            return true;
        }

        return false;
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks the
     * file at the path the service reports.
     */
    private boolean cacheFileExists(String fileName) {

        // The && order keeps getFilePath from being called on a null service or with an empty
        // name.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Second stage of setting a ringtone, alarm or notification sound: obtains external storage
     * permission, then calls setRingtone.
     */
    private void requestStorageAndSet(int actionCode, int trackId) {

        // save action code and id of selected track
        permissionCode = actionCode;
        // Stored first because the permission result arrives later in onRequestPermissionsResult
        // and needs the track.
        permissionTrack = trackId;

        // The action code doubles as the permission request code, so the result callback can map
        // 1, 2 and 3 back to the sound type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When an explanation is needed, OK requests the permission and cancel, back or
                // the negative button forget the pending action.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int choice) {
                            switch (choice) {

                                // The request uses the saved permissionCode, which holds the same
                                // value as actionCode.
                                case DialogInterface.BUTTON_POSITIVE:

                                    ActivityCompat.requestPermissions(
                                        Radio93359.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionCode);
                                    break;

                                // Any answer other than OK abandons the action.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionCode = -1;
                                    permissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        // Dismissing by back or outside touch counts as refusal.
                        @Override
                        public void onCancel(DialogInterface dialog) {

                            permissionCode = -1;
                            permissionTrack = -1;
                        }
                    }
                );
            }
            else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionCode);
            }
        }
        else {

            // permission already granted
            int ringtoneType;
            // Maps 1, 2 and 3 to the RingtoneManager types; any other code does nothing, but the
            // pending values are still reset.
            switch (actionCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(trackId, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(trackId, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(trackId, ringtoneType);
                    break;
            }

            // Already granted, so the action finished synchronously and nothing remains pending.
            permissionCode = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Before API 23 writing system settings is granted at install, so only newer versions are
     * asked.
     */
    private boolean canWriteSettings() {

        // Settings.System.canWrite exists from API 23 on, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * First stage when the app may not write system settings: explains the need, then opens the
     * system screen for this package.
     */
    private void requestSettingsPermission(int actionCode, int trackId) {

        // Saved so onActivityResult can resume with the same action and track once the user
        // returns.
        permissionCode = actionCode;
        permissionTrack = trackId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int choice) {

                    switch (choice) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // ACTION_MANAGE_WRITE_SETTINGS needs the package: uri to open this
                            // app's page directly.
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.pridetia.britishradio"));
                            // Code 50 is what onActivityResult checks for on return.
                            startActivityForResult(settingsIntent, 50);
                            break;
                        // Refusal forgets the pending action, so returning later does nothing.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionCode = -1;
                            permissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    permissionCode = -1;
                    permissionTrack = -1;
                }
            }
        );
    }

    /**
     * Builds the two-button explanation dialog used by both permission flows.
     */
    private void showPermissionDialog(
        String description, DialogInterface.OnClickListener onClick,
        DialogInterface.OnCancelListener onCancel) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same click listener serves both buttons and tells them apart by the which argument.
        builder.setMessage(description)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Completes a storage permission request started with code 1, 2 or 3 by setting the sound for
     * the saved track.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {

        int ringtoneType;

        // An empty grantResults array, as for an interrupted request, is treated as a refusal.
        switch (requestCode) {
            case 1:

                // Example: code 2 granted calls setRingtone(permissionTrack, TYPE_NOTIFICATION).
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission granted
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(permissionTrack, ringtoneType);
                }

                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission granted
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(permissionTrack, ringtoneType);
                }

                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission granted
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(permissionTrack, ringtoneType);
                }

                break;

            // Other codes belong to the superclass.
            default:
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
        }

        // Reset for every request code, including ones passed to the superclass.
        permissionCode = -1;
        permissionTrack = -1;
    }

    /**
     * Shows text in the single reused Toast; null or empty text is ignored.
     */
    private void showToast(String text) {

        if ((text != null) && (text.length() > 0)) {
            // Created with empty text once, then only its text is replaced on each call.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Validates the request and hands the selected item to SetRingtoneService, which does the work
     * in the background.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {

        // Checks run in order: storage mounted, playlist present, index valid, not a live stream,
        // telephony for the ringtone type; each failure shows a specific message and stops.
        final String state = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED, read-only included, is refused.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {

            // alert user that the action requested can't be performed
            String typeString = ringtoneTypeLabel(ringtoneType);
            Toast
                    .makeText(this,
                            getString(R.string.unable_to_set_no_external_storage, typeString),
                            Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // An index that isValidIndex rejects leaves item null and ends with the could-not-get-item
        // message.
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
        }
        else {
            // A missing playlist is reported separately from a bad index.
            Toast
                    .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (item != null) {
            // Streams cannot become sounds, so they are refused with the type's label in the
            // message.
            if (item.type.isLiveStream()) {
                // alert user that this type of audio can't be converted to a ringtone
                String typeString = ringtoneTypeLabel(ringtoneType);
                Toast
                        .makeText(this, getString(R.string.unable_to_set_live_stream, typeString),
                                Toast.LENGTH_LONG)
                        .show();
                return;
            }

            // Devices without a phone radio may still take notification and alarm sounds, but not
            // a ringtone.
            if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast
                        .makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
                return;
            }

            // The item, the playlist folder for resolving asset paths, and the RingtoneManager
            // type travel as extras.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
        else {
            Toast
                    .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {

        // A null manager is treated as having telephony, so the ringtone entry stays available.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) return true;
        return false;
    }

    /**
     * Maps a RingtoneManager type to its display label for error messages.
     */
    private String ringtoneTypeLabel(int ringtoneType) {

        String typeString;
        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;

            // The callers in this class pass only the three types above.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeString;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it; the
     * result returns as the PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {

        // Uses the application context so the intent does not hold on to this activity.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93359.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio93359_PlaylistManager.class);

        // set up to expand playlist using the configured folder
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The expander describes the list to be built; unlike onCreate's direct build, the
        // resource array ids travel as intent extras instead.
        expander.path = "Radio93359/radio_playlist_461289_504518_93359";
        // Repeat is always OFF for a rebuilt list, and shuffle follows the saved preference.
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Records the owning class so the list can be identified with this activity.
        expander.ownerClassName = getClass().getName();
        // The expander's result is stored in the manager's static slot before the service starts,
        // so it is in place when the manager reads it.
        Radio93359_PlaylistManager.setLoadedPlaylist(expander.build());

        // Four parallel arrays supply file, title, description and type for each track, matched by
        // index.
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio93359_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio93359_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio93359_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio93359_track_types);
        // The same JSON file name is used by loadPlaylist, savePlaylist and the download pending
        // intent.
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93359_playlist.json");
        // Asking the manager to save means the expanded-broadcast handler does not save again.
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The busy indicator stays until PLAYLIST_EXPANDED or an expanding error hides it.
        showRefreshProgress();
    }

    /**
     * Points the adapter at the current playlist, restores the scroll position and runs any
     * pending autoplay.
     */
    private void refreshList() {

        // Nothing is done before onCreate has found the list view.
        if (recyclerView == null) return;

        // The adapter is created once; later calls only swap its playlist so scroll state and view
        // holders survive.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                this, this, this, playlist, R.layout.audio_list_row_radio93359));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Reads the index savePlaybackState stored in onPause or before a refresh; 0 when none.
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            // Scrolling is done after the adapter has its data, so the position exists.
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Without both playlist and service the pending flags stay set and onServiceConnected
        // handles them.
        if ((playlist != null) && (audioService != null)) {
            // The intent's explicit track wins over the default autoplay; both only start when the
            // service is stopped or paused on a different playlist.
            if (autoPlayTrack >= 0) {
                // isActive tells whether the service already holds this list, so a paused track of
                // this list is not restarted.
                boolean isActive =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                // Same rule for the default first track.
                boolean isActive =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isActive)) {
                    playTrack(0);
                }
            }

            // Cleared on both branches so autoplay never fires twice, even when the idle check
            // refused to start.
            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than maxAge;
     * 86400000 ms is 24 hours and 0 is passed when a dialog is being restored.
     */
    private void loadPlaylist(long maxAge) {

        // The answer is PLAYLIST_LOADED, handled by adopting the list, or PLAYLIST_NOT_LOADED,
        // which triggers expandPlaylist.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93359.PlaylistManager.action.LOAD",
            null, this, Radio93359_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93359_playlist.json");
        // The age limit is sent in milliseconds as a long.
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives the SetRingtoneService broadcasts registered in onStart.
     */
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
     * Handles the control buttons; most actions are sent to the service as intents built from its
     * own action strings.
     */
    @Override
    public void onClick(View view) {

        // View ids are matched against the inflated control layout's buttons.
        if (view != null) {

            switch (view.getId()) {

                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or 0 without a playlist.
                case R.id.play:
                    if (audioService != null) {
                        // setPlaylist runs before the intent, so the index refers to this list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent =
                                new Intent(audioService.getPlayAction(), null, this,
                                        audioService.getClass());
                        // Without a playlist the index falls back to 0.
                        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                        // Player type 3 matches the value assigned to audioService.playerType.
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                // Pause and stop work whatever playlist the service holds, and do nothing while it
                // is unbound.
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;

                // Same as the action bar stop entry.
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;

                // Previous and next go to the service only when it is playing this list; otherwise
                // they move the local current index, which becomes the start track of the next
                // play.
                case R.id.prev:
                    // if currently playing this playlist, let the service go back
                    if (isPlayingThisPlaylist()) {
                        // isPlayingThisPlaylist already checked audioService, so it is not null
                        // here.
                        startService(new Intent(audioService.getPrevAction(), null,
                                this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        // otherwise, step the playlist back
                        playlist.previous();

                        // refresh the list position highlight
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        // The whole list is redrawn so the highlighted current row moves.
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast
                                .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    break;

                // Next uses the MANUAL advance reason when stepping the local playlist.
                case R.id.next:
                    // if currently playing this playlist, go to next track
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        // otherwise, step the playlist forward
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // refresh the list position highlight
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        // Redraws the list for the new highlight, as for previous.
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast
                                .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE using the saved mode and shows a toast
                // with the new state.
                case R.id.indicator_shuffle: {
                    // toggle shuffle mode
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        String message = getString(R.string.audio_shuffle_is_on);
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, message);
                    }
                    else {
                        String message = getString(R.string.audio_shuffle_is_off);
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, message);
                    }

                    break;
                }

                // Cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF; without a playlist the current
                // mode is taken as OFF.
                case R.id.indicator_repeat: {
                    // toggle repeat mode
                    Playlist.RepeatMode repeat =
                        (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Each step shows its own message through the reused toast.
                    if (repeat == Playlist.RepeatMode.OFF) {
                        String message = getString(R.string.repeating_current_song);
                        Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, message);

                    } else if (repeat == Playlist.RepeatMode.ONE_TRACK) {
                        String message = getString(R.string.repeating_all_songs);
                        Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, message);

                    } else if (repeat == Playlist.RepeatMode.ALL_TRACKS) {
                        String message = getString(R.string.repeat_is_off);
                        Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, message);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Plays the tapped row; a negative position, such as a row no longer in the adapter, is
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) return;

        // playTrack also binds the service if it is not bound yet.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills a row's long-press menu; each entry's group id names the action and its item id is the
     * track index, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        // An invalid index produces no entries, so no menu appears.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info entry and is added only when the item exists.
                menu.add(6, position, ContextMenu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setRingtone.
            if ((ringtoneAllowed) && (hasTelephony())) {
                menu.add(1, position, ContextMenu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, ContextMenu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, ContextMenu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            // Group 4 is share; groups 1 to 3 are the sound entries above.
            if (shareAllowed) {
                menu.add(4, position, ContextMenu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context-menu choice by group id, using the item id as the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // note: context menu item IDs are track indexes
        int trackIndex = item.getItemId();
        // An item id of -1 does not come from onCreateContextMenu, which uses track indexes, so it
        // goes to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 to 19 cache
        // and playback actions.
        int menuId = item.getGroupId();

        // track info
        if (menuId == 6) {
            // Track info needs a playlist; the choice counts as handled even if the item is
            // missing.
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    // pendingItem must be set before showDialog(3), because onPrepareDialog for
                    // that dialog reads it to start the fetch.
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Marks choices that also trigger the analytics calls at the end.
        boolean sendEvent = false;

        switch (menuId) {

            // Sound entries first secure the write-settings permission, then the storage
            // permission, and then set the sound.
            case 1:
                if (ringtoneAllowed) {
                    // With settings already writable the flow skips straight to the storage step.
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, trackIndex);
                    } else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, trackIndex);
                    } else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, trackIndex);
                    } else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                break;

            // Builds the share text with describeTrack; a missing playlist or item shows an error
            // instead.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String shareString = describeTrack(selectedItem);
                            // The theme colour line is used only when describeTrack returns an
                            // empty string.
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to,
                                        ThemeColors.getColorName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast
                                .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                        }
                    } else {
                        Toast
                            .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Starts a download into the cache and arranges for the track to play when it
            // completes; streams and items that are not downloadable are skipped.
            case 11:
                // download into the cache, then play
                if (playlist != null) {
                    // getItem is called with the raw index; a null result skips the action.
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if ((selectedItem != null) && (selectedItem.isDownloadable())
                            && (!selectedItem.type.isLiveStream())) {
                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // intents that differ only in extras would otherwise match one existing
                        // PendingIntent and reuse its old extras.
                        int playIntentId = RequestCodes.next();
                        Playlist audioPlaylist = playlist;
                        String trackTitle = selectedItem.title;

                        // The play command names AudioService directly because the service may not
                        // be bound when the download finishes.
                        Intent playIntent =
                            new Intent("com.pridetia.britishradio.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (audioPlaylist != null) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID",
                                audioPlaylist.id);
                        }
                        // The playlist id, manager prefix and title let the service identify the
                        // list again after the download.
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio93359_PlaylistManager.getPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", trackTitle);
                        }

                        // A nested pending intent that reloads the saved playlist file is attached
                        // so the service can load the list itself if it lacks it.
                        Intent loadIntent = Radio93359_PlaylistManager.createLoadIntent(this,
                            "Radio93359_playlist.json");
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Flags 0 means a matching existing PendingIntent is returned unchanged.
                        PendingIntent downloadIntent =
                            PendingIntent.getService(this, playIntentId, playIntent, 0);

                        // A null pending intent is reported as an error with the audio service
                        // message.
                        if (downloadIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with the autoplay intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                    selectedItem.uri, false, true, downloadIntent);
                            } else {
                                // Uses the application context so the started service does not
                                // reference this activity.
                                Intent downloadServiceIntent =
                                    new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadServiceIntent
                                    .putExtra("com.pridetia.britishradio.extra.FROM_URI", selectedItem.uri);
                                downloadServiceIntent
                                    .putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                downloadServiceIntent
                                    .putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
                                        downloadIntent);
                                startService(downloadServiceIntent);
                            }
                            // Only the download path counts for analytics, not the error path.
                            sendEvent = true;
                        } else {
                            Toast
                                .makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }
                break;

            // Downloads into the cache without playing, with the same downloadable and non-stream
            // checks.
            case 12:
                // download into the cache without playing
                if (playlist != null) {
                    // The cache service is reached directly when bound and by a DOWNLOAD intent
                    // otherwise.
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if ((selectedItem != null) && (selectedItem.isDownloadable())
                            && (!selectedItem.type.isLiveStream())) {
                        // downloadFile takes only the uri, with no completion intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                        }
                        else {
                            Intent downloadIntent =
                                new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
                                selectedItem.uri);
                            downloadIntent
                                .putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Both groups play the track at once.
            case 14:
            case 15:
                playTrack(trackIndex);
                sendEvent = true;
                break;

            // Pause applies only when the chosen row is the service's current track of this same
            // list.
            case 16:
                // Requiring both the same list and the current index keeps a long press on another
                // row from pausing the playing one.
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist()))
                        && (playlist.isCurrentIndex(trackIndex))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;

            // Stop follows the same rule as pause.
            case 17:
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist()))
                        && (playlist.isCurrentIndex(trackIndex))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            // Resets saved playback progress to 0; if the row is playing it is stopped first.
            case 18:
                // Does nothing without both a playlist and a service.
                if ((audioService != null) && (playlist != null)) {
                    boolean removed = false;

                    // When the row is current, playback stops even if the cache service is
                    // unbound, and the row still refreshes.
                    if ((playlist.isSameAs(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(trackIndex))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // stopPlayback is a direct call instead of a stop intent, so it completes
                        // before the progress is reset.
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                        }
                        removed = true;
                    } else if (audioCacheService != null) {
                        // A row that is not playing needs the cache service, or nothing changes.
                        audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                        removed = true;
                    }

                    // The list is redrawn only when something changed.
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached copy, directly when the cache service is bound, otherwise by a
            // DELETE intent.
            case 19:
                // remove the cached file
                if (playlist != null) {
                    // A null item skips both paths.
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            // deleteCachedFile and the DELETE intent both identify the file by the
                            // item's uri.
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent removeIntent =
                                new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
                                selectedItem.uri);
                            startService(removeIntent);
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass, which then decides the return value.
            default:
                return super.onContextItemSelected(item);
        }

        // Analytics run only for the play and download choices.
        if (sendEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        // Every recognised group is reported as handled, even when its checks skipped the action.
        return true;
    }

    /**
     * Makes trackIndex current, then asks the service to play it, binding first when needed.
     */
    private void playTrack(int trackIndex) {

        // The index is set even when nothing plays, so a later play button press starts here.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem selectedItem = null;
        // The item is read from the adapter, so nothing plays before refreshList has created one.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) selectedItem = adapter.getItem(trackIndex);

        // Without a service only the current index changes.
        if ((selectedItem != null) && (audioService != null)) {
            // The service is handed this playlist before the play intent so the index refers to
            // it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent =
                new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Nulling the cached title view makes refreshPlaybackUi fetch the new now-playing
            // text.
            trackTitleView = null; // refocus on new track when title received

            // When unbound, bindService uses the same play intent and onServiceConnected does the
            // UI refresh.
            if (!serviceBound) {
                serviceBinding = true;
                // The connection callback refreshes the UI, so returning here avoids refreshing
                // with no service.
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Stops the blink and leaves the time visible; needs the time view to have been found.
     */
    private void stopBlinking() {

        if ((blinkHandler != null) && (currentTimeView != null)) {
            blinkHandler.stop();
            // The blink may have stopped on its hidden phase, so visibility is forced back on.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the pause blink; the timer drives the runnable declared with the fields.
     */
    private void startBlinking() {

        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Clears the seek bar and shows 0:00, looking the bar up again after onStop dropped it.
     */
    private void resetProgress() {

        // onStop nulls seekBar, so it is found again here on demand.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    //########## audio service broadcast receiver class
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Applies AudioService broadcasts to the controls; every broadcast is ignored while the
         * service is not on this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Without this check another list's playback would update this screen's title and
            // time.
            if (!isPlayingThisPlaylist()) return;

            // State changes carry the state name as a string that is turned into a PlaybackState.
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // Every handled state ends by redrawing the list so play and stop indicators
                // follow.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    // Preparing already shows the pause button and zeroes the time, so the screen
                    // reacts before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Passing true shows pause as long as the service is on this playlist.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Stop clears progress and, unless the title already shows no_track, blanks
                    // it.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The no_track text is kept; any other title is cleared.
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes everything, which also restarts the once-a-second progress
                    // updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the blink; the progress runnable
                    // stops itself on its next run.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // notifyDataSetChanged redraws all rows because the previous and new current rows
                // are not tracked.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); // update play/stop indicators
                }
            }
            else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when it is known and always update the time
                // text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text shows the no_track placeholder.
                String newText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else {
                    // While stopped, a real title stays blank until a new track starts, so the
                    // last track's name does not reappear.
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        // An empty title keeps the display blank.
                        newText = ""; // don't change display until new track starts playing
                    }
                }
                setTrackTitle(newText);
            }
            else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it as it was.
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //########## audio cache service broadcast receiver class
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Registered nowhere in this class, and it does nothing when called.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //########## playlist manager broadcast receiver class
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's replies: loaded and expanded playlists are adopted, a
         * missing saved file triggers a rebuild, and errors may end the busy indicator.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Loaded from the saved file: the new list is adopted, aligned with the service, shown
            // and saved again.
            if ("com.pridetia.britishradio.Radio93359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's list
                // with the old object. Example: a service with no playlist counts as active and
                // receives the new list; one playing another station does not.
                boolean isActive = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist)));
                // Repeat resets to OFF and shuffle follows the saved preference, whatever the
                // saved file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through a static slot, not through the
                // broadcast.
                Playlist loadedPlaylist = Radio93359_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // fixupPlaylist runs before refreshList, so the adapter sees the current track
                    // and state copied from the service.
                    fixupPlaylist(playlist);
                    refreshList();
                    // Saved again so the file carries the adjusted modes.
                    savePlaylist();

                    // Only an active service receives the new object; one playing another list
                    // keeps it.
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap the title, time and buttons are recomputed, and the blink
                    // restarts if the service is paused on this list.
                    refreshPlaybackUi();
                    // Paused playback of this list resumes blinking on the new object.
                    if ((audioService != null) && (isPlayingThisPlaylist())
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.pridetia.britishradio.Radio93359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.pridetia.britishradio.Radio93359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case without saving, since expandPlaylist asked the
                // manager to save after expanding.
                boolean isActive = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio93359_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Service state is copied onto the rebuilt list before it is shown.
                    fixupPlaylist(playlist);
                    refreshList();

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Hidden even if no playlist was available, so the indicator does not stay on.
                hideRefreshProgress();
            }
            else if ("com.pridetia.britishradio.Radio93359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.pridetia.britishradio.Radio93359.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error status arrives as an enum name; only an expanding failure needs the busy
                // indicator hidden.
                String statusString = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // A name unknown to PlaylistStatus makes valueOf throw.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Loading and saving errors leave the screen unchanged.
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

    /**
     * Background pass that reconciles cache entries with the files on disk and with the service's
     * playback, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, because doInBackground reads it without a check.
         */
        Radio93359 radio;

        /**
         * Runs each track through the rules below and stops early when cancelled, as onStop does.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            // Becomes true when any entry changes; onPostExecute redraws the list only then.
            boolean cacheUpdated = false;

            // Needs a playlist and a bound cache service; otherwise it reports no change.
            if ((radio.playlist != null) && (radio.audioCacheService != null)) {
                // With the cache disabled every file check fails, so entries marked cached lose
                // that mark.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueFilesEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a service, playback states are reconciled as well; without one, only the
                // file checks in the else branch run.
                if (radio.audioService != null) {
                    // When the service plays another list, fileItem is the empty item, so no row
                    // counts as the current file.
                    boolean isCurrentList =
                            radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem fileItem =
                            (isCurrentList) ? radio.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    // The loop condition checks isCancelled() before each track so cancel takes
                    // effect between tracks.
                    for (int i = 0, n = radio.playlist.size();
                         (i < n) && (!isCancelled()); i++) {
                        AudioItem potentialItem = radio.playlist.getItem(i);
                        if (potentialItem != null) {
                            String url = potentialItem.uri;
                            // Identifies the row the service is playing right now.
                            boolean isCurrentFile =
                                    potentialItem.isSameAs(fileItem);

                            // Tracks without a cache entry skip straight to the playback rules
                            // below.
                            if (radio.audioCacheService.hasItem(url)) {
                                CacheItem item =
                                        radio.audioCacheService.getItem(url);
                                // An entry marked cached whose file is gone, or whose cache is
                                // disabled, loses the cached mark.
                                if (item.cached) {
                                    boolean fileExists =
                                            (cacheEnabled) && (radio.cacheFileExists(url));
                                    if (!fileExists) {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        cacheUpdated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // DOWNLOADED but not marked: a present file gets the mark, a
                                    // missing one resets the state to NONE; both count as changes.
                                    boolean fileExists =
                                            (cacheEnabled) && (radio.cacheFileExists(url));
                                    if (fileExists) {
                                        radio.audioCacheService.setItemFlag(
                                                url, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                    // Counted even when setItemFlag only confirms the file.
                                    cacheUpdated = true;
                                }

                                // Reads state from the entry obtained before the calls above.
                                CacheItem.CacheState state = item.state;
                                // Queued items start downloading only when auto download is
                                // enabled and the item is downloadable and not a stream.
                                if ((queueFilesEnabled) && (state == CacheItem.CacheState.QUEUED)) {
                                    // Streams cannot be cached, so queued streams are left queued.
                                    if ((potentialItem.isDownloadable()) && (!potentialItem.type.isLiveStream())) {
                                        radio.audioCacheService.downloadFile(potentialItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track becomes STOPPED.
                                    if ((!isCurrentList) || (!isCurrentFile)) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }

                            // The current track takes the service's actual state: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and no change when
                            // stopped.
                            if ((isCurrentList) && (isCurrentFile)) {
                                // isStreaming separates streamed playback from playback of a local
                                // file.
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        radio.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheUpdated = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file-existence rules apply, since no track can be
                    // current.
                    for (int i = 0, n = radio.playlist.size();
                         (i < n) && (!isCancelled()); i++) {
                        AudioItem potentialItem = radio.playlist.getItem(i);
                        if (potentialItem != null) {
                            String url = potentialItem.uri;

                            if (radio.audioCacheService.hasItem(url)) {
                                CacheItem item =
                                        radio.audioCacheService.getItem(url);
                                if (item.cached) {
                                    boolean fileExists =
                                            (cacheEnabled) && (radio.cacheFileExists(url));
                                    if (!fileExists) {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        cacheUpdated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            (cacheEnabled) && (radio.cacheFileExists(url));
                                    if (fileExists) {
                                        radio.audioCacheService.setItemFlag(
                                                url, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because this raw AsyncTask returns Object.
            return new Boolean(cacheUpdated);
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {

            // The result is always the Boolean produced by doInBackground.
            boolean cacheUpdated = ((Boolean)result).booleanValue();
            // A cancelled task returns before touching the views.
            if ((isCancelled()) || (!cacheUpdated)) return;

            if (radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); // update play/stop indicators
                }
            }
        }

        /**
         * Cancellation needs no cleanup here.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Restores only what the superclass keeps; this class reads its own saved keys in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {

        super.onRestoreInstanceState(state);
    }

    /**
     * Sets up controls and list, restores dialog and title state, decides autoplay, and either
     * builds the playlist at once or asks the playlist manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The superclass runs first so setContentView and the toolbar exist before any
        // findViewById below.
        super.onCreate(savedInstanceState);

        // Local broadcasts reach only receivers in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93359_activity_title);

        // The controls come from a stub replaced by the radio_controls layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id of the inflated layout's root instead of giving it the
            // stub's inflatedId.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        // Buttons are searched for only when not already known, then wired to this activity's
        // onClick.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Must not be null, since the later calls and many handlers use it without a check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout when only item contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset, so the accent colour is resolved once per instance.
        if (themeColor == -1) {
            themeColor = ThemeColors.getAccentColor(this);
        }

        // handled becomes true when a track info fetch was in progress, which forces a fresh load
        // below.
        boolean handled = false;
        // Keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must stay the same as the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored item means dialog 3 is shown again and its onPrepareDialog restarts the
            // fetch.
            if (pendingItem != null) handled = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last title is redisplayed at once, before the service connects.
            if (statusText != null) setTrackTitle(statusText);
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for autoplay intent
        boolean fromNotification = false;
        // Autoplay extras are read only on a fresh launch, so recreation does not restart
        // playback.
        Intent previousIntent = getIntent();
        if (previousIntent != null) {
            // Example: an intent with AutoPlayTrack 4 on first launch sets 4; after rotation
            // savedInstanceState is non-null and it stays -1.
            autoPlayTrack = savedInstanceState == null ?
                    previousIntent.getIntExtra("AutoPlayTrack", -1) : -1;

            // A launch from the playback notification must not autoplay over what is already
            // playing.
            fromNotification =
                previousIntent.getBooleanExtra("fromNotification", false);
        }
        // Default track-0 autoplay is wanted on a fresh, non-notification launch.
        autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

        // When the manager is already busy, a second load is not started and its broadcast is
        // awaited instead.
        if (!Radio93359_PlaylistManager.isLoading(this)) {
            // The type and file arrays tell whether the list must go through the playlist manager.
            boolean hasContents =
                Playlist.isExpandable(this, R.array.Radio93359_track_types, R.array.Radio93359_track_files);
            playlistExpandable = hasContents;
            if (hasContents) {
                needRefresh = true;
                // 0 when a dialog was showing or a fetch was pending, and 86400000 ms (24 hours)
                // otherwise.
                long maxAge = (!showingTrackInfo && !handled) ?
                    86400000L : 0L;
                // The answer arrives later as a manager broadcast, so the list stays empty until
                // then.
                loadPlaylist(maxAge);
            }
            else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93359/radio_playlist_461289_504518_93359";
                // withResources returns the configured expander, which replaces the local one.
                expander =
                    expander.withResources(this, R.array.Radio93359_track_files,
                        R.array.Radio93359_track_titles,
                        R.array.Radio93359_track_descriptions,
                        R.array.Radio93359_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // The new list gets repeat OFF and the saved shuffle mode, as in expandPlaylist.
                playlist = expander.build();
                // Shown at once; autoplay runs here if the service has already connected.
                refreshList();
            }
        }
        else {
            // After recreation the restored flags already hold these values, so they are
            // recomputed only on a fresh launch.
            if (savedInstanceState == null) {
                boolean hasContents = Playlist.isExpandable(this,
                    R.array.Radio93359_track_types, R.array.Radio93359_track_files);
                needRefresh = hasContents;
                playlistExpandable = hasContents;
            }
            // A running expansion shows the busy indicator, or records the request until the menu
            // exists.
            if (Radio93359_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up ad banner and request new ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window manager's default display gives the current rotation.
        Display display = ((WindowManager)getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A null display leaves rotation at -1.
        if (display != null) rotation = display.getRotation();
        // Theme colours are applied now; onToolbarSwatchReady repaints them if a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Delayed ad loads reload the content ad into the same layout.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Nothing happens when the user leaves by Home.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called by the base class to set the activity's main layout.
     */
    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the services and registers the receivers; each has a matching release in onStop.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // The player type preference is read anew each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind audio service if necessary
        if ((!serviceBound) && (!serviceBinding)) {
            // The flag is set before binding so a second onStart before the connection arrives
            // does not bind again.
            serviceBinding = true;
            // The START action with player type 3 is the intent given to bindService.
            Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, paired with the unconditional unbind in
        // onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are created and registered only when null, since onStop nulls them after
        // unregistering.
        if (audioReceiver == null) {
            IntentFilter mediaFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            mediaFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mediaFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            mediaFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            mediaFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            // The default category is added to each filter.
            mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, mediaFilter);
            }
        }

        // Listens for the set-ringtone service's success and error actions.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Covers all five playlist manager replies handled by PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                "com.pridetia.britishradio.Radio93359.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pridetia.britishradio.Radio93359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pridetia.britishradio.Radio93359.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pridetia.britishradio.Radio93359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pridetia.britishradio.Radio93359.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // start periodic progress update timer
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist, stops background work and updates, and releases what onStart acquired.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // save playlist
        if (playlistExpandable) {
            // Skipped while the manager is already saving, so two saves do not overlap.
            if (!Radio93359_PlaylistManager.isSaving(this)) savePlaylist();
        }

        // cancel cache-syncing task
        if (cacheTask != null) {
            // cancel(true) may interrupt the pass; its loop also checks isCancelled.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The audio service is unbound only if it actually connected; both flags are reset so
        // onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound without a check, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;

        // Each receiver is unregistered and nulled so onStart registers a fresh one.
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

        // The progress updates and the paused blink stop with the screen; onStart's refresh and
        // the next service connection start them again.
        if (currentTimeView != null) {
            // Removes the progress runnable from the time view's queue and stops the blink timer.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // The blink timer stops here so it does not keep running while the screen is stopped.
        if (blinkHandler != null) {
            blinkHandler.stop();
        }

        // The cached views are dropped so the next start looks them up again and refreshPlaybackUi
        // fetches the title.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressWanted, so a later menu creation does not show stale progress.
        hideRefreshProgress();
    }

    /**
     * Cancels any info fetch and drops the service reference before the superclass tears down.
     */
    @Override
    protected void onDestroy() {

        // cancel any current track info tasks
        if (currentTask != null) {
            // cancel(true) may interrupt the task; nulling both fields keeps late results from
            // being shown.
            currentTask.cancel(true);
            currentTask = null;
        }
        // Cleared even with no task running.
        pendingItem = null;

        // Later code checks audioService for null, so clearing it stops service calls after
        // destruction.
        audioService = null;

        // call superclass
        super.onDestroy();
    }

    /**
     * Coming back to a stopped screen refreshes the ad and reloads the playlist according to the
     * manager's saved status.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are reloaded this way.
        if (playlistExpandable) {
            AdManager.refresh();
            // EXPANDED leads to a rebuild and SAVED to a load from the file with the 24-hour
            // limit.
            PlaylistStatus status = Radio93359_PlaylistManager.readStatus(this);
            // Any other status leaves the current playlist in place.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is 24 hours.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Stores the list position each time the screen loses focus.
     */
    @Override
    protected void onPause() {

        super.onPause();

        // save list view index for return
        savePlaybackState();

        // Reset on pause, after onRetainCustomNonConfigurationInstance may have set it.
        retainingConfig = false;
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Set before the superclass returns its retained object.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the scroll index, the playlist's playback state name and the current track to this
     * activity's preferences.
     */
    private void savePlaybackState() {

        // save list view index for return
        if (layoutManager != null) {
            // Uses the first fully visible row; -1, meaning no row is fully visible, becomes 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: a list scrolled so row 3 is the first fully visible one stores 3.
            if (index == -1) index = 0;

            // getPreferences uses a file private to this activity, separate from the audio mode
            // preferences.
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // Stored only when a playlist exists; the scroll index is written
                        // regardless.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values exist before the activity stops.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the dialog, title and menu state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);

        // Saved only while a fetch is pending; onCreate treats its presence as a fetch to restart.
        if (pendingItem != null) state.putParcelable("GettingTrackInfo", pendingItem);
        // The same "LastBad7Html" key is read in onCreate.
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // save track info scroll position y, if scrollview found
        if ((showingTrackInfo) && (trackInfoView != null)) {
            // The scroll offset is read from the live dialog only while it is showing; otherwise
            // the key is not written and onCreate defaults it to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The field is updated too, so an immediate reshow uses the same offset.
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWanted);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Records the text in statusText so it is saved and compared later, then shows it if the title
     * view exists.
     */
    private void setTrackTitle(String title) {

        // Recorded even when the view is missing, so the text reappears after recreation.
        statusText = title;
        // The view is found lazily because onStop and playTrack null it.
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Shows a time string, finding the time view on first use.
     */
    private void setCurrentTime(String time) {

        // This lookup also enables the blink runnable, which needs the view.
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    // updates the seek bar and time display once a second while playing
    private Runnable progressUpdater = new Runnable() {

        // Repeats every 1000 ms while the service plays, rescheduling itself through the seek bar
        // or time view; it stops on its own once playback is no longer playing.
        @Override
        public void run() {

            // Does nothing without a service.
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    // -1 from getPosition means no position, shown as 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    }
                    else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    // Reposting only while playing ends the cycle on pause or stop.
                    if (audioService.isPlaying()) {
                        // postDelayed on a view runs the runnable on the UI thread after 1000 ms.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
                else {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        setCurrentTime(TimeFormatter.format(time));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    // Without a seek bar the time view's queue carries the next run.
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    // sets up progress updates and play/pause buttons for the current state
    private void refreshPlaybackUi() {

        // Updates title, time and buttons only while the service is on this playlist.
        if ((audioService != null) && (isPlayingThisPlaylist())) {

            // Without a current track only the time is reset.
            if (audioService.hasCurrentTrack()) {
                // The title is fetched only when the cached view is null, which playTrack and
                // onStop arrange.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // -1 means the service has no position yet.
                int time = audioService.getPosition();
                if (time != -1) {
                    setCurrentTime(TimeFormatter.format(time));
                }
                else {
                    setCurrentTime("0:00");
                }
                // Progress updates start only during playback, and a paused state leaves them off.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing first keeps repeated refreshes from stacking several 1000 ms
                        // loops on the same view.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
            else {
                setCurrentTime("0:00");
            }
            // Buttons follow the service's playing state.
            boolean isPlaying =
                audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Shows pause while this playlist is playing and play otherwise; the two are never visible
     * together.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Example: the service playing another list gives false, so play is shown even though
        // audio is playing.
        boolean forThisList = isPlaying && isPlayingThisPlaylist();

        // Buttons are found lazily in case onCreate ran before the controls were inflated.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (forThisList) {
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
            if (forThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service and a playlist exist and the playlist isSameAs the service's one;
     * false if either is missing.
     */
    private boolean isPlayingThisPlaylist() {

        // The null checks run first, so isSameAs is never called on a missing playlist.
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    // carry the service's current track and playback state over to a newly loaded playlist
    private void fixupPlaylist(Playlist newPlaylist) {

        // Does nothing without both a service and a new playlist.
        if ((audioService != null) && (newPlaylist != null)) {

            // A service with no playlist simply receives the new one.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() is called before the comparisons below.
                Playlist.prepare();
                // The check uses the playlist field, which callers have already set to
                // newPlaylist; when it matches, only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service list that is neither matching nor the same list belongs to another
                    // station, and the method returns without handing anything over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is looked up in the new list, first as an item
                    // and then by uri. Example: the service plays uri U at index 5, but U sits at
                    // index 2 of the new list, so 2 becomes current.
                    if ((trackIndex == -1) ||
                        (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                        // With no current item the index becomes -1 and stays unset.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // indexOf may fail when the new list holds a different item object for
                            // the same track, hence the uri lookup.
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                // The uri lookup is only a fallback; -1 from it leaves the new
                                // list's index unchanged.
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An invalid or -1 index leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so row indicators and savePlaybackState agree with
                // the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service now works on the new object, so its index changes show up in this list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // hand the current playlist to the playlist manager and save it
    private void savePlaylist() {

        // Starts a SAVE request; the manager replies with PLAYLIST_SAVED or an ERROR broadcast.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93359.PlaylistManager.action.SAVE",
            null, this, Radio93359_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93359_playlist.json");
        // The list is placed in the manager's static slot before the service starts, because the
        // intent does not carry it.
        Radio93359_PlaylistManager.setLoadedPlaylist(playlist);
        // Saving runs in the playlist manager service, not on this thread.
        startService(intent);
    }

    /**
     * Expands the refresh item's action view as a busy sign, or records the request if the menu
     * does not exist yet.
     */
    private void showRefreshProgress() {

        boolean wantProgress = true;

        // Example: called from onCreate, refreshItem is still null, so progressWanted stays true
        // until onCreateOptionsMenu replays it.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            wantProgress = false;
        }

        // False once the indicator is actually showing, so it is not replayed.
        progressWanted = wantProgress;
    }

    /**
     * Collapses the busy indicator if shown and drops any recorded request.
     */
    private void hideRefreshProgress() {

        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cleared even when the menu has no refresh item.
        progressWanted = false;
    }

    /**
     * Applies a shuffle mode to the local and service playlists, stores it as PLAYLIST_MODE and
     * optionally toasts it.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {

        // Both objects are updated because they may be different lists; if the service adopted
        // this list they are the same object.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        // Without a bound service only the local list and the preference change.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        // A service holding another station's list gets the mode as well.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }

        // save change for later
        SharedPreferences prefs = getAudioPreferences();
        // The mode's enum name is stored; getShuffleMode reads it back with valueOf.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a playlist built right afterwards sees the new
                // mode.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // toast mode change
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns the saved shuffle mode, falling back to the playlist's mode, then the service's,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // Reads the same PLAYLIST_MODE key that setShuffleMode writes.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode =
            (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        // Only a missing preference uses the fallbacks.
        if (shuffleMode == null) {
            // A playlist takes priority over the service.
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            // Reached only when no playlist exists yet.
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            // SEQUENTIAL is the last fallback when neither exists.
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Applies a repeat mode to the service and the local playlist, stores it as REPEAT_MODE and
     * optionally toasts it.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {

        // notify service, if not null
        if (audioService != null) {
            // The service is told through its own setter, not by changing its playlist's field.
            audioService.setRepeatMode(newMode);
        }

        // The local list is changed separately in case it is not the service's object.
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // save changes for later
        SharedPreferences prefs = getAudioPreferences();
        // Stored by enum name beside the shuffle mode in the audio preferences.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes the value synchronously.
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        // toast mode change
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }
}
