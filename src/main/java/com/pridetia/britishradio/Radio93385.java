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
 * The activity is its own button listener, row-click listener and context-menu listener. The play
 * controls, the adapter's rows and their context menus therefore all route back into onClick,
 * onItemClick and onCreateContextMenu in this class.
 */
public class Radio93385 extends AndromoActivity
    implements View.OnClickListener,
               AudioListAdapter.ItemClickListener,
               AudioListAdapter.ContextMenuListener {
    
    /**
     * A single static instance is shared by every instance of this activity, and isParentReachable
     * asks it about the "material" key.
     */
    private static ParentChecker parentResolver = new ParentChecker();
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 means not yet set. onCreate fills it from ThemeColors.getAccentColor. The share actions
     * later pass it to ThemeColors.getColorName to build the fallback "listening to" text when no
     * track description exists.
     */
    int countryIndex = -1;

    private static boolean enabled = true;
    
    /**
     * Obtained once in onCreate. All three receivers are registered on it in onStart and
     * unregistered in onStop, so they only hear broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Set only when onToolbarSwatchReady gets a real swatch, and then used as the background of
     * the music controls bar.
     */
    private int toolbarColor;
    /**
     * Both colors start from the same constant and are overwritten by applyColorScheme. The theme
     * color tints the play, pause and stop icons and the title and time text.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarSwatchColor = -536870913;

    /**
     * True only on a fresh launch that did not come from the notification. It is cleared once
     * refreshPlaylistView or the service connection has made the start-up auto-play decision, so
     * the first track is started at most once.
     */
    private boolean startupAutoPlay;
    /**
     * Together with pendingRequestArg, holds a ringtone-type request code (1 to 3) and the track
     * index while the write-settings or storage permission is being asked for. -1 in either means
     * nothing is pending, and every permission outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * The first three flags gate the ringtone, notification-sound and alarm-sound context menu
     * entries, and as initialised here none of them is added. The share flags keep the per-track
     * share entry and the toolbar share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Set to true when the activity hands over a non-configuration instance during a configuration
     * change, and set back to false in onPause.
     */
    private boolean wasRetained;
    /**
     * Flipped by the blink runnable on each tick, so the time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Combined by getAnalyticsEventName into the event name "radio_event": the type is lowercased
     * and the postfix appended.
     */
    private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";
    private static final String ANALYTICS_EVENT_TYPE_POSTFIX = "_event";

    /**
     * True when the track arrays need expanding by the playlist manager. It decides whether
     * onCreate and onRestart load or expand a saved file and whether onStop saves the playlist,
     * and it survives recreation through the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation, and the Stopped and
     * now-playing handlers compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when refresh progress is requested before the options menu exists. onCreateOptionsMenu
     * replays it once refreshMenuItem is found, and hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu entry is kept at all. It is true for expandable playlists, and
     * onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    /**
     * Held only while the menu keeps a refresh entry, so updateRefreshAction and hideRefreshAction
     * can expand or collapse its action view. It is null otherwise.
     */
    private MenuItem refreshMenuItem;

    /**
     * The three buttons are looked up lazily and reused. updatePlayPauseButtons looks them up
     * again if they are still null, so only one of play and pause is ever shown.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Cached views. onStop and playTrack set trackTitleView and seekBar back to null so that the
     * next access finds a fresh view or refetches the title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private View trackInfoView;

    /**
     * Created with the activity, so runnables posted to it run on the activity's thread. The
     * track-info task listeners use it to swap the progress dialog for the details dialog.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent, read only on a fresh start. -1 means none.
     * refreshPlaylistView or the service connection consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Filled in onCreate from the default display's rotation. -1 remains when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Set when playlistConnection connects and cleared in onDestroy. Each use checks it for null,
     * because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;

    /**
     * The activity's working playlist. It can be replaced by the service's own instance when both
     * describe the same playlist, or by a freshly loaded or expanded one from the playlist
     * manager.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from a string array resource rather than
        // from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(Radio93385.this);

        setToolbarTitle(R.string.Radio93385_activity_title);
        
        // The stub swaps in the radio controls layout. With NO_ID as the inflated id, the inflated
        // view keeps whatever id its own layout gives it, and the stub is hidden if inflation
        // yields nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Each button is looked up only if still null, and this activity is registered as its
        // click listener. onClick then dispatches by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Radio93385.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio93385.this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(Radio93385.this);
        }
        
        // setHasFixedSize tells the RecyclerView that row changes do not change its own size, so
        // notifyDataSetChanged calls elsewhere do not force the list's own layout to be measured
        // again.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);                    
        layoutManager = new LinearLayoutManager(Radio93385.this);
        recyclerView.setLayoutManager(layoutManager);                    
                    
        // Only filled when still at -1, so a value already present when onCreate runs is kept.
        if (countryIndex == -1) {
            countryIndex = ThemeColors.getAccentColor(Radio93385.this);
        }
        
        // Set when the track info dialog was showing or still being fetched.
        boolean trackInfoPending = false;
        // Keys here mirror onSaveInstanceState. A saved pendingTrackItem means a details fetch was
        // in progress, so the dialog is treated as pending, the same as when the details dialog
        // itself was showing.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
            // The restored status is put back into the title view at once, before the service
            // connects and sends fresh text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play index is honoured only on a fresh launch. After recreation it is
            // forced to -1 so that a rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ?
                    intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA_NAME, -1) : -1;
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Example: a fresh launch from the launcher gives true; a launch whose intent carries the
        // fromNotification extra, or any recreation, gives false.
        startupAutoPlay = (savedInstanceState == null) && !fromNotification;

        // If the manager is idle, the playlist is set up here. If it is still loading, this branch
        // is skipped and the playlist arrives later through PlaylistManagerReceiver.
        if (!Radio93385_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio93385_track_types, R.array.Radio93385_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable playlists are loaded from the saved JSON file. The maximum age is
                // 86400000 ms, one day, or 0 when the track info dialog was showing or pending.
                // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // under a fixed path, with the saved shuffle mode and repeat turned off, and shown
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93385/radio_playlist_461289_504518_93385";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                    R.array.Radio93385_track_files, R.array.Radio93385_track_titles,
                    R.array.Radio93385_track_descriptions, R.array.Radio93385_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // The owner is recorded as this activity's class name.
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy. Expandability is recomputed only on a fresh start,
            // because a restored bundle already carried it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio93385_track_types, R.array.Radio93385_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, refresh progress is requested now. The flag is replayed
            // once the menu exists.
            if (Radio93385_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
                    
        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The rotation is captured once per creation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 makes applyColorScheme take the text color from the toolbar theme instead of a
        // palette swatch.
        applyColorScheme(-1);
    }

    /**
     * Example: "Radio".toLowerCase() gives "radio", and appending "_event" gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return (ANALYTICS_ACTIVITY_TYPE.toLowerCase() + ANALYTICS_EVENT_TYPE_POSTFIX);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93385_activity_title);
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the screen layout. The recycler, ad layout and controls
        // stub that onCreate looks up live in this layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static parentResolver with the fixed key "material".
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout llMusicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }            
        applyColorScheme(textColor);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * The text color is chosen in order: an explicit color wins; -1 falls back to the primary
     * color of the toolbar_theme attribute's theme; and if that attribute resolves to 0, the
     * previous toolbarThemeColor stays. SRC_IN replaces each icon's own color with the tint while
     * keeping its shape.
     */
    private void applyColorScheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                toolbarThemeColor = textColor;
            }
        } else {
            toolbarThemeColor = textColor;
        }

        // The swatch color defaults to the theme color and is replaced by the toolbar theme's
        // accent when that theme exists; the theme color is passed as the fallback accent.
        toolbarSwatchColor = toolbarThemeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarSwatchColor = ThemeUtils.getAccentColor(
                ThemeUtils.obtainTheme(this, toolbarTheme), toolbarThemeColor);
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        ImageView stopImageView = (ImageView)findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (shareMenuEnabled) {            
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // The base class gets the inflater and menu with false as a third argument, and its result
        // is returned.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is stored first, so the refreshPlaylistView call that
                // follows the PLAYLIST_EXPANDED broadcast can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                // The share text is chosen in order. First comes the service's now-playing text,
                // unless it is the no_track string, with a space and the item's uri added for
                // remote items. Next comes the playlist's current item through describeTrack. The
                // country-color name is the final fallback.
                String decription = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0) && !track.equals(getString(R.string.no_track))) {
                        decription = getString(R.string.listening_to, track);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (decription.length() > 0) {
                            decription += " ";
                        }
                        decription += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    decription = describeTrack(playlist.getCurrentItem());
                }
                if (decription.length() == 0) {
                    decription = getString(R.string.listening_to, ThemeColors.getColorName(this, countryIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, decription);
                startActivity(intent);
                break;
            }
            // This entry always shows the no_current_track toast and never moves the list.
            case R.id.goto_current_track: {
                Toast.makeText(Radio93385.this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                consumed = true;

                if (audioService != null) {
                    // The stop request goes through startService, using the action string the
                    // service reports and its concrete class.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            case R.id.shuffle_mode_off: {
                consumed = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                consumed = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                consumed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                consumed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                consumed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            default: {
                consumed = false;
                break;
            }
        }

        if (consumed) {
            return true;
        } else { 
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. Example: title "T", artist
     * "A", no album, year "Y" gives "T (A, Y)". Remote items get a space and their uri appended;
     * an item without a title uses its uri alone. The result is always wrapped in the listening_to
     * format, even for a null item.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String info = " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += (", " + album);
                        }
                        if (hasYear) {
                            info += (", " + year);
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += (", " + year);
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                    title += info;
                }
                trackTitle = title;
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                trackTitle = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    // The activity playlist is given to the service before play, so the track
                    // index extra refers to it. A null playlist sends index 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(i);

                    getAnalyticsEventName();

                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (buttonId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(i);                
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio93385.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio93385.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffling, so the toggle always lands
                // on one of the two and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Each tap moves on from the playlist's current repeat mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF. Each
                // step saves the mode and toasts it.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();

        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) { 
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Group 1 needs both system-settings write access and storage permission. With write
            // access, the storage check runs now; without it, the request code and index are
            // stored and the settings screen is offered, and onActivityResult resumes from there.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneIfPermitted(PERMISSION_REQUEST_GET_RINGTONE,
                            menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_GET_RINGTONE,
                            menuItemIndex);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneIfPermitted(PERMISSION_REQUEST_GET_NOTIFICATION_SOUND,
                            menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_GET_NOTIFICATION_SOUND,
                            menuItemIndex);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneIfPermitted(PERMISSION_REQUEST_GET_ALARM_SOUND,
                            menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_GET_ALARM_SOUND,
                            menuItemIndex);
                    }
                    return true;
                }
                break;
            }
            // Shares one row's description as plain text. describeTrack's output is used, and the
            // color-name text replaces it if it is empty. A missing item or playlist gives an
            // error toast instead.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            String decription = describeTrack(audioItem);
                            if (decription.length() == 0) {
                                decription = getString(R.string.listening_to, ThemeColors.getColorName(this, countryIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, decription);
                        } else {
                            Toast.makeText(Radio93385.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio93385.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Group 6 only records the item and shows the progress dialog. onPrepareDialog then
            // starts the matching background lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(AUDIO_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            }
            // Downloads the track and plays it afterwards. The play intent, which carries the
            // index, playlist id, manager prefix, title and a PendingIntent that reloads the
            // playlist file, is wrapped in a PendingIntent that the cache service runs when the
            // download finishes. The bound cache service is used if present; otherwise a DOWNLOAD
            // start intent carries the same data.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    // Missing items, non-downloadable items and live streams fall through to the
                    // shared "handled" return without starting anything.
                    if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    // The play PendingIntent and the playlist-load PendingIntent each get their
                    // own request code from RequestCodes, so one does not replace the other.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String titleText = audioItem.title;
                    Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null,
                        this, AudioService.class);
                    playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", menuItemIndex);
                    playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio93385_PlaylistManager.getActionPrefix());
                    if ((titleText != null) && !titleText.isEmpty()) {
                        playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", titleText);
                    }
                    Intent loadPlaylistIntent = Radio93385_PlaylistManager.createLoadIntent(Radio93385.this,
                        PLAYLIST_FILENAME);
                    PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(Radio93385.this,
                        RequestCodes.next(), loadPlaylistIntent, 0);
                    playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                        loadPlaylistPendingIntent);
                    PendingIntent pendingIntent = PendingIntent.getService(Radio93385.this,
                        requestCode, playIntent, 0);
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
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
            // Downloads without auto-play, either through the bound cache service or with a
            // DOWNLOAD start intent whose AUTOPLAY extra is false.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                        return true;
                    } else {
                        Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one the case just breaks and still
            // reports handled.
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the selected row, the same as tapping it.
            case 14:
            case 15: {
                playTrack(menuItemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause is sent only when the service holds this playlist and the selected row is its
            // current track; otherwise nothing happens. Auto-play is turned off first.
            case 16: {
                if ((audioService == null) || (playlist == null)) {
                    break;
                }
                if (playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Same guard as pause, but the service is sent its stop action.
            case 17: {
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Resets the saved playback progress of the row's url to 0. If the row is the
            // service's current track, playback stops synchronously first. The list is redrawn
            // only if something changed, which needs the cache service when the row is not
            // current.
            case 18: {
                if ((audioService == null) || (playlist == null)) {
                    break;
                }
                boolean playlistChanged = false;
                if (playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(menuItemIndex), 0);
                    }
                    playlistChanged = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUrl(menuItemIndex), 0);
                    playlistChanged = true;
                }
                if (playlistChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the row's cached file through the bound cache service, or through a DELETE
            // start intent when it is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        } else {
                            Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // The bind intent carries the START action and a player-type extra of 3, the same
                // value the play paths set on the service.
                Intent bindIntent = new Intent("com.pridetia.britishradio.audio.action.START", null,
                    this, AudioService.class);
                bindIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                bindService(bindIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter stateChangedFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            stateChangedFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChangedFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            stateChangedFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            stateChangedFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateChangedFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneSetFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            ringtoneSetFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            ringtoneSetFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneSetFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistStatusFilter = new IntentFilter(
                "com.pridetia.britishradio.Radio93385.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistStatusFilter.addAction("com.pridetia.britishradio.Radio93385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistStatusFilter.addAction("com.pridetia.britishradio.Radio93385.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistStatusFilter.addAction("com.pridetia.britishradio.Radio93385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistStatusFilter.addAction("com.pridetia.britishradio.Radio93385.PlaylistManager.broadcast.ERROR");
            playlistStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistStatusFilter);
            }
        }

        // Called before the service connects, so it does nothing until audioService is set.
        // playlistConnection calls it again after binding.
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93385_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Asks the manager service to read the JSON playlist file. The maximum age is passed straight
     * through. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver expand from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.pridetia.britishradio.Radio93385.PlaylistManager.action.LOAD",
            null, this, Radio93385_PlaylistManager.class);
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }


    /**
     * True while the details dialog (id 2) is shown. Its OK button and cancel clear it. It is
     * saved across recreation, so onPrepareDialog refills the details and onCreate loads with a
     * maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Id 3 is the indeterminate "getting track info" dialog. Id 2, used as a literal, is the
     * details dialog that replaces it.
     */
    private static final int AUDIO_TRACK_INFO_DIALOG_ID = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case AUDIO_TRACK_INFO_DIALOG_ID: {
                ProgressDialog p = new ProgressDialog(this);
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only does work when a lookup task exists. It cancels the
                        // task, forgets the pending item and removes the dialog, so it is built
                        // fresh next time.
                        if (getTrackInfoTask != null) {
                            getTrackInfoTask.cancel(true);
                            getTrackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(AUDIO_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return p;
            }
            case 2: {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                LayoutInflater inflater = LayoutInflater.from(this); 
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_note_dark)                    
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setOnCancelListener(cancelListener)
                    .create();
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;
                    View sectionView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View l_album_heading = trackInfoView.findViewById(R.id.album_heading);
                    View l_album_line = trackInfoView.findViewById(R.id.album_line);
                    View l_artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                    View l_artist_line = trackInfoView.findViewById(R.id.artist_line);
                    View l_year_heading = trackInfoView.findViewById(R.id.year_heading);
                    View l_year_line = trackInfoView.findViewById(R.id.year_line);
                    View l_shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View l_shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    View l_description_heading = trackInfoView.findViewById(R.id.description_heading);
                    View l_description_line = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        sectionView = l_artist_heading;
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        sectionView = l_artist_line;
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        sectionView = l_artist_heading;
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        sectionView = l_artist_line;
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        sectionView = l_album_heading;
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        sectionView = l_album_line;
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        sectionView = l_album_heading;
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        sectionView = l_album_line;
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        sectionView = l_year_heading;
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        sectionView = l_year_line;
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        sectionView = l_year_heading;
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        sectionView = l_year_line;
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        sectionView = l_shoutcast_heading;
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        sectionView = l_shoutcast_line;
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        sectionView = l_shoutcast_heading;
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        sectionView = l_shoutcast_line;
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        sectionView = l_description_heading;
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        sectionView = l_description_line;
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied through post, so it runs after
                            // the text has been laid out, when the scroll range exists.
                            final ScrollView scrollView = 
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        sectionView = l_description_heading;
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        sectionView = l_description_line;
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            // A live stream gets a StreamMetadataTask, unless its uri equals lastBadHtml, in which
            // case empty info is shown at once. An asset gets an AssetInfoTask fed with an opened
            // file descriptor. Any other item gets a StreamInfoTask. With no pending item, the
            // progress dialog is removed again.
            case AUDIO_TRACK_INFO_DIALOG_ID: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
                                    if (badHtml != null) {
                                        lastBadHtml = badHtml;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            getTrackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // Tag values replace the artist, album and year that fillTrackInfo
                        // empties; the title is replaced only when the tags have a non-empty one.
                        // The pending state is cleared immediately, and the dialog swap is posted
                        // to the handler.
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(AudioItem details) {
                                // No tags read: the item's own fields are shown.
                                final AudioItem tags = (details != null) ? details : item;
                                final String title = tags.title;
                                final String artist = tags.artist;
                                final String album = tags.album;
                                final String year = tags.year;

                                pendingTrackItem = null;
                                getTrackInfoTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(AUDIO_TRACK_INFO_DIALOG_ID);
                                            fillTrackInfo(item, null);
                                            if ((title != null) && (title.length() > 0)) {
                                                trackInfoTitle = title;
                                            }
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            getTrackInfoTask = task;
                            // The asset path is prefixed with the playlist folder when one is set.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                            try {
                                String assetPath = item.uri;
                                String detailsFolder = (playlist != null) ? playlist.folder : null;
                                if ((detailsFolder != null) && !detailsFolder.equals("")) {
                                    assetPath = detailsFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[] { fd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                getTrackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(AUDIO_TRACK_INFO_DIALOG_ID);
                                            fillTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            getTrackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(AUDIO_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }

                break;
            }
        }
    }

    /**
     * Scroll offset of the details dialog, captured in onSaveInstanceState and applied again in
     * onPrepareDialog. fillTrackInfo and the lookup listeners reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * These strings back the details dialog. fillTrackInfo and the lookup listeners fill them, and
     * they survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. Non-null means the progress dialog must still
     * start or finish a lookup, and it is saved as a Parcelable so the lookup resumes after
     * recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The lookup in flight, cancelled by the progress dialog's cancel listener and in onDestroy.
     * It also holds StreamMetadataTask, AssetInfoTask and StreamInfoTask instances, so those share
     * this type.
     */
    TrackInfoTask getTrackInfoTask;
    /**
     * Written from the metadata listener and read when the next lookup is chosen. volatile makes a
     * write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from the permission request codes 1 to 3.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * The file name used by load, save, expand and the reload intent attached to downloads, so all
     * of them work on the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio93385_playlist.json";

    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * A null uri counts as not different, so no metadata fetch is started. Example: with
     * lastBadHtml equal to the stream's uri, the result is false and empty info is shown directly.
     */
    private boolean isDifferentFromLastHtml(String streamUrl) {
        return (streamUrl != null) && !streamUrl.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then posts the swap from the progress dialog to the details
     * dialog, so it runs on the handler's thread.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        getTrackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem theItem = item;
            final ShoutcastInfo theInfo = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(AUDIO_TRACK_INFO_DIALOG_ID);

                    fillTrackInfo(theItem, theInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(theItem.uri);
                }
            });
        }
    }

    /**
     * Only a real result, compared by identity with the shared empty instance, adds stream
     * details. Example: item "Station" with song "Tune" gives the title "Station", two line
     * separators, then "Tune". Five metadata lines follow: online or offline (status not 0 means
     * online), current and unique listeners, peak, maximum and bitrate. Artist, album and year are
     * always emptied.
     */
    private void fillTrackInfo(AudioItem theItem, ShoutcastInfo theInfo) {
        String theShoutcast = "";
        if ((theInfo != null) && (theInfo != ShoutcastInfo.empty())) {
            String endl = System.getProperty("line.separator");
            trackInfoTitle = (theInfo.getSongTitle().length() > 0) ?
                                theItem.title + endl + endl +
                                theInfo.getSongTitle() : theItem.title;
            theShoutcast += getString(
                (theInfo.status != 0) ? R.string.metadata_status_online :
                                       R.string.metadata_status_offline);
            theShoutcast += endl;
            theShoutcast += getString(R.string.metadata_current_listeners,
                                theInfo.currentListeners, theInfo.uniqueListeners);
            theShoutcast += endl;
            theShoutcast += getString(R.string.metadata_peak_listeners, theInfo.peakListeners);
            theShoutcast += endl;
            theShoutcast += getString(R.string.metadata_max_listeners, theInfo.maxListeners);
            theShoutcast += endl;
            theShoutcast += getString(R.string.metadata_bitrate, theInfo.bitrate);                
        } else {
            trackInfoTitle = theItem.title;
        }
        trackInfoShoutcast = theShoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = theItem.description;
    }

    /**
     * A private preferences file that holds the shuffle and repeat modes, separate from
     * getPreferences, which stores the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
            "com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved mode, then the playlist's, then the service's, and SEQUENTIAL when none exists.
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getAudioPreferences();
        String savedMode = (sp != null) ? sp.getString(PREF_SHUFFLE_MODE, null) : null;
        if (savedMode != null) {
            // valueOf throws IllegalArgumentException if the stored string names no ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
            }
            if (mode == null) {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Unlike shuffle, the repeat mode is read only from the activity's playlist, with OFF when
     * there is none.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * The mode goes to the activity playlist and to the service's playlist, which may be the same
     * object, and is then written with commit, which saves synchronously. A toast appears only
     * when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notification) {
        Playlist activityPlaylist = playlist;
        if (activityPlaylist != null) {
            activityPlaylist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if ((notification != null) && (notification.length() > 0)) {
            showToast(notification);
        }
    }

    /**
     * The service is told through its own setRepeatMode, the activity playlist is updated
     * directly, and the mode is saved under PREF_REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((notification != null) && (notification.length() > 0)) {
            showToast(notification);
        }
    }

    /**
     * A single Toast is reused, so rapid shuffle or repeat taps replace the visible text instead
     * of queueing several toasts.
     */
    private Toast toast = null;

    private void showToast(String notification) {
        if ((notification != null) && (notification.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(notification);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the Stopped
     * handling still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The index is set on the activity playlist, and the row is read from the adapter, so position
     * is in adapter terms. Nothing plays if the adapter has no item at that position or the
     * service is not connected. Auto-play is turned off before the play intent is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view lets updateNowPlaying fetch the new now-playing
                // text, because it sets the title only while this is null.
                trackTitleView = null;
                // If the service is not bound yet, the play intent is also used to bind it;
                // otherwise the display is refreshed straight away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so the chain ends on pause or stop. A position of -1 shows "0:00". With no
     * seek bar, it reposts itself on the time view instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setTimeText(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isTimeDisplayEnabled();
                    int newPosition = audioService.getPosition();
                    if (newPosition != -1) {
                        setTimeText(TimeFormatter.format(newPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds an empty template playlist (path, modes, owner) and stores it as the manager's last
     * playlist. It then asks the manager to expand the four resource arrays and save the result to
     * the playlist file. The result arrives as PLAYLIST_EXPANDED, and refresh progress is shown
     * until then.
     */
    private void expandPlaylist() {

        Context context = getApplicationContext();
        Intent expandIntent = new Intent("com.pridetia.britishradio.Radio93385.PlaylistManager.action.EXPAND",
            null, context, Radio93385_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93385/radio_playlist_461289_504518_93385";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio93385_PlaylistManager.setLastPlaylist(expander.build());

        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio93385_track_files);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio93385_track_titles);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio93385_track_descriptions);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93385_track_types);            
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        updateRefreshAction();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, and the list scrolls
     * to the saved index. Auto-play then runs only when the service is connected: the intent's
     * track comes before start-up play of track 0, and either starts only a stopped service or one
     * paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio93385));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int scrollTo = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollTo);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    } else if (audioService.isPaused() && !isPlayingPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (startupAutoPlay) {
                    boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused() && !isPlayingPlaylist) {
                        playTrack(0);
                    }
                } else {
                    // With nothing to auto-play, the method returns here and leaves
                    // startupAutoPlay unchanged.
                    return;
                }
                startupAutoPlay = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's playback state and current index. commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        saveListPosition();

        wasRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();        
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(cacheConnection);
        cacheServiceBound = false;
        
        if (playlistExpandable && !Radio93385_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (blinkHelper != null) {
            blinkHelper.stop();
        }

        // The cached views are forgotten, so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * The playlist is passed to the manager through its static last-playlist slot before the SAVE
     * intent is sent, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.pridetia.britishradio.Radio93385.PlaylistManager.action.SAVE",
            null, this, Radio93385_PlaylistManager.class);
        saveIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio93385_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onDestroy() {
        if (getTrackInfoTask != null) {
            getTrackInfoTask.cancel(true);
            getTrackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }
    
    /**
     * Each is non-null only while registered with the local broadcast manager between onStart and
     * onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
            
    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist.
     * STATE_CHANGED updates buttons, time and title by state and then redraws the list.
     * POSITION_CHANGED moves the time text and seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR set
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }
            
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateValue = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = 
                    AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops any pause blink
                    // and leaves the time visible, and resets the progress to "0:00".
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Playing calls updateNowPlaying, which also restarts the once-a-second
                    // progress polling.
                    case Playing: {
                        isSeekEnabled();
                        isTimeDisplayEnabled();
                        updateNowPlaying();

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Paused swaps back to the play button and starts blinking the time text.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    // Stopped finds the seek bar again if needed, resets progress, and blanks the
                    // title unless it already shows the no_track string.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;
                    }
                  
                    default: {
                        break;
                    }
                }

                // The list is redrawn after every state change, so each row's playing indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // A missing SEEK_POSITION extra reads as 0, which shows as the start of the track.
                int position = 0;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    isTimeDisplayEnabled();
                    position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, any other
                // text is blanked unless the current status is no_track, matching the Stopped
                // handling.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(intentAction)) {
                // The service's error message replaces the title. A missing message leaves the
                // title as it was.
                String error = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receives the ringtone-set and ringtone-error broadcasts from SetRingtoneService. Neither
     * branch changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        public SetRingtoneReceiver() {
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Reacts to the manager's results. A loaded or expanded playlist replaces the current one and
     * keeps the old modes. A missing saved file leads to expansion. An expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        public PlaylistManagerReceiver() {
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.pridetia.britishradio.Radio93385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                boolean changeServicePlaylist = false;
                // The service should follow the new playlist only if it has none yet or already
                // holds the playlist being replaced; a service playing some other playlist keeps
                // it.
                if ((audioService != null) 
                    && ((audioService.getPlaylist() == null) 
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    changeServicePlaylist = true;
                }
                // The modes are captured before the field is replaced, because getRepeatMode reads
                // the activity playlist and getShuffleMode falls back to it.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio93385_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    migratePlaylistPosition(playlist);

                    refreshPlaylistView();
                    
                    // A freshly loaded playlist is saved straight back, so the file holds the
                    // carried-over modes and position.
                    savePlaylist();

                    if (changeServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekEnabled();
                    isTimeDisplayEnabled();
                    updateNowPlaying();

                    // If the service is paused on this playlist, the time blink starts again for
                    // the new screen state.
                    if (audioService != null) {
                        if (isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                    isCacheEnabled();
                }
            } else if ("com.pridetia.britishradio.Radio93385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same hand-over as a load, but without saving (the expand request already asked
                // the manager to save) and without refreshing the now-playing text.
                boolean changeServicePlaylist = false;
                if ((audioService != null)
                    && ((audioService.getPlaylist() == null) 
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    changeServicePlaylist = true;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio93385_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    migratePlaylistPosition(playlist);

                    refreshPlaylistView();

                    if (changeServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // Refresh progress is hidden even if no playlist came back.
                hideRefreshAction();
            } else if ("com.pridetia.britishradio.Radio93385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.pridetia.britishradio.Radio93385.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusString = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the STATUS extra names no PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Its only action is to call isCacheEnabled, which returns false.
            isCacheEnabled();
        }

    }

    /**
     * Matches the cache service's records for each playlist item against the files on disk and the
     * service's playback state. The activity field must be set before execute. onPostExecute
     * redraws the list only when something changed and the task was not cancelled; onStop cancels
     * it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio93385 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Needs both a playlist and a bound cache service. With the audio service connected,
            // playback states are also updated; without it, only the cached flags are matched
            // against the files.
            Playlist p = activity.playlist;
            boolean updated = false;
            if ((p != null) && (activity.audioCacheService != null)) {
                boolean checkFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem
                        = isPlayingPlaylist ? activity.audioService.getCurrentItem()
                                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int j = 0; (j < count) && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String key = item.uri;
                            boolean thisIsCurrentItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                boolean fileExists = false;
                                // When file checks are off, fileExists stays false, so every
                                // cached flag is cleared and reported as an update.
                                if (cacheItem.cached) {
                                    if (checkFiles) {
                                        if ((activity.audioCacheService != null)
                                            && (cacheItem.filePath != null)
                                            && (cacheItem.filePath.length() > 0)) {
                                            String path = activity.audioCacheService.getFilePath(key);
                                            File f = new File(path);
                                            fileExists = f.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        updated = true;
                                    }
                                } else {
                                    // A DOWNLOADED record without the cached flag gets the flag
                                    // when its file exists, and is reset to NONE when it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (checkFiles) {
                                            if ((activity.audioCacheService != null)
                                                && (cacheItem.filePath != null)
                                                && (cacheItem.filePath.length() > 0)) {
                                                String path = activity.audioCacheService.getFilePath(key);
                                                File f = new File(path);
                                                fileExists = f.exists();
                                            }
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(key, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued items start downloading only when auto-download is on,
                                // and never for live streams or items that are not downloadable.
                                if (autoDownload && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((itemState == CacheItem.CacheState.PLAYING)
                                    || (itemState == CacheItem.CacheState.STREAMING))
                                    && (!isPlayingPlaylist || !thisIsCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item is set to STREAMING when the service streams,
                            // PLAYING when it plays from elsewhere, or PAUSED. In any other state,
                            // continue skips marking an update.
                            if (isPlayingPlaylist && thisIsCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    activity.audioCacheService.setItemStatus(key, newState);
                                } else if (activity.audioService.isPaused()) {
                                    CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setItemStatus(key, newState);
                                } else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int j = 0; (j < count) && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                boolean fileExists = false;
                                if (cacheItem.cached) {
                                    if (checkFiles) {
                                        if ((activity.audioCacheService != null)
                                            && (cacheItem.filePath != null)
                                            && (cacheItem.filePath.length() > 0)) {
                                            String path = activity.audioCacheService.getFilePath(key);
                                            File f = new File(path);
                                            fileExists = f.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                    } else {
                                        // A cached item whose file is present needs no change, so
                                        // continue skips the update count; records in any other
                                        // state skip it too.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkFiles) {
                                        if ((activity.audioCacheService != null)
                                            && (cacheItem.filePath != null)
                                            && (cacheItem.filePath.length() > 0)) {
                                            String path = activity.audioCacheService.getFilePath(key);
                                            File f = new File(path);
                                            fileExists = f.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            Boolean result = new Boolean(updated);
            return result;
        }

    }
    /**
     * The running cache sync task, if any. onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheTask;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        wasRetained = true;        
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, 
        String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_GET_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_GET_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_GET_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(id);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                    setRingtoneIfPermitted(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request and then needs WRITE_EXTERNAL_STORAGE. If it is missing, a rationale
     * dialog or a direct request follows, and onRequestPermissionsResult continues. If it is
     * granted, the code picks the type at once. Example: code 2 with index 5 calls
     * setRingtoneFromTrack(5, TYPE_NOTIFICATION).
     */
    private void setRingtoneIfPermitted(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(Radio93385.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio93385.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onDone = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The rationale path reads the request code from the field,
                                // because the dialog listener runs later.
                                ActivityCompat.requestPermissions(Radio93385.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    onDone, onCancel);
                return;
            } else {
                ActivityCompat.requestPermissions(Radio93385.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
            return;
        }
        switch(requestCode) {
            case PERMISSION_REQUEST_GET_RINGTONE: {
                setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case PERMISSION_REQUEST_GET_NOTIFICATION_SOUND: {
                setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case PERMISSION_REQUEST_GET_ALARM_SOUND: {
                setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Requires mounted external storage, a playlist, a valid index, an item that is not a live
     * stream, and telephony hardware for the ringtone type. Each failure shows its own toast. The
     * item, playlist folder and type then go to SetRingtoneService, whose answer comes back as a
     * broadcast.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneHardware() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(Radio93385.this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    serviceIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(Radio93385.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio93385.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
            
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        return false;
    }

    /**
     * Before Android M, writing system settings needs no separate grant, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package under request code 50; Cancel or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = trackIndex;

        DialogInterface.OnClickListener onDone = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            onDone, onCancel);
    }
    
    /**
     * The same listener receives both OK and Cancel and tells them apart by the which argument;
     * back or outside taps go to onCancel.
     */
    private void showConfirmDialog(String prompt, 
        DialogInterface.OnClickListener onDone, 
        DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(Radio93385.this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, onDone)
            .setNegativeButton(android.R.string.cancel, onDone)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * Collapses the refresh item's action view and clears the replay flag, so onCreateOptionsMenu
     * does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Pause shows only when playing and the service is on this playlist; exactly one of the two
     * buttons is visible. Example: the service playing another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Shows the refresh progress now, or once the menu item exists.
    private void updateRefreshAction() {
        // Expanding the action view shows the progress now, so nothing is left to replay.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Acts only when the service is on this playlist. The title is fetched only while no title
     * view is cached, which playTrack arranges. Any queued progress tick is removed before a new
     * one is posted, so only one polling chain runs.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
    
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
    
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
    
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists, and the service's playlist is
     * the same as it.
     */
    private boolean isPlayingPlaylist() {
        boolean result = (audioService != null)
                            && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist());
        return result;
    }

    // Carries the service's current track position over to the given playlist and hands it to the service.
    private void migratePlaylistPosition(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from the activity's but is the same as the
                // new one, its index is kept if it still points at the service's current item.
                // Otherwise that item is searched for in the new playlist, first by item and then
                // by uri. Example: index 4 with a stale item and the track found at 6 gives index
                // 6.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playing some other playlist is left as it is, and the new
                        // playlist is not given to it.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                        || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state, and the service then
                // receives it in place of the old one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the service
     * maps it to exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * These fixed switches turn seeking off, the time and now-playing text on, and caching off.
     * Because isCacheEnabled returns false, the service connection passes false to setAutoPlay.
     */
    private static boolean isSeekEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * These values are stored in pendingRequestCode, passed to requestPermissions, and matched in
     * onRequestPermissionsResult and setRingtoneIfPermitted.
     */
    private static final int PERMISSION_REQUEST_GET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_GET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_GET_ALARM_SOUND = 3;
    
    /**
     * Unwraps the service from the binder, marks it bound, refreshes the display and restarts the
     * pause blink. If the service holds the same non-empty playlist, the activity adopts the
     * service's instance and the adapter shows it; if the service has none or an empty one, it
     * receives the activity's playlist. A different non-empty playlist is left in place.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            isTimeDisplayEnabled();
            updateNowPlaying();

            if ((audioService != null) && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // Auto-play waits for the service connection. AutoPlayTrack takes priority over
                // startup auto-play, and both are consumed here.
                // As in refreshPlaylistView, only a stopped service, or one paused on another
                // playlist, is started.
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startupAutoPlay = false;
                } else {
                    if (startupAutoPlay) {
                        if (mayStart) {
                            playTrack(0);
                        }
                        startupAutoPlay = false;
                    }
                }
            }           
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the cache service from the binder, then selects two cache files in order: the
            // shared name first, then this screen's own file.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.selectFile(CACHE_FILENAME);
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache session holder is dropped when the cache service disconnects.
            cacheDialogHolder = null;
            isCacheEnabled();
        }
    };
    
    /**
     * serviceBound follows the audio service connection. bindRequested covers the gap between
     * bindService and the connection callback, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;
    private CacheSession cacheDialogHolder;
    /**
     * Each tick shows or hides the time text and then flips the flag. INVISIBLE keeps its layout
     * space, so the controls do not shift while blinking.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeBlinkVisible ? View.VISIBLE : View.INVISIBLE));
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * This screen's own cache file, selected after the shared one when the cache service connects.
     */
    private static final String CACHE_FILENAME = "Radio93385_cache.dat";

    /**
     * Keys inside the audio preferences file. The shuffle key is stored under the name
     * "PLAYLIST_MODE".
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Intent extra holding the track index to auto-play on a fresh launch. -1 or its absence means
     * none.
     */
    private static final String AUTO_PLAY_TRACK_EXTRA_NAME = "AutoPlayTrack";
}
