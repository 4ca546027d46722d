/*
 * Shows the radio station list and drives a bound AudioService from it. The station list comes
 * straight from resource arrays, or, when it is expandable, from a JSON file that
 * Radio93450_PlaylistManager loads, expands and saves, replying with local broadcasts to
 * PlaylistManagerReceiver. Play, pause, stop, previous and next go to the service as start-service
 * intents, and AudioServiceReceiver turns the service's broadcasts back into titles, times and
 * button states. onStart binds the player and cache services and registers the receivers, and
 * onStop saves, unbinds and unregisters, so the receivers only run between those two calls. Track
 * info is fetched by background tasks behind a progress dialog and then shown in a second dialog.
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for its own control buttons and as the adapter's item-click and
 * context-menu listener, so taps on buttons, rows and row menus all come back into the methods of
 * this activity.
 */
public class Radio93450 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean logEnabled = true;

    // Object for checking if the parent is reachable
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /** Request code for requesting write settings permission. */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /** Background color for music controls LinearLayout */
    private int swatchColor;

    /** Text last shown in the track title view */
    private String statusText;

    /**
     * Player service, read out of the binder in onServiceConnected and cleared again in onDestroy;
     * it is null before the first connection, so callers test it before sending intents or reading
     * state.
     */
    private AudioService audioService;

    /** Object that receives notifications from the player service */
    private AudioServiceReceiver audioServiceReceiver;

    // Flag indicating if the cache service is bound
    private boolean cacheBound;

    /**
     * Cache service, set when cacheConnection connects. Where it is null, the context menu actions
     * start AudioCacheService with an action intent instead of calling it directly.
     */
    private AudioCacheService cacheService;

    /** Object to receive notifications from SetRingtoneService */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Object to receive notifications from PlaylistManager */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcast manager used to register the three receivers in onStart and to unregister
     * them in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /** Task that brings the cache states of the tracks up to date */
    private CacheSyncTask cacheSyncTask;

    /** View shown by the track info dialog */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog. It is saved across recreation and applied
     * by a posted scrollTo once the dialog has been laid out.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the title, album, artist, year, stream status text and description shown
     * by the track info dialog. The track info callbacks fill them, onSaveInstanceState saves them
     * and onCreate reads them back, so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** Item whose track info is being retrieved */
    AudioItem trackInfoItem;

    /** Task retrieving the track info */
    TrackInfoTask trackInfoTask;

    /** Last stream URL for which no stream info could be retrieved */
    volatile String lastBadHtml;

    /**
     * True when the track list is managed by the playlist manager's JSON file rather than built
     * directly from the resource arrays; it decides whether onStop saves the list and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /** Flag indicating if playback should start automatically */
    private boolean autoStart;

    /** Flag indicating that configuration change is going to occur */
    private boolean retainingConfig;

    /** Recycler that holds track list */
    protected RecyclerView recycler;

    /** Layout manager for recycler that holds track list */
    protected LinearLayoutManager layoutManager;

    /** Handle to the refresh menu item */
    private MenuItem refreshItem;

    /**
     * Set when the refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu then starts the animation as soon as it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set only when the playlist is
     * expandable, and it is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. Both dialog buttons clear it, and onCreate reads
     * it when choosing the age limit for loading the playlist.
     */
    boolean showingTrackInfo;

    /** Main playlist used with recycler */
    private Playlist playlist;

    private CacheSession cacheSession;

    /** Seek bar of the music controls */
    private SeekBar seekBar;

    /**
     * Current-time text view, looked up lazily by setCurrentTime. The progress updater is posted
     * on it, so removing callbacks from this view ends the loop.
     */
    private TextView currentTimeView;
    /**
     * Cached track title view. A null value means the title has to be written again:
     * updateNowPlayingUi writes the title only while this is null, and playTrack and onStop set it
     * to null for that reason.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Theme accent color from ThemeColors, set in onCreate while still -1 and later passed to
     * ThemeColors.getColorName to build the fallback share text.
     */
    int appSourceId = -1;

    /** Request code waiting for a permission */
    private int pendingCode = -1;

    /** Track index waiting for a permission */
    private int pendingType = -1;

    /** Player type selected by user */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast for every message; it is created on first use with empty text
     * and then given each new message.
     */
    private Toast toast = null;

    /** Foreground (text and/or icon) color for the music controls */
    private int toolbarTextColor = -536870913;

    /**
     * Accent color derived from the toolbar theme in applyToolbarColors; it takes the text color
     * first, so it keeps that value when the theme attribute does not resolve.
     */
    private int accentColor = -536870913;

    /** Flag indicating if the player service is bound */
    private boolean serviceBound = false;

    /** Flag indicating if binding to the player service was requested */
    private boolean bindRequested = false;

    /** Flag indicating if the ringtone item is allowed */
    private boolean ringtoneAllowed = false;

    /** Flag indicating if the notification sound item is allowed */
    private boolean notificationSoundAllowed = false;

    /** Flag indicating if the alarm sound item is allowed */
    private boolean alarmSoundAllowed = false;

    /** Flag indicating if the share item is allowed */
    private boolean shareAllowed = true;

    /** Flag indicating if the sharing menu item is shown */
    private boolean shareMenuEnabled = true;

    /** Blink state of the current time view */
    private boolean timeVisible = false;

    // Handler for posting to the UI thread
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; it stays -1 if no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Index of track to start playing in the list selected (-1 = no auto-play)
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service. On connect it shares the playlist with the service and
     * runs any pending auto-play; on disconnect only the bound flag is cleared, and audioService
     * keeps its last value.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService =
                (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshing the controls right after binding restores the title, time and buttons for
            // a track the service was already playing before this activity appeared.
            updateNowPlayingUi();

            // A track paused on this playlist makes the time text blink, the same cue the receiver
            // gives when a Paused state arrives.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                final Playlist playingList = audioService.getPlaylist();

                if (playingList != null && playingList.size() != 0)
                {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance, so both sides share one cursor and playback state, and
                    // the adapter is pointed at that instance too.
                    if (playlist.isSameAs(playingList))
                    {
                        playlist = playingList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter =
                            (AudioListAdapter) recycler.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(playingList);
                        }
                    }
                }
                else
                {
                    // A missing or empty service playlist is replaced with this one, so the play
                    // button has something to play without a row being chosen first.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // As in the list refresh, auto-play never interrupts playback: it only starts when
                // the player is stopped, or paused on a different playlist.
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);

                // An explicit track from the launching intent wins over the general auto-start,
                // and both are cleared so a later reconnect cannot replay them. Example:
                // AutoPlayTrack 4 with the service stopped plays row 4; with the service playing
                // any list, nothing starts and the request is still dropped.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStart = false;
                    return;
                }

                // autoStart without a track index plays the first row, again only when canAutoPlay
                // allows it, and it is cleared whether or not playback began.
                if (autoStart)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to the download cache service. On connect it selects the two cache data files by
     * name; on disconnect it clears the bound flag and forgets the cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService =
                (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.selectFile("Radio93450_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /** Object for blinking the current time text view on and off */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the view's visibility, so the time text alternates between shown and
            // hidden at the BlinkTimer's rate; timeVisible holds the state the next tick will
            // apply.
            if (currentTimeView != null)
            {
                if (timeVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeVisible = !timeVisible;
            }
        }
    });

    /** Updates the seek bar and current time once a second while playing */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reads the player position on each run. A position of -1 means there is none: the
            // seek bar is set to -1 and the time shows 0:00. Example: a position of 75000 goes
            // unchanged to setProgress and through formatTime to the time text.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The loop keeps itself alive only while the service reports playing: each run
                    // reposts itself after 1000 ms, so a pause or stop ends it at the next run
                    // without any removeCallbacks call.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                    return;
                }

                // Without a seek bar only the time text is updated, and the next run is posted
                // through the time view instead.
                int position = audioService.getPosition();

                if (position != -1)
                {
                    setCurrentTime(formatTime(position));
                }
                else
                {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Gets application event name for analytics
     *
     * @return Application event name for analytics
     */
    private static String getEventName()
    {
        // Lower-cases the activity type and appends a suffix, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Shared by the progress loop and the position broadcast, so both show positions in the same
     * format from TimeFormatter.
     */
    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * Used to navigate to the parent class without having to create an Intent using the class name
     *
     * @return Parent class names array
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent screens are named by a string array resource, so navigation up does not need
        // an Intent built from a class reference.
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Parent reachability is delegated to the shared ParentChecker with the material key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Gets activity type for analytics
     *
     * @return Activity type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio93450_activity_title);
    }

    @Override
    protected void setContentView()
    {
        // onCreate looks up R.id.recycler in this layout without a null check, so audio_main must
        // contain the recycler as well as the music_controls stub and the contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds share text for an item: the title, then the non-empty album, artist and year in
     * brackets separated by commas, then the URI for remote items, all wrapped in the listening_to
     * string. Example: title Jazz FM, album Live, artist Band and an empty year give Jazz FM
     * (Live, Band). Without a title the URI alone is used; a null item or an item with neither
     * gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0)
            {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;

                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                if (itemAlbum != null && itemAlbum.length() > 0)
                {
                    hasAlbum = true;
                }

                if (itemArtist != null && itemArtist.length() > 0)
                {
                    hasArtist = true;
                }

                if (itemYear != null && itemYear.length() > 0)
                {
                    hasYear = true;
                }

                // The bracket is added only when at least one of album, artist or year is present,
                // and the commas appear only between present values, so no empty pair of brackets
                // or leading comma can appear.
                if (hasAlbum || hasArtist || hasYear)
                {
                    itemTitle += " (";
                    if (hasAlbum)
                    {
                        itemTitle += itemAlbum;

                        if (hasArtist)
                        {
                            itemTitle += ", " + itemArtist;
                        }

                        if (hasYear)
                        {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else if (hasArtist)
                    {
                        itemTitle += itemArtist;

                        if (hasYear)
                        {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else if (hasYear)
                    {
                        itemTitle += itemYear;
                    }

                    itemTitle += ")";
                }

                // itemTitle is never empty at this point because the title was checked above, so a
                // remote item always gets a space before its URI.
                text = item.isRemote() ?
                    (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri : itemTitle;
            }
            else
            {
                String url = item.uri;

                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager service to read the JSON playlist file, passing maxAgeMillis
     * through as its age limit. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93450.PlaylistManager.action.LOAD", null,
            this, Radio93450_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93450_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resources: a skeleton with path, modes and owner class is
     * handed to the manager, the intent names the four resource arrays, and SAVE_AFTER_EXPANDING
     * asks the manager to write the JSON file afterwards. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93450.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio93450_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93450/radio_playlist_461289_504518_93450";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager takes the playlist through a static slot rather than through the intent, so
        // the slot has to be filled before startService is called.
        Radio93450_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio93450_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio93450_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio93450_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio93450_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93450_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Saving also passes the playlist through the manager's static slot before the SAVE intent is
     * sent; the manager answers with PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93450.PlaylistManager.action.SAVE", null,
            this, Radio93450_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93450_playlist.json");
        Radio93450_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist in the recycler
     */
    private void refreshPlaylistAdapter()
    {
        // Creates the adapter on first use and afterwards only swaps its playlist, so the same
        // adapter and layout manager survive reloads and expansions.
        if (recycler == null)
        {
            return;
        }

        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new AudioListAdapter(this,
                this, this, this.playlist, R.layout.audio_list_row_radio93450));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restores the list position stored by savePlaylistState in this activity's own
        // preferences, scrolling to the top when none was stored.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The auto-play rules match onServiceConnected, so whichever of the two sees both the
        // playlist and the service first consumes the pending request. This lets a playlist that
        // loads after the service connects still start once.
        if (playlist == null || audioService == null)
        {
            return;
        }

        if (autoPlayTrack >= 0)
        {
            final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
            {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else if (autoStart)
        {
            final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
            {
                playTrack(0);
            }
        }
        else
        {
            return;
        }

        // autoStart is cleared after an attempt whether or not playback began; the early return
        // above leaves the flags alone when neither request was pending.
        autoStart = false;
    }

    /**
     * App-wide preferences file named after AudioActivity, unlike getPreferences, which is private
     * to this activity; it holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Order of preference: the mode stored by setShuffleMode, then this playlist's mode, then
        // the service's mode, and SEQUENTIAL when none of them exists.
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getAudioPreferences();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;

        if (savedMode != null)
        {
            // Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null)
        {
            if (this.playlist != null)
            {
                return this.playlist.shuffleMode;
            }

            if (this.audioService != null)
            {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be a different
     * object, then stores it so getShuffleMode prefers it on later launches and when a playlist is
     * reloaded. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;

        if (this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preferences synchronously on the calling thread and returns
                // only after the write.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service through its setter, to this playlist directly and to
     * REPEAT_MODE in the shared preferences. Loaded and expanded playlists are given OFF again by
     * PlaylistManagerReceiver, so the stored value does not carry into a reload.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /** Saves the list position and the playlist state */
    private void savePlaylistState()
    {
        // Stores the first fully visible row so refreshPlaylistAdapter can scroll back to it, plus
        // the playlist's playback state name and current index when a playlist exists.
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // RecyclerView reports -1 when no row is fully visible, which is stored as row 0.
            if (position == -1)
            {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Views and the recycler are set up first, because restoring the title and building the
        // playlist both touch them. autoPlayTrack and autoStart are only recorded here; they are
        // consumed later, when both the service and the playlist exist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93450_activity_title);

        // Showing music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        // The controls panel is inflated from radio_controls into the stub; NO_ID leaves the
        // inflated root with its own id from radio_controls instead of the stub's id.
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            final View playerPanel = musicControls.inflate();

            if (playerPanel == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached yet; updatePlayPauseButtons repeats the same
        // lazy lookup for play and pause.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Create layout manager for the recycler that holds the track list
        this.recycler = (RecyclerView) this.findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager =
            new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);

        // appSourceId starts at -1 on each new instance, so the accent color is read on every
        // creation.
        if (this.appSourceId == -1)
        {
            this.appSourceId = ThemeColors.getAccentColor(this);
        }

        boolean gettingTrackInfo;

        // A parcelled trackInfoItem means a track info request was in flight when the activity was
        // recreated; it counts the same as an open dialog when the playlist age limit is chosen
        // below.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.trackInfoItem != null)
            {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            // The saved title is written back straight away so the controls do not start blank
            // while the service is still being bound.
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        boolean explicitTrack;

        // Check if we're playing a track as a result of being auto-started by notification
        if (getIntent() != null)
        {
            // AutoPlayTrack from the intent is honoured only on a fresh start; after recreation it
            // is -1, so a rotation does not restart the track.
            this.autoPlayTrack = savedInstanceState == null ?
                getIntent().getIntExtra("AutoPlayTrack", -1) : -1;

            // A launch from the notification counts as an explicit request and turns auto-start
            // off on the next line.
            explicitTrack = getIntent().getBooleanExtra("fromNotification", false);
        }
        else
        {
            explicitTrack = false;
        }

        // If there's no saved state and we didn't start from a notification, auto-start playback
        this.autoStart = savedInstanceState == null && !explicitTrack;

        // The playlist is built or loaded here only while the manager is idle; when it is busy,
        // its pending broadcast delivers the list instead.
        if (!Radio93450_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Playlist isn't managed, might need to build it
            this.playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio93450_track_types, R.array.Radio93450_track_files);

            // Expandable lists are loaded from the JSON file with a one-day age limit, or with 0
            // while track info is showing or being fetched.
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;

                // Playlist should be loaded from the JSON file
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ?
                    DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // automatic expansion, the effective shuffle mode and repeat off, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93450/radio_playlist_461289_504518_93450";
                expander = expander.withResources(this,
                    R.array.Radio93450_track_files, R.array.Radio93450_track_titles,
                    R.array.Radio93450_track_descriptions, R.array.Radio93450_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();

                // Refresh track list so tracks are rendered on the screen
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // With the manager busy, only a fresh start recomputes the expandable and refresh
            // flags; after recreation they were read from the saved state above.
            if (savedInstanceState == null)
            {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio93450_track_types, R.array.Radio93450_track_files);
            }

            // An expansion already running is shown as the refresh animation; if the menu does not
            // exist yet, startRefreshAnimation defers it through startProgressWhenReady.
            if (Radio93450_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into contentAdLayout here and loaded again whenever
        // onDelayedAdLoad is called.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();

        if (defaultDisplay != null)
        {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyToolbarColors for the toolbar theme's colors rather than a swatch color.
        applyToolbarColors(-1);
    }

    /**
     * Tints the play, pause and stop icons and colors the title and time text. A swatchColor of -1
     * takes the primary color of the toolbar theme, and if that theme attribute resolves to 0 the
     * previous text color stays. The accent color is then read from the same theme, with the text
     * color as its fallback argument.
     */
    private void applyToolbarColors(int swatchColor)
    {
        // Use the given color, or the foreground color of the toolbar theme if none is given
        if (swatchColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                this.toolbarTextColor =
                    ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        }
        else
        {
            this.toolbarTextColor = swatchColor;
        }

        this.accentColor = this.toolbarTextColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            this.accentColor =
                ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.toolbarTextColor);
        }

        final ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null)
        {
            playImage.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null)
        {
            pauseImage.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackText = (TextView) findViewById(R.id.track_title);

        if (trackText != null)
        {
            trackText.setTextColor(this.toolbarTextColor);
        }

        final TextView timeText = (TextView) findViewById(R.id.time_current);

        if (timeText != null)
        {
            timeText.setTextColor(this.toolbarTextColor);
        }

        final ImageView stopImage = (ImageView) findViewById(R.id.stop);

        if (stopImage != null)
        {
            stopImage.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are dropped; otherwise the single toast is given the new text and
        // shown again.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Returns true unless the device reports that it has no phone radio. */
    private boolean isNotGsmPhone()
    {
        // A missing TelephonyManager counts as a phone, so only a device that reports
        // PHONE_TYPE_NONE gives false; in that case the ringtone menu entry is not added and
        // setRingtone refuses the ringtone type.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the WRITE_SETTINGS permission is granted at install; from API 23 the user
        // grants it on a system settings screen, so Settings.System.canWrite is asked.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener that tells them apart by its which argument; dismissing
        // the dialog with back or an outside touch goes to cancelListener instead.
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * onActivityResult callback method
     *
     * @param requestCode Integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this result came
     *                    from.
     * @param resultCode  Integer result code returned by the child activity through its
     *                    setResult().
     * @param data        An Intent, which can return result data to the caller (various data
     *                    can be attached to Intent "extras").
     *
     * @see android.app.Activity#onActivityResult
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen: once permission is granted, the pending sound
        // request resumes through setAsSoundWithPermission, which then asks for storage permission
        // if that is still missing.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            // Check to see if the permission request was granted
            if (canWriteSettings())
            {
                // Permission granted, if a pending request code is defined, call again
                if (this.pendingCode != -1 &&
                    this.pendingType != -1)
                {
                    setAsSoundWithPermission(this.pendingCode, this.pendingType);
                }
            }
            else
            {
                // The user didn't grant permission to write settings
                this.pendingCode = -1;
                this.pendingType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Sharing is forced into the toolbar with its icon when enabled; otherwise the share item
        // is removed from the menu entirely.
        if (this.shareMenuEnabled)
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

        // The refresh item is kept only for expandable playlists. Its handle lets
        // startRefreshAnimation and stopRefreshAnimation expand and collapse its action view, and
        // a start that was requested before the menu existed runs now.
        if (this.needRefreshAction)
        {
            this.refreshItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad again when the superclass signals a delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running track info task and drops the pending item and the service reference
        // before the activity goes away.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        // Items not handled here fall through to the superclass. The shuffle items set the mode
        // but still report unhandled, so the superclass receives them as well.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Going to the current track only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Refresh saves the list position and playback state first, then asks the manager
                // to rebuild the list from the resource arrays, which also starts the refresh
                // animation.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they are passed on to the superclass.
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.share:
            {
                // Share text comes from the service's now-playing text when it has a current track
                // (ignoring the no_track placeholder), with a remote item's URI appended; else
                // from this playlist's current item; and when both give nothing, from the
                // listening_to string with the color name of appSourceId.
                String text = "";

                if (this.audioService != null && this.audioService.hasCurrentTrack())
                {
                    String nowPlaying = this.audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0 ?
                    getString(R.string.listening_to, ThemeColors.getColorName(this, appSourceId)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (this.audioService != null)
                {
                    // Stop is sent as a start-service intent carrying the service's stop action
                    // rather than as a direct call on the service.
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass()));
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves the in-flight track info item, the dialog fields, the refresh-menu flags and the
        // title; onCreate reads the same keys back.
        super.onSaveInstanceState(savedInstanceState);

        if (this.trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if (this.showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                    this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Restore last played player type from preferences
        this.playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind from being issued while the first is still connecting;
        // onStop clears it again together with serviceBound.
        if (!this.serviceBound && !this.bindRequested)
        {
            this.bindRequested = true;
            Intent startIntent =
                new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            // The START intent used for binding carries player type 3, the same value that is
            // written into audioService.playerType throughout this class.
            startIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered only when null, and onStop nulls them after unregistering, so
        // each is registered once per visible period.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter =
                new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter managerFilter = new IntentFilter(
                "com.pridetia.britishradio.Radio93450.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction(
                "com.pridetia.britishradio.Radio93450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction(
                "com.pridetia.britishradio.Radio93450.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction(
                "com.pridetia.britishradio.Radio93450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction(
                "com.pridetia.britishradio.Radio93450.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistReceiver, managerFilter);
            }
        }

        // Refreshes the controls at once when the service is still bound from an earlier start.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding it; an
        // expansion writes the file itself because SAVE_AFTER_EXPANDING is set.
        if (playlistExpandable && !Radio93450_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // A running cache sync is cancelled; its loops check isCancelled between tracks and its
        // onPostExecute skips the redraw.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // The player is unbound only when bound, and bindRequested is reset with it so the next
        // onStart binds again.
        if (this.serviceBound)
        {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        unbindService(this.cacheConnection);
        this.cacheBound = false;

        if (this.audioServiceReceiver != null)
        {
            // Unregister since the activity is not visible
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The loop restarts through updateNowPlayingUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if (this.currentTimeView != null)
        {
            // Stopping the progress loop and the blink here pairs with onStart and
            // onServiceConnected, which start them again.
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        stopBlinking();

        // Dropping these view references makes setTrackTitle and resetProgress look them up again
        // after a restart.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list position and playback state each time the activity leaves the foreground;
        // retainingConfig is set in onRetainCustomNonConfigurationInstance and cleared here.
        savePlaylistState();
        this.retainingConfig = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Catches up with whatever the manager did while the activity was stopped: an EXPANDED
        // status runs expansion again, and a SAVED status reloads the file with a one-day limit.
        if (playlistExpandable)
        {
            AdManager.refresh();
            final PlaylistStatus status = Radio93450_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Creates dialogs for the activity
     *
     * @param id ID identifying which dialog is attempting to be created
     *
     * @return A dialog for the given id
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog id 2 is the track info dialog and id 3 the indeterminate progress dialog shown
        // while the info is fetched; their contents and the fetch itself are set up later, in
        // onPrepareDialog.
        switch (id)
        {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll view.
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return (new AlertDialog.Builder(this))
                    .setIcon(R.drawable.ic_note_dark)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    /**
                     * Cancels the current task and removes progress dialog.
                     *
                     * @param dialog
                     * Unused
                     */
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the task and removes the dialog,
                        // so the next showDialog(3) builds a fresh one and starts a new fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // For id 2 each section's heading, divider line and text are shown only when its field is
        // non-empty; the title is always shown, falling back to the track_has_no_title string.
        if (id == 2)
        {
            if (this.showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The description is the last section, so the saved scroll offset is
                        // applied here; posting the scroll lets it run after layout, when the
                        // content height is known.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Restore the scroll position once the dialog is laid out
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
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                return;
            }
        }
        else if (id == 3)
        {
            // For id 3, preparing the dialog starts the fetch for trackInfoItem. Live streams use
            // StreamMetadataTask unless their URL is the last one that returned no metadata, in
            // which case empty info is shown at once without a network fetch.
            final AudioItem pendingItem = this.trackInfoItem;

            if (pendingItem != null)
            {
                if (pendingItem.type.isLiveStream())
                {
                    if (isNewHtml(pendingItem.uri))
                    {
                        this.trackInfoItem = pendingItem;
                        StreamMetadataTask.Listener streamListener = new StreamMetadataTask.Listener()
                        {
                            @Override
                            public void onMetadataLoaded(ShoutcastInfo result, String badHtml)
                            {
                                // Null or empty metadata records this URL in lastBadHtml, so the
                                // next request for the same stream skips the fetch.
                                if (result == null || result == ShoutcastInfo.empty())
                                {
                                    lastBadHtml = pendingItem.uri;
                                }

                                showTrackInfo(pendingItem, result);
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[] {pendingItem.uri});
                        return;
                    }

                    showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    return;
                }

                this.trackInfoItem = pendingItem;
                // Builds the dialog from the tags read: the title falls back to the item's title
                // when the tag is null or empty, album, artist and year come only from the tags,
                // and the description always comes from the item.
                TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfoLoaded(final AudioItem tags)
                    {
                        // No tags read: the fields are left empty.
                        final String title = (tags != null) ? tags.title : null;
                        final String album = (tags != null) ? tags.album : null;
                        final String artist = (tags != null) ? tags.artist : null;
                        final String year = (tags != null) ? tags.year : null;
                        trackInfoTask = null;
                        trackInfoItem = null;

                        // The callback may arrive off the UI thread, so the dialog changes are
                        // posted to the handler, which was created with the activity on the UI
                        // thread.
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ?
                                        title : pendingItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = pendingItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Assets are opened as file descriptors under the playlist's folder when there is
                // one. Example: folder radio and URI a.mp3 open radio/a.mp3; a null or empty
                // folder opens a.mp3.
                if (pendingItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    this.trackInfoTask = assetTask;

                    try
                    {
                        String fileName = pendingItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // A missing asset still shows the dialog, filled from the item alone by
                        // fillTrackInfo with no metadata.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    fillTrackInfo(pendingItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }

                        return;
                    }
                }

                // Any other item is treated as remote, and its tags are read from the URL by
                // StreamInfoTask.
                StreamInfoTask remoteTask = new StreamInfoTask(fileListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[] {pendingItem.uri});
                return;
            }

            // With no pending item the progress dialog is simply removed on the next pass of the
            // UI thread.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /** Fills the track info fields from the item and the stream metadata */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo result)
    {
        String shoutcastText;

        // With real metadata the stream's song title is appended after a blank line, and the
        // status text has five lines: online state, current and unique listeners, peak, maximum
        // and bitrate. Example: status 1, 12 current, 10 unique, 40 peak, 100 max and bitrate 128
        // give a first line from metadata_status_online; status 0 gives metadata_status_offline.
        if (result != null && result != ShoutcastInfo.empty())
        {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ?
                item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            shoutcastText =
                getString(result.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                        Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Streams carry no artist, album or year here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
    {
        // Clears the task state before posting, so the result is shown from the posted runnable
        // while a new request is free to start.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** True if the URL differs from the last one that gave no stream info */
    private boolean isNewHtml(String url)
    {
        // A null URL gives false, which sends a live stream straight to showTrackInfo with empty
        // info instead of fetching.
        return url != null && !url.equals(lastBadHtml);
    }

    /** True if the cached file with the given name exists */
    private boolean cachedFileExists(String fileName)
    {
        // The cache service supplies the file path, so without it every file counts as missing.
        return this.cacheService != null && fileName != null && fileName.length() > 0
            && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /** Hands the playlist to the player service, keeping the track that is playing */
    private void syncServicePlaylist(Playlist newList)
    {
        // Keeps the service's position when a reloaded list replaces the old one. If the service's
        // list matches this activity's list, newList only takes the playback state. If it belongs
        // to another playlist, nothing is handed over. Otherwise the current index is carried
        // over, or found again in newList by item and then by URI when the old index no longer
        // points at the playing item. A service with no list simply receives newList.
        if (this.audioService != null && newList != null)
        {
            Playlist playingList = this.audioService.getPlaylist();

            if (playingList != null)
            {
                Playlist.prepare();

                if (!playingList.matches(this.playlist))
                {
                    if (!playingList.isSameAs(newList))
                    {
                        return;
                    }

                    int index = playingList.getCurrentIndex();

                    // Example: the service list says index 3 but the service now plays a different
                    // item; that item is searched in newList and, if found at 5, newList's current
                    // index becomes 5. An index of -1 leaves newList's index unchanged.
                    if (index == -1 ||
                        !AudioItem.areSame(playingList.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newList.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }

                // newList takes the service's playback state, so the list reflects what the
                // service is doing.
                newList.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newList);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Called when an item in the RecyclerView is clicked
     * @param position
     */
    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions, such as RecyclerView's no-position value -1, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Stores the pending request and asks the user to open the write-settings screen; the answer
     * returns through onActivityResult with WRITE_SETTINGS_REQUEST_CODE. Declining or cancelling
     * clears the pending values.
     */
    private void requestSettingsPermission(int setCode, int typeCode)
    {
        // Set these, they'll be used after the user enables permission
        this.pendingCode = setCode;
        this.pendingType = typeCode;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Send the user to the settings page
                            Intent grantIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings page for this app.
                            grantIntent.setData(Uri.parse("package:com.pridetia.britishradio"));
                            startActivityForResult(grantIntent, WRITE_SETTINGS_REQUEST_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingCode = -1;
                            pendingType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingCode = -1;
                    pendingType = -1;
                }
            }
        );
    }

    private void updateNowPlayingUi()
    {
        // The controls only reflect the service while it plays this activity's playlist; otherwise
        // they keep whatever they show.
        if (this.audioService != null && isPlayingThisPlaylist())
        {
            if (this.audioService.hasCurrentTrack())
            {
                // The title is written only when the cached view is null, which playTrack and
                // onStop arrange in order to force a rewrite.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int playPosition = this.audioService.getPosition();
                setCurrentTime(playPosition != -1 ?
                    TimeFormatter.format(playPosition) : "0:00");

                // Starts the once-a-second progress loop while playing, after removing a pending
                // one.
                if (this.audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing first keeps exactly one progress loop running, even when this is
                    // called repeatedly from broadcasts and reconnects.
                    currentTimeView.removeCallbacks(this.progressUpdater);
                    currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Moves this playlist's cursor, hands the whole list to the service and sends a play action
     * carrying the row index. The row must exist in the adapter and the service must be bound;
     * otherwise only the cursor moves.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        final AudioListAdapter adapter =
            (AudioListAdapter) recycler.getAdapter();
        final AudioItem selected =
            adapter != null ? adapter.getItem(position) : null;

        if (selected != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
                position);
            startService(intent);
            // Nulling the title view forces updateNowPlayingUi to write the new track's title.
            trackTitleView = null;

            // If the binding was lost, the same play intent is used to bind again, and
            // onServiceConnected then refreshes the controls.
            if (!this.serviceBound)
            {
                this.bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only while the service plays this playlist and play otherwise, so exactly
        // one of the two buttons is visible; stop is not touched.
        boolean streaming = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (streaming)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (streaming)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startRefreshAnimation()
    {
        // Expands the refresh item's action view; before the menu exists, the request is
        // remembered in startProgressWhenReady for onCreateOptionsMenu.
        if (this.refreshItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (this.refreshItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    private void startBlinking()
    {
        if (this.blinker != null)
        {
            this.blinker.start();
        }
    }

    private void stopBlinking()
    {
        // Stopping also forces the time text visible, since the blink may end while it is hidden;
        // nothing happens if the time view was never found.
        if (this.blinker != null && this.currentTimeView != null)
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // Zeroes the seek bar, looking it up again if onStop dropped the reference, and shows
        // 0:00.
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private boolean isPlayingThisPlaylist()
    {
        // Uses Playlist.isSameAs against the service's list; it is false whenever the service or
        // this playlist is missing.
        return this.audioService != null && this.playlist != null &&
            this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void setTrackTitle(final String statusText)
    {
        // statusText is kept even when the view is missing, so onSaveInstanceState can save it and
        // onCreate can write it back.
        this.statusText = statusText;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(statusText);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Codes 1, 2 and 3 select ringtone, notification and alarm sound, and type is the track index.
     * The code doubles as the storage permission request code, so onRequestPermissionsResult can
     * map the answer back to the same sound. With permission already held, the sound is set at
     * once and the pending values cleared.
     */
    private void setAsSoundWithPermission(int code, int type)
    {
        // Set these, they'll be used after the user grants permission
        this.pendingCode = code;
        this.pendingType = type;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // See if we should show the user an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When the platform suggests a rationale, the permission is requested only after
                // the user confirms the dialog; declining clears the pending values.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio93450.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingCode = -1;
                                    pendingType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingCode = -1;
                            pendingType = -1;
                        }
                    }
                );
                return;
            }

            // No explanation needed, we can request the permission
            ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            return;
        }

        // Do the work originally planned
        switch (code)
        {
            case 1:
                setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(type, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Reset pending attributes
        this.pendingCode = -1;
        this.pendingType = -1;
    }

    /** Helper function for setting a ringtone */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // Refuses with a toast when external storage is not mounted, the index is invalid, the
        // item is a live stream, or a ringtone is asked for on a device without a phone radio;
        // otherwise SetRingtoneService does the work with the item, its folder and the ringtone
        // type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null)
        {
            AudioItem item = playlist.isValidIndex(trackIndex) ?
                playlist.getItem(trackIndex) : null;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                    return;
                }
                // isNotGsmPhone false means PHONE_TYPE_NONE; only the ringtone type is blocked, so
                // notification and alarm sounds still go ahead.
                if (!isNotGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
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

    /** Gets a String containing the name of the ringtone type */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringId;

        // Any type other than the three RingtoneManager sound types throws, so callers must pass
        // one of them.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        final int viewId = v.getId();
        Intent playIntent;

        switch (viewId)
        {
            case R.id.play:
                // Play does nothing until the service is bound; then it hands this playlist to the
                // service first.
                if (audioService == null)
                {
                    break;
                }

                this.audioService.setPlaylist(playlist);
                this.audioService.playerType = 3;

                playIntent = new Intent(this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());

                // The play intent carries this playlist's current index, or 0 without a playlist,
                // so playback starts at the row the list has selected.
                final int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.pause:
                if (this.audioService != null)
                {
                    playIntent = new Intent(this.audioService.getPauseAction(),
                        null, this, this.audioService.getClass());
                    startService(playIntent);
                }
                break;

            case R.id.stop:
                if (this.audioService != null)
                {
                    playIntent = new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());
                    startService(playIntent);
                }
                break;

            case R.id.prev:
                // Previous and next go to the service when it plays this list; otherwise only this
                // playlist's cursor moves and the rows are redrawn, and without a playlist a toast
                // is shown.
                if (isPlayingThisPlaylist())
                {
                    playIntent = new Intent(this.audioService.getPrevAction(),
                        null, this, this.audioService.getClass());
                    startService(playIntent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    playIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(playIntent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
                // getShuffleMode, with a toast naming the new state.
                if (getShuffleMode() ==
                    Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Without a playlist the cycle starts from OFF, so the first press selects
                // ONE_TRACK.
                boolean showMessage = false;
                Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                String description = null;

                // The switch tests the playlist's current mode, so each press moves to the next.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        description =
                            getString(R.string.repeating_current_song);
                        showMessage = true;
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        description =
                            getString(R.string.repeating_all_songs);
                        showMessage = true;
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        description =
                            getString(R.string.repeat_is_off);
                        showMessage = true;
                        break;
                    default:
                        break;
                }

                if (showMessage)
                {
                    setRepeatMode(newMode, description);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
        int[] grantResults)
    {
        // Request codes 1 to 3 are the sound codes from setAsSoundWithPermission; an empty or
        // denied result sets nothing. The pending values are cleared in every case, so a later
        // result cannot reuse them.
        switch (requestCode)
        {
            case 1:
                // See if the request was granted
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(this.pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // See if the request was granted
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(this.pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // See if the request was granted
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(this.pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset pending attributes
        this.pendingCode = -1;
        this.pendingType = -1;
    }

    /**
     * Called when a context menu is created on a recycler item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Menu items encode the action in the group id and the track position in the item id, and
        // onContextItemSelected decodes both; an invalid position produces no entries.
        if (this.playlist == null || !this.playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = this.playlist.getItem(position);

        // Track info is offered only when the position holds an item.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio on the device.
        if (ringtoneAllowed && isNotGsmPhone())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundAllowed)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundAllowed)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handle context menu item selection
     *
     * @param item
     * Menu item that was clicked on
     *
     * @return True if the item is handled by the menu callback
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();

        // An item id of -1 carries no track position and goes straight to the superclass.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        Intent intent;

        // Breaking out of this switch still returns true at the end; only the default case and an
        // item id of -1 reach the superclass.
        switch (groupId)
        {
            case 6:
                // Storing the item and showing dialog 3 starts the track info fetch in
                // onPrepareDialog.
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            case 1:
                // Sound entries first need WRITE_SETTINGS; without it the user is sent to the
                // settings screen, and the chosen track index waits in pendingType.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(1, itemId);
                    }
                    else
                    {
                        requestSettingsPermission(1, itemId);
                    }

                    return true;
                }
                break;

            case 2:
                if (notificationSoundAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(2, itemId);
                    }
                    else
                    {
                        requestSettingsPermission(2, itemId);
                    }

                    return true;
                }
                break;

            case 3:
                if (alarmSoundAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(3, itemId);
                    }
                    else
                    {
                        requestSettingsPermission(3, itemId);
                    }

                    return true;
                }
                break;

            case 4:
                // Share builds the same kind of text as the toolbar share, but for the chosen row;
                // a missing item or playlist only shows a toast.
                if (shareAllowed)
                {
                    Intent shareIntent = null;

                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            String shareText = text.length() == 0 ?
                                getString(R.string.listening_to, ThemeColors.getColorName(this, appSourceId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case 11:
                if (this.playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    // The play intent carries the track index, player type 3, playlist id, manager
                    // prefix, title and a PendingIntent that reloads the JSON playlist. Each
                    // PendingIntent gets a fresh request code from RequestCodes.next(), so
                    // otherwise equal intents are not merged into one.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Start playback when the file is downloaded
                        final int downloadId = RequestCodes.next();
                        final Playlist selectedList = this.playlist;
                        final String title = audioItem.title;

                        intent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this,
                            AudioService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

                        if (selectedList != null)
                        {
                            intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", selectedList.id);
                        }

                        intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio93450_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                        }

                        final Intent loadIntent = Radio93450_PlaylistManager.loadIntent(this,
                            "Radio93450_playlist.json");
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, downloadId, intent, 0);

                        if (playIntent != null)
                        {
                            // A bound cache service starts the download directly; otherwise the
                            // DOWNLOAD action starts the service with the URI, AUTOPLAY and the
                            // play intent as extras.
                            if (this.cacheService != null)
                            {
                                // Service is running, start the download
                                cacheService.startDownload(audioItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                // Service isn't running, start it
                                Intent downloadIntent = new Intent(
                                    "com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
                                    playIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                // Download only: the same choice between the bound service and a start intent,
                // with AUTOPLAY false.
                if (this.playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (this.cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }

                        // Service isn't running, start it
                        intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling a download needs the bound cache service; there is no start-intent
                // fallback.
                if (this.playlist != null && this.cacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        this.cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                if (audioService != null && this.playlist != null
                    && this.playlist.isSameAs(audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && this.playlist != null
                    && this.playlist.isSameAs(audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                    return true;
                }
                break;

            case 18:
                // Reset stops playback first when the row is the playing track, then sets the
                // cached progress for its URL to 0 and redraws the rows; without a cache service,
                // a row that is not playing is left untouched.
                if (this.audioService != null && this.playlist != null)
                {
                    boolean wasReset = false;

                    if (this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId))
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();

                        if (this.cacheService != null)
                        {
                            cacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
                        }

                        wasReset = true;
                    }
                    else if (this.cacheService != null)
                    {
                        cacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
                        wasReset = true;
                    }

                    if (wasReset)
                    {
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Delete uses the bound cache service or, failing that, starts it with the DELETE
                // action.
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        if (this.cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }

                        // Service isn't running, start it
                        intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int imageColor, int toolbarColor)
    {
        // An imageColor of -1 leaves the controls background unchanged; toolbarColor is passed on,
        // where -1 again selects the theme colors.
        if (imageColor != -1)
        {
            this.swatchColor = imageColor;

            // Set music control layout background to this color
            final LinearLayout musicControls =
                (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColors(toolbarColor);
    }

    /**
     * Broadcast receiver to handle ringtone setting results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Broadcast receiver that makes UI updates based on changes in playlist manager status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.pridetia.britishradio.Radio93450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service's playlist is replaced only if it had none or held the same
                // playlist; the test runs before playlist is reassigned, so it compares against
                // the old list.
                boolean replaceServicePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                    getShuffleMode();
                // The loaded list arrives through the manager's static slot, not the intent. It
                // gets repeat OFF and the effective shuffle mode, is synced with the service,
                // shown, and saved back to the file.
                Playlist newList = Radio93450_PlaylistManager.getLoadedPlaylist();

                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (replaceServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.pridetia.britishradio.Radio93450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // A file that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.pridetia.britishradio.Radio93450.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                // Expansion follows the same path as loading, without a save here, and the refresh
                // animation is stopped even when no list arrived.
                boolean replaceServicePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                    getShuffleMode();
                Playlist newList = Radio93450_PlaylistManager.getLoadedPlaylist();

                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (replaceServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.pridetia.britishradio.Radio93450.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action))
            {
                // Do nothing
            }
            else if ("com.pridetia.britishradio.Radio93450.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusValue =
                    intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");

                if (statusValue != null)
                {
                    // PlaylistStatus.valueOf throws if STATUS holds a name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only a failed expansion needs UI work, since the refresh animation would
                        // otherwise keep running.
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

    /**
     * Broadcast receiver for changes in cache service status.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Broadcast receiver to make UI updates based on changes in player state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore updates for other playlists
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            // STATE_CHANGED must carry a PlaybackState name; Enum.valueOf throws on a null or
            // unknown name.
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                        // Preparing shows the new title and the pause button at once and zeroes
                        // the progress before any position arrives.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Stopped blanks the title unless it already shows the no_track text.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused switches to the play button and starts the blink; the progress
                        // loop ends by itself because isPlaying is false on its next run.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, whichever state arrived.
                RecyclerView.Adapter adapter =
                    recycler.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is updated only when present; the time text is updated either way.
                if (seekBar != null)
                {
                    int position =
                        intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
                else
                {
                    int position =
                        intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setCurrentTime(formatTime(position));
                }
            }
            else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText =
                    intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; while the service is stopped, a new text blanks
                // the title unless no_track is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to update
            }
            else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action))
            {
                String errorMessage =
                    intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");

                // Player errors replace the title with the error message.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist tracks up to date with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, since doInBackground reads the playlist and both
         * services through it.
         */
        Radio93450 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentList = activity.playlist;
            boolean changed = false;

            // Runs off the UI thread over each track, reconciling the cache service's records with
            // the files on disk. Example: with caching disabled, an entry flagged cached loses the
            // flag; a DOWNLOADED entry gains the flag when its file exists and caching is on, and
            // falls back to NONE otherwise.
            if (currentList != null && activity.cacheService != null)
            {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the player bound, queued downloadable items are downloaded when
                // auto-download is on, PLAYING or STREAMING entries other than the current track
                // become STOPPED, and the current track gets PLAYING, STREAMING or PAUSED from the
                // service.
                if (activity.audioService != null)
                {
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null)
                        {
                            String url = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.cached)
                                {
                                    if (!(cachingEnabled && activity.cachedFileExists(url)))
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled && activity.cachedFileExists(url))
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(trackItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThisList || !isCurrent))
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state is set even when it has no cache entry
                            // yet; a player that is neither playing nor paused leaves it
                            // unchanged.
                            if (playingThisList && isCurrent)
                            {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player only the cached flag is reconciled; entries that already
                    // agree are skipped with continue and leave changed alone.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null)
                        {
                            String url = trackItem.uri;

                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.cached)
                                {
                                    if (cachingEnabled && activity.cachedFileExists(url))
                                    {
                                        continue;
                                    }

                                    activity.cacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (cachingEnabled && activity.cachedFileExists(url))
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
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

            // changed tells onPostExecute whether the rows need redrawing.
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

            // onPostExecute runs on the UI thread, so the adapter is notified there; a cancelled
            // task makes no change to the rows.
            if (!isCancelled() && changed && activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
