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
import android.content.res.AssetManager;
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
import android.text.TextUtils;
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

public class Radio93470 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isServiceActive = false;

            if ( "com.pridetia.britishradio.Radio93470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // The service counts as driving this screen when it has no playlist yet or its
                // playlist matches ours. This must be decided before playlist is replaced below,
                // because the check uses the old value.
                if ( audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist )) )
                    isServiceActive = true;

                // The repeat mode is always reset to OFF on reload; the shuffle mode comes from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode   = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio93470_PlaylistManager.getCurrentPlaylist();

                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is carried into the new list before the view is
                    // rebuilt, so the highlighted row is right on the first draw.
                    updateServicePlaylist( playlist );
                    refreshPlaylistView();
                    // The freshly loaded list is written back through the playlist manager, so the
                    // next load reads this copy.
                    savePlaylist();

                    // Only a service already playing this screen's list is switched to the new
                    // object. A service playing another screen's list keeps it.
                    if ( isServiceActive )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // After a reload the time display has to blink again if the service was paused
                    // on this list, because refreshPlaybackUi does not start the blinker.
                    if ( audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                    {
                        if ( blinker != null )
                            blinker.start();
                    }
                }
            }
            else
            if ( "com.pridetia.britishradio.Radio93470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // Playlist was not loaded. Expand it now.
                expandPlaylist();
            }
            else
            if ( "com.pridetia.britishradio.Radio93470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                // As in the loaded branch, this is decided before playlist is replaced, so the
                // match uses the list that was showing when the expansion began.
                if ( audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist )) )
                    isServiceActive = true;

                Playlist.RepeatMode repeatMode   = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio93470_PlaylistManager.getCurrentPlaylist();

                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist( playlist );
                    refreshPlaylistView();

                    if ( isServiceActive )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }

                // The expansion has finished, so the refresh item's progress indicator is turned
                // off. This happens even when no playlist came back.
                hideRefreshMenuItem();
            }
            else
            if ( "com.pridetia.britishradio.Radio93470.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
            {
                // Playlist saved. Nothing to do.
            }
            else
            if ( "com.pridetia.britishradio.Radio93470.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                String statusString = intent.getStringExtra( "com.pridetia.britishradio.PlaylistManager.extra.STATUS" );

                if ( statusString != null )
                {
                    // valueOf throws IllegalArgumentException for a status name that is not in
                    // PlaylistStatus. A null status is filtered out above.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusString );

                    switch ( status )
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // Only an expansion error clears the refresh progress indicator. Load
                            // and save errors leave the UI as it is.
                            hideRefreshMenuItem();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( "com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
                // Nothing to do.
            }
            else
            if ( "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action) )
            {
                // Nothing to do.
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts from the shared audio service are ignored while it plays some other
            // playlist. This keeps another screen's tracks from changing these controls.
            if ( !isPlaybackActive() )
                return;

            if ( "com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action) )
            {
                String stateString = intent.getStringExtra( "com.pridetia.britishradio.extra.STATE" );
                // subType is read but the handling below does not depend on it.
                int playerType = intent.getIntExtra( "com.pridetia.britishradio.extra.PLAYER_TYPE", 0 );

                // valueOf throws if the STATE extra is missing or unknown. The service is expected
                // to always send a valid state name.
                switch ( AudioService.PlaybackState.valueOf(stateString) )
                {
                    case Preparing:
                        if ( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );

                        setControlsPlaying( true );

                        // The blinker and the time view are checked together, because stopping the
                        // blink must also leave the time visible. The blinker may have hidden the
                        // view on its last tick.
                        if ( blinker != null && currentTimeView != null )
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if ( seekBar != null )
                            seekBar.setProgress( 0 );

                        setTimeText( "0:00" );
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        setControlsPlaying( true );

                        if ( blinker != null && currentTimeView != null )
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        setControlsPlaying( false );

                        if ( blinker != null )
                            blinker.start();

                        break;

                    case Stopped:
                        // Stopped is the only state that looks the seek bar up again. onStop
                        // clears the seek bar reference, so this restores it.
                        if ( seekBar == null )
                            seekBar = (SeekBar) findViewById( R.id.seekbar );

                        if ( seekBar != null )
                            seekBar.setProgress( 0 );

                        setTimeText( "0:00" );
                        setControlsPlaying( false );

                        if ( blinker != null && currentTimeView != null )
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player clears its title unless it is already showing the "no
                        // track" text, so that text is not wiped.
                        if ( statusText != null && !statusText.equals( getString(R.string.no_track) ) )
                            setTrackTitle( "" );

                        break;
                }

                // Row icons reflect the playback state, so the whole list is redrawn after every
                // state change. This line assumes playlistView was set in onCreate.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else
            if ( "com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action) )
            {
                if ( seekBar != null )
                {
                    // The position extra defaults to 0, so a broadcast without it resets the
                    // display to 0:00.
                    int position = intent.getIntExtra( "com.pridetia.britishradio.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setTimeText( TimeFormatter.format(position) );
                }
                else
                {
                    int position = intent.getIntExtra( "com.pridetia.britishradio.extra.SEEK_POSITION", 0 );
                    setTimeText( TimeFormatter.format(position) );
                }
            }
            else
            if ( "com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                String nowPlaying = intent.getStringExtra( "com.pridetia.britishradio.extra.NOW_PLAYING_TEXT" );

                // An empty or missing text falls back to the "no track" string instead of leaving
                // the title blank.
                if ( nowPlaying == null || nowPlaying.length() == 0 )
                {
                    nowPlaying = getString( R.string.no_track );
                }
                else
                {
                    if ( audioService != null )
                    {
                        // Text that arrives after a stop is blanked, unless the title already
                        // reads "no track". This matches the Stopped state handling above.
                        if ( audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals( getString(R.string.no_track) ) )
                            nowPlaying = "";
                    }
                }

                setTrackTitle( nowPlaying );
            }
            else
            if ( "com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action) )
            {
                // Handled in state changed.
            }
            else
            if ( "com.pridetia.britishradio.broadcast.ERROR".equals(action) )
            {
                String message = intent.getStringExtra( "com.pridetia.britishradio.extra.ERROR_MESSAGE" );

                if ( message != null )
                {
                    setTrackTitle( message );
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive ( Context context, Intent intent )
        {
            // Nothing to do.
        }
    }

    /**
     * Background pass that brings the cache records of every playlist item in line with the
     * current cache settings and the service state. It returns true when any record changed, so
     * the list is redrawn only when needed. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio93470 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            AudioItem currentItem;

            boolean changedCacheItems = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task reports no change.
            if ( activity.playlist != null && activity.audioCacheService != null )
            {
                boolean cacheEnabled   = CacheSettings.isCacheEnabled();
                boolean autoDownload    = CacheSettings.isAutoDownloadEnabled();

                if ( activity.audioService != null )
                {
                    // samePlaylist is true when the service plays this exact playlist. Every
                    // per-item PLAYING, STREAMING or PAUSED decision below depends on it.
                    boolean samePlaylist = activity.playlist.isSameAs( activity.audioService.getPlaylist() );

                    if ( samePlaylist )
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // With another playlist active, an empty item stands in as the current
                        // track, so isSameTrack is false for every row.
                        currentItem = AudioItem.empty();
                    }

                    // Scan items in the playlist to see if the cache still matches.
                    int tracks = activity.playlist.size();

                    for ( int track = 0; track < tracks; ++track )
                    {
                        // The cancel check runs once per item, so onStop's cancel(true) ends the
                        // scan at the next track instead of finishing the list.
                        if ( isCancelled() )
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(track);

                        if ( item == null )
                            continue;

                        String file = item.uri;

                        boolean isCurrentTrack = item.isSameAs( currentItem );

                        if ( activity.audioCacheService.hasItem(file) )
                        {
                            // File is in cache
                            CacheItem cacheItem = activity.audioCacheService.getItem( file );

                            // A flagged item stays flagged only while caching is enabled and its
                            // cached file still exists on disk. Otherwise the flag is cleared.
                            if ( cacheItem.cached )
                            {
                                // Item is marked as flagged.
                                boolean fileExists = false;

                                if ( cacheEnabled && activity.audioCacheService != null )
                                {
                                    // An item with a null or empty file name is treated as not on
                                    // disk, so it is never re-flagged.
                                    if ( cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                         ( new File(activity.audioCacheService.getFilePath(file)) ).exists() )
                                        fileExists = true;
                                }

                                if ( !fileExists )
                                {
                                    activity.audioCacheService.setItemFlag( file, false );
                                    changedCacheItems = true;
                                }
                            }
                            else
                            if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                boolean fileExists = false;

                                if ( cacheEnabled && activity.audioCacheService != null )
                                {
                                    if ( cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                         ( new File(activity.audioCacheService.getFilePath(file)) ).exists() )
                                        fileExists = true;
                                }

                                if ( fileExists )
                                {
                                    activity.audioCacheService.setItemFlag( file, true );
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus( file, CacheItem.CacheState.NONE );
                                }

                                changedCacheItems = true;
                            }

                            // cacheState is read from the item fetched before the flag and status
                            // updates above. The queue and playing checks therefore see the state
                            // from the start of this pass.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items are downloaded only when auto-download is on, and live
                            // streams are never downloaded.
                            if ( autoDownload && cacheState == CacheItem.CacheState.QUEUED )
                            {
                                // Item is in the queue. Start the download if it can be downloaded.
                                if ( item.isDownloadable() )
                                {
                                    if ( !item.type.isLiveStream() )
                                    {
                                        activity.audioCacheService.downloadFile( item.uri );
                                        // Don't set changedCacheItems. There's no change yet.
                                    }
                                }
                            }
                            else
                            if (   cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING )
                            {
                                // If this is not the playing track, set its state to stopped.
                                if ( !samePlaylist || !isCurrentTrack)
                                {
                                    activity.audioCacheService.setItemStatus( file, CacheItem.CacheState.STOPPED );

                                    changedCacheItems = true;
                                }
                            }
                        }

                        // Mirror the service state on the current item.
                        if ( samePlaylist && isCurrentTrack )
                        {
                            // A stopped service leaves the current item's status unchanged here.
                            if ( activity.audioService.isPlaying() )
                            {
                                if ( activity.audioService.isStreaming() )
                                    activity.audioCacheService.setItemStatus( file, CacheItem.CacheState.STREAMING );
                                else
                                    activity.audioCacheService.setItemStatus( file, CacheItem.CacheState.PLAYING );

                                changedCacheItems = true;
                            }
                            else
                            if ( activity.audioService.isPaused() )
                            {
                                activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.PAUSED);
                                changedCacheItems = true;
                            }
                        }
                    } // end for
                }
                else
                {
                    // No audioService. Only check the downloaded and flagged items.
                    int tracks = activity.playlist.size();

                    for ( int track = 0; track < tracks; ++track )
                    {
                        if ( isCancelled() )
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(track);

                        if ( item == null )
                            continue;

                        String file = item.uri;

                        // see if file is stored in cache
                        if ( activity.audioCacheService.hasItem(file) )
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(file);
                            boolean didChange = false;

                            if ( cacheItem.cached )
                            {
                                // Item is marked as flagged.
                                boolean fileExists = false;

                                if ( cacheEnabled && activity.audioCacheService != null )
                                {
                                    if ( cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                         ( new File(activity.audioCacheService.getFilePath(file)) ).exists() )
                                        fileExists = true;
                                }

                                if ( !fileExists )
                                {
                                    activity.audioCacheService.setItemFlag( file, false );
                                    didChange = true;
                                }
                            }
                            else
                            if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                boolean fileExists = false;

                                if ( cacheEnabled && activity.audioCacheService != null )
                                {
                                    if ( cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                            ( new File(activity.audioCacheService.getFilePath(file)) ).exists() )
                                        fileExists = true;
                                }

                                if ( fileExists )
                                {
                                    activity.audioCacheService.setItemFlag(file, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.NONE);
                                }

                                didChange = true;
                            }

                            // didChange folds into the overall result, so one changed item is
                            // enough to cause a redraw.
                            if ( didChange )
                                changedCacheItems = true;
                        }
                    }
                }
            }

            return new Boolean( changedCacheItems );
        } // end doInBackground()

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute (Boolean changedCacheItems)
        {
            // A cancelled task never touches the views, because the activity may already be
            // stopped.
            if ( !this.isCancelled() && changedCacheItems.booleanValue() )
            {
                if ( activity.playlistView != null )
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
            }
        }
    } // end CacheSyncTask class

    private static AndromoActivity.ParentChecker  activityHelper = new AndromoActivity.ParentChecker();

    /**
     * This is a refrence to the audio service for this activity.
     */
    private AudioService audioService;

    /**
     * This is a reference to the broadcast receiver for this activity.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * This is a reference to the cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * This is a reference to the playlist manager broadcast receiver.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * This is a reference to the set ringtone broadcast receiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * This is a reference to the cache syncing async task.
     */
    @SuppressWarnings("unused")
    private Radio93470.CacheSyncTask cacheTask;

    /**
     * This is a handle to the local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * This is a reference to the view for displaying track information.
     */
    private View trackInfoView;

    /**
     * This is the scroll position of the track info dialog.
     */
    int trackInfoScrollY;

    /**
     * This value is used to store the title for the track details dialog.
     */
    String trackInfoTitle;

    /**
     * This value is used to store the album for the track details dialog.
     */
    String trackInfoAlbum;

    /**
     * This value is used to store the artist for the track details dialog.
     */
    String trackInfoArtist;

    /**
     * This value is used to store the year for the track details dialog.
     */
    String trackInfoYear;

    /**
     * This value is the Shoutcast metadata for the current track.
     */
    String trackInfoShoutcast;

    /**
     * This value is used to store the description for the track details dialog.
     */
    String trackInfoDescription;

    /**
     * This is a reference to the track that we are getting details for. This
     * is as a class-level variable so that it can be saved and restored.
     */
    AudioItem pendingTrack;

    /**
     * This is a reference to the asychronous task used to get track details for
     * the track info dialog.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Stores the previous html document that was flagged as bad.
     */
    volatile String lastBadHtml;

    /**
     * This value holds the toolbar swatch color.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int toolbarColor;

    /**
     * This value holds the theme color; -1 until it has been looked up.
     */
    int themeColor = -1;

    /**
     * This is the current status text for the player.
     */
    private String statusText;

    /**
     * This is the color to paint items that are enabled.
     */
    private int accentColor = 0xdfffffff;

    /**
     * This is the color to paint items that are enabled on colored background.
     */
    private int toolbarAccent = 0xdfffffff;

    /**
     * This is a boolean that directs the Share item to be visible or not.
     */
    private boolean shareMenuVisible = true;

    /**
     * This flag is true if the playlist can be expanded.
     */
    private boolean playlistExpandable;

    /**
     * If this flag is true, we are supposed to start playing automatically once
     * the service is started.
     */
    private boolean autoPlayPending;

    /**
     * If this flag is true, enable the refresh menu option.
     */
    private boolean needRefresh;

    /**
     * This boolean tracks if we are currently showing the track info dialog.
     */
    boolean showingTrackInfo;

    /**
     * This tracks if the last configuration was retained or not.
     */
    private boolean retainedConfig;

    /**
     * This handles updating the UI.
     */
    private final Handler uiHandler = new Handler();

    /**
     * This is the manager for the main list of audio tracks.
     */
    protected RecyclerView playlistView;

    /**
     * This is the layout manager for the main audio list.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * This holds the current playlist.
     */
    private Playlist playlist;

    /**
     * This is cleared when the cache service disconnects.
     */
    @SuppressWarnings("unused")
    private CacheSession cacheSession;

    /**
     * This is the player type read from the podcast preferences.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * This is the timer that flashes the "current time" text.
     */
    private BlinkTimer blinker = new BlinkTimer( new Runnable()
    {
        // Each tick flips the time view's visibility, so a tick period of T gives a blink cycle of
        // 2T.
        @Override
        public void run ()
        {
            if ( currentTimeView != null )
            {
                if ( blinkVisible )
                    currentTimeView.setVisibility( View.VISIBLE );
                else
                    currentTimeView.setVisibility( View.INVISIBLE );

                // blinkVisible starts false, so the first tick shows the view and the next tick
                // hides it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * This is the seek bar to display the current position.
     */
    private SeekBar seekBar;

    /**
     * This is the current "time" view that will display the current playback
     * position.
     */
    private TextView currentTimeView;

    /**
     * This is the view that holds the status text of the current track.
     */
    private TextView trackTitleView;

    /**
     * This tracks whether the refresh menu item's progress indicator
     * should be displayed once the menu item is available.
     */
    private boolean progressPending;

    /**
     * This is the refresh menu item.
     */
    private MenuItem refreshMenuItem;

    /**
     * This variable is used to track the last permission code we requested.
     * When we come back after granting/denying permission, this will tell
     * us what to do.
     */
    private int pendingPermissionCode = -1;

    /**
     * This variable is used to track the track index of the last permission request.
     */
    private int pendingPermissionType = -1;

    /**
     * This toast is used for kicking notices.
     */
    private Toast toast = null;

    /**
     * This is the play button.
     */
    private ImageButton playButton;

    /**
     * This is the pause button.
     */
    private ImageButton pauseButton;

    /**
     * This is the stop button.
     */
    private ImageButton stopButton;

    /**
     * This boolean is true if assets can be set as a ringtone.
     */
    private boolean ringtoneAllowed = false;

    /**
     * This boolean is true if assets can be set as a notification sound.
     */
    private boolean notificationAllowed = false;

    /**
     * This boolean is true if assets can be set as an alarm sound.
     */
    private boolean alarmAllowed = false;

    /**
     * This boolean is true if assets can be shared.
     */
    private boolean shareAllowed = true;

    /**
     * This is a flag used to make the currentTime blink when it's paused state.
     */
    private boolean blinkVisible = false;

    /**
     * This is the rotation of the display when the activity was created.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int lastRotation = -1;

    /**
     * If the value is not -1, this is the track to play immediately after load.
     * Otherwise, if autoPlayPending is set, the first track will be played.
     */
    private int autoPlayTrack = -1;

    /**
     * This Runnable helps update the progress indicator and track time.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Self-rescheduling ticker. It updates the seek bar and time once a second while the
        // service plays, and stops rescheduling when playback stops.
        @Override
        public void run ()
        {
            if ( audioService == null )
                return;

            if ( seekBar != null )
            {
                int pos = audioService.getPosition();

                // A position of -1 means the service has no position. The bar is still set to that
                // value, but the text shows 0:00.
                if ( pos != -1 )
                {
                    seekBar.setProgress( pos );
                    setTimeText( TimeFormatter.format(pos) );
                }
                else
                {
                    seekBar.setProgress( pos );
                    setTimeText( "0:00" );
                }

                // The next tick is posted only while playing, so pausing or stopping ends the loop
                // without any explicit cancel.
                if ( audioService.isPlaying() )
                    seekBar.postDelayed( progressUpdater, 1000 );
            }
            else
            {
                int pos = audioService.getPosition();

                if ( pos != -1 )
                {
                    setTimeText( TimeFormatter.format(pos) );
                }
                else
                {
                    setTimeText( "0:00" );
                }

                // currentTimeView is used here without a null check. Reaching this branch implies
                // a time view was found earlier through setTimeText.
                if ( audioService.isPlaying() )
                    currentTimeView.postDelayed( progressUpdater, 1000 );
            }
        }
    };

    /**
     * This is a reference to the service connection used to bind the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder binder)
        {
            // The binder holds the service through a reference that can be empty, so audioService
            // may still be null after this line. The null checks below depend on that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Sync anything we need with the service
            refreshPlaybackUi();

            // If we are the current service and we are paused,
            // start blinking the time indicator again.
            if ( audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
            {
                if ( blinker != null )
                    blinker.start();
            }

            if ( playlist != null && audioService != null )
            {
                // See if the service has a playlist set up.
                Playlist servicePlaylist = audioService.getPlaylist();

                // An idle service with no tracks takes this screen's playlist at once, without
                // autostart, so pressing play works right away.
                if ( servicePlaylist == null || servicePlaylist.size() == 0 )
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already plays a matching list, this screen adopts the
                    // service's object. Current index and state then stay shared instead of
                    // drifting apart.
                    if ( playlist.isSameAs( servicePlaylist ) )
                    {
                        // Use the playlist the service is using.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Only need to update this if we update the playlist.
                        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();

                        if ( adapter != null )
                            adapter.setPlaylist( servicePlaylist );
                    }
                }

                // A specific AutoPlayTrack from the launch intent takes priority over the generic
                // play-from-start. Both flags are cleared so playback starts only once. As in the
                // list refresh, it starts only when the service is stopped, or paused on another
                // playlist.
                boolean isCurrentPlaylist = playlist.isSameAs( audioService.getPlaylist() );
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist;
                if ( autoPlayTrack >= 0 )
                {
                    if ( canAutoPlay )
                        playTrack ( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                if ( autoPlayPending )
                {
                    if ( canAutoPlay )
                        playTrack( 0 );
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected (ComponentName name)
        {
            // Only the bound flag is cleared. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * This is a reference to the service connection used to bind the cache
     * service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, then records from this screen's own cache
            // file are merged in and the file is deleted. The order makes sure the merge has a
            // target.
            audioCacheService.selectFile( "audio_cache.dat" );
            audioCacheService.mergeAndDelete( "Radio93470_cache.dat" );
        }

        @Override
        public final void onServiceDisconnected (ComponentName name)
        {
            cacheBound = false;
            // Losing the cache service also drops the cache session.
            cacheSession = null;
        }
    };

    /**
     * This boolean is used to track whether or not the service is bound.
     */
    private boolean serviceBound = false;

    /**
     * This boolean is used to track whether or not the service is binding.
     */
    private boolean serviceBinding = false;

    /**
     * This boolean is used to track whether or not the cache service is bound.
     */
    private boolean cacheBound = false;

    /**
     * This method returns the name of the analytics event for this activity.
     *
     * @return The event name.
     */
    private static String getEventName ()
    {
        // Lower-casing "Radio" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * This method gets a description for an item, used with sharing.
     *
     * @param item The item to get a desription for.
     * @return The description of the item.
     */
    private String describeItem (AudioItem item)
    {
        String text = "";

        if ( item != null )
        {
            // A titled item reads "Title (Artist, Album, Year)", leaving out empty parts and the
            // parentheses when all three are empty. An untitled item falls back to its file.
            // Example: title "News", year "1999" gives "News (1999)".
            if ( item.title != null && item.title.length() > 0 )
            {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if ( hasArtist || hasAlbum || hasYear )
                {
                    text += " (";

                    if ( hasArtist )
                    {
                        text += artist;

                        if ( hasAlbum )
                        {
                            text += ", " + album;

                            if ( hasYear )
                                text += ", " + year;
                        }
                        else
                        if ( hasYear )
                        {
                            text += ", " + year;
                        }
                    }
                    else
                    if ( hasAlbum )
                    {
                        text += album;

                        if ( hasYear )
                        {
                            text += ", " + year;
                        }
                    }
                    else
                    if ( hasYear )
                    {
                        text += year;
                    }

                    text += ")";
                }

                // The track URL is added only for titled items that allow URL sharing.
                if ( item.isRemote() )
                {
                    if ( text.length() > 0 )
                        text += " ";

                    text += item.uri;
                }
            }
            else
            {
                if ( item.uri != null && item.uri.length() > 0 )
                    text = item.uri;
            }
        }

        // The result is always wrapped in the listening_to string, so it is never empty even for a
        // null item.
        return getString( R.string.listening_to, text );
    }

    /**
     * This convenience method returns the name of a RingtoneManager sound type.
     *
     * @param type The RingtoneManager TYPE_* value.
     * @return The string for the type.
     */
    private String getSoundTypeName (@SuppressWarnings("SameParameterValue") int type)
    {
        int resId = 0;

        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types are accepted. Any other value throws.
                throw new IllegalArgumentException( "Invalid type: " + type );
        }

        return getString( resId );
    }

    /**
     * This method sets the sound if the storage permission is granted,
     * otherwise it requests the permission.
     *
     * @param requestCode 1 for ringtone, 2 for notification, 3 for alarm.
     * @param trackIndex The index of the track.
     */
    private void setRingtoneWithPermission (@SuppressWarnings("SameParameterValue") int requestCode, int trackIndex)
    {
        // The request is recorded before the check, because the permission callback and the dialog
        // listeners read these fields later.
        pendingPermissionCode = requestCode;
        pendingPermissionType = trackIndex;

        // Check if the Storage permission has been granted
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )
        {
            // Storage permission has been granted. Set the ringtone.
            switch ( requestCode )
            {
                case 1:
                    setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // On the granted path the pending request is finished at once, so it is cleared here.
            pendingPermissionCode = -1;
            pendingPermissionType = -1;
        }
        else
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Provide an additional rationale to the user before requesting the permission.
                showPermissionDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener ()
                        {
                            @Override
                            public void onClick ( DialogInterface dialog, int which )
                            {
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is used as the request code, so
                                        // onRequestPermissionsResult can map 1, 2 or 3 back to a
                                        // sound type.
                                        ActivityCompat.requestPermissions(Radio93470.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener ()
                        {
                            @Override
                            public void onCancel ( DialogInterface dialog )
                            {
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                            }
                        } );
            }
            else
            {
                // Permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * This method asks the user to allow the app to write system settings.
     *
     * @param requestCode 1 for ringtone, 2 for notification, 3 for alarm.
     * @param setting The index of the track.
     */
    private void requestWriteSettingsPermission (@SuppressWarnings("SameParameterValue") int requestCode, int setting)
    {
        pendingPermissionCode = requestCode;
        pendingPermissionType = setting;

        showPermissionDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener ()
                {
                    @Override
                    public void onClick ( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package name in the URI sends the user straight to this
                                // app's write-settings page.
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                // The answer comes back in onActivityResult under request code 50.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener ()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingPermissionType = -1;
                    }
                } );
    }

    /**
     * This convenience method shows a dialog asking for a permission.
     *
     * @param message The body of the message.
     * @param positive The OnClickListener for both buttons.
     * @param negative The OnCancelListener for the dialog.
     */
    private void showPermissionDialog ( String message,
                                        DialogInterface.OnClickListener positive,
                                        DialogInterface.OnCancelListener negative )
    {
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton(android.R.string.ok,  positive )
                .setNegativeButton(android.R.string.cancel,  positive )
                .setOnCancelListener( negative )
                .create()
                .show();
    }

    /**
     * This method returns true if the application has permission to write
     * system settings, false if it doesn't.
     *
     * @return True if the application can write system settings.
     */
    private boolean canWriteSettings()
    {
        // Write-settings permission exists only from Android M on. Older versions always allow it.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * This method tests if the device is a phone. It is used in
     * determining if the ringtone options should be enabled.
     *
     * @return false only if the device reports that it has no phone.
     */
    private boolean isPhoneDevice ()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony service counts as a phone, so ringtone options stay available.
        if ( telephonyManager == null)
            return true;

        int type = telephonyManager.getPhoneType();

        return ( type != TelephonyManager.PHONE_TYPE_NONE );
    }

    /**
     * Shows the progress on the refresh menu item if it is available. If it
     * isn't available yet, remembers to do so later.
     */
    @SuppressWarnings("deprecation")
    private void updateRefreshMenuItem ()
    {
        boolean needProgress = true;

        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView (refreshMenuItem);
            needProgress = false;
        }

        // Without a menu item yet, the request is remembered. onCreateOptionsMenu replays it once
        // the item exists.
        progressPending = needProgress;
    }

    /**
     * Hides the progress on the refresh menu item if it is available.
     */
    @SuppressWarnings("deprecation")
    private void hideRefreshMenuItem()
    {
        if ( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView (refreshMenuItem);

        progressPending = false;
    }

    /**
     * Updates the UI for the current playback status. If the service can
     * currently play audio, the track name, position, etc., are all updated.
     */
    private void refreshPlaybackUi ()
    {
        // Nothing is refreshed unless the service is playing this screen's playlist.
        if ( audioService != null && isPlaybackActive() )
        {
            if ( audioService.hasCurrentTrack() )
            {
                // The title is only pushed when no title view is cached. playTrack clears the
                // cache so a new track's title is shown.
                if ( trackTitleView == null )
                    setTrackTitle( audioService.getNowPlayingText() );

                int time = audioService.getPosition();

                if ( time != -1 )
                    setTimeText( TimeFormatter.format(time) );
                else
                    setTimeText( "0:00" );

                // The progress ticker is started only while playing. A pending tick is removed
                // first, so calling this again does not queue a second ticker.
                if ( audioService.isPlaying() && currentTimeView != null )
                {
                    currentTimeView.removeCallbacks( progressUpdater );
                    currentTimeView.postDelayed( progressUpdater, 1000 );
                }
            }
            else
            {
                setTimeText( "0:00" );
            }

            setControlsPlaying ( audioService.isPlaying() );
        }
    }

    /**
     * This method saves the audio playlist in its current state.
     */
    private void savePlaylist ()
    {
        Intent intent = new Intent( "com.pridetia.britishradio.Radio93470.PlaylistManager.action.SAVE",
                null, this, Radio93470_PlaylistManager.class );

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93470_playlist.json");
        // The playlist is passed through the manager's static slot rather than through the intent.
        // The service reads it from there.
        Radio93470_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * This method tells the service to asynchronously expand the playlist.
     */
    private void expandPlaylist ()
    {
        Intent intent = new Intent( "com.pridetia.britishradio.Radio93470.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio93470_PlaylistManager.class );

        // The builder defines an empty list with this path and these modes. The manager fills it
        // from the resource arrays named in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );

        builder.path = "Radio93470/radio_playlist_461289_504518_93470";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio93470_PlaylistManager.setCurrentPlaylist( builder.build() );

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93470_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93470_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93470_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93470_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93470_playlist.json");

        // The manager is asked to save after expanding, so the next start can load the saved copy
        // instead of expanding again.
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The refresh item shows progress until PLAYLIST_EXPANDED or an expansion error arrives.
        updateRefreshMenuItem();
    }

    /**
     * This method tells the service to load the saved playlist.
     *
     * @param expirationTime The number of milliseconds before the saved playlist is
     * considered out of date.
     */
    private void loadPlaylist ( long expirationTime )
    {
        Intent intent = new Intent( "com.pridetia.britishradio.Radio93470.PlaylistManager.action.LOAD",
                null, this, Radio93470_PlaylistManager.class );

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93470_playlist.json");
        // The manager treats a saved copy older than this many milliseconds as stale. A value of 0
        // accepts any age.
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
        startService( intent );
    }

    /**
     * This method hands a newly loaded playlist to the service, keeping the
     * service's current track selected in it.
     *
     * @param newPlaylist The playlist to hand to the service.
     */
    private void updateServicePlaylist ( Playlist newPlaylist )
    {
        if ( audioService == null || newPlaylist == null )
            return;

        Playlist servicePlaylist = audioService.getPlaylist();

        if ( servicePlaylist != null )
        {
            // ensureLoaded runs before the comparison below uses the playlists.
            Playlist.prepare();

            // A service playlist that is the same object as this activity's playlist skips the
            // index carry-over, because its current index already belongs to the list being handed
            // over. Only its player state is copied below.
            if ( !servicePlaylist.matches( playlist ) )
            {
                // A service playlist that neither is this activity's playlist nor matches the new
                // one belongs to another screen. It is left untouched, and the method returns
                // without handing the new playlist to the service.
                if ( !servicePlaylist.isSameAs( newPlaylist ) )
                    return;

                int index = servicePlaylist.getCurrentIndex();

                // The stored index is kept only while it still points at the track the service
                // reports as current. Otherwise the current item is looked up again in the new
                // playlist, first as an item and then by file.
                if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem(index), audioService.getCurrentItem() ) )
                {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if ( currentItem != null )
                    {
                        index = newPlaylist.indexOf( currentItem );

                        if ( index == -1 )
                            index = newPlaylist.indexOfUri( currentItem.uri );
                    }
                    else
                    {
                        index = -1;
                    }
                }

                // An index of -1, or one past the end of the new list, leaves the new playlist's
                // own current index unchanged rather than raising an error.
                if ( newPlaylist.isValidIndex( index ) )
                    newPlaylist.setCurrentIndex( index );
            }

            // Copying the player state lets the new playlist show the same Playing, Paused or
            // Stopped state as the list it replaces.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist( newPlaylist );
        audioService.playerType = 3;
    }

    /**
     * This method refreshes the playlist view from the playlist.
     */
    private void refreshPlaylistView ()
    {
        if ( playlistView == null )
            return;

        if ( playlistView.getAdapter() == null )
        {
            // The adapter is created only once. Later refreshes just hand it the new playlist,
            // which keeps the RecyclerView attached to the same adapter.
            playlistView.setAdapter( new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio93470) );
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();

            if ( adapter != null )
                adapter.setPlaylist( playlist );
        }

        SharedPreferences preferences = getPreferences (MODE_PRIVATE);

        if ( preferences != null )
        {
            // The saved first-visible row is restored, 0 when none was stored.
            final int firstVisiblePosition = preferences.getInt("listIndex", 0);

            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

        if ( this.playlist != null && audioService != null )
        {
            if ( autoPlayTrack >= 0 )
            {
                boolean isCurrentPlaylist = playlist.isSameAs( audioService.getPlaylist() );

                // && binds tighter than ||, so this reads: stopped, or paused on another playlist.
                // A service that is already playing is never interrupted by auto-play.
                if ( audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist )
                    playTrack( autoPlayTrack );

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else
            if ( autoPlayPending )
            {
                boolean isCurrentPlaylist = playlist.isSameAs( audioService.getPlaylist() );

                if ( audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist )
                    playTrack( 0 );

                autoPlayPending = false;
            }
        }
    }

    /**
     * This method sets up the UI so that only one of the play and pause
     * buttons is visible at once.
     *
     * @param playing True to show the pause button, which is done only while
     *               this activity's playlist is the one playing.
     */
    private void setControlsPlaying ( boolean playing )
    {
        // The pause button is shown only while this screen's playlist is the one playing, even
        // when playing is true.
        boolean showPause = playing && isPlaybackActive();

        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );

        if ( playButton != null )
        {
            if ( showPause )
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );

        if ( pauseButton != null )
        {
            if ( showPause )
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This convenience method tests the specified string to see if it is a
     * string we have not seen yet.
     *
     * @param html The string to test.
     * @return True if the string is not null and not the same as last time.
     */
    private boolean isNewBadHtml (String html)
    {
        boolean isNewString = html != null;

        if ( isNewString )
        {
            // Equality is checked against the last URL marked bad. A null lastBadHtml makes every
            // non-null string count as new.
            isNewString = ! html.equals(lastBadHtml);
        }

        return isNewString;
    }

    /**
     * This convenience method is call when track information is ready to be
     * shown to the user.
     *
     * @param track The track the details apply to.
     * @param shoutcastInfo The metatdata for the track, if any.
     */
    private void showTrackInfo ( final AudioItem track, final ShoutcastInfo shoutcastInfo )
    {
        // The pending fields are cleared right away, before the post runs, so a new request can
        // start while the dialog is being built.
        trackInfoTask = null;
        pendingTrack = null;

        if ( uiHandler != null )
        {
            uiHandler.post( new Runnable ()
            {
                @Override
                public void run ()
                {
                    // The progress dialog is removed before the info dialog is shown, so both are
                    // never on screen together.
                    removeDialog( 3 );

                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcast = "";

                    // The comparison with empty() is by reference, so only that exact shared
                    // instance counts as having no metadata.
                    if ( shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty() )
                    {
                        String title = shoutcastInfo.getSongTitle();

                        // A stream song title goes below the track title, separated by a blank
                        // line.
                        if ( title.length() > 0 )
                            trackInfoTitle = track.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        else
                            trackInfoTitle = track.title;

                        // A non-zero status counts as online.
                        shoutcast = getString( shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline );
                        shoutcast += lineSeparator;
                        shoutcast += getString( R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners );
                        shoutcast += lineSeparator;
                        shoutcast += getString( R.string.metadata_peak_listeners, shoutcastInfo.peakListeners );
                        shoutcast += lineSeparator;
                        shoutcast += getString( R.string.metadata_max_listeners, shoutcastInfo.maxListeners );
                        shoutcast += lineSeparator;
                        shoutcast += getString( R.string.metadata_bitrate, shoutcastInfo.bitrate );
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );

                    // The return value is ignored.
                    Radio93470.this.isNewBadHtml( track.uri );
                }
            });
        }
    } // end showTrackInfo()

    /**
     * This convenience method sets whether the current playlist is sequential
     * or shuffled.
     *
     * @param mode The mode to set the playlist to.
     * @param toastMessage A message to show with a toast. If this parameter is
     *                     null or empty, no message is shown.
     */
    private void setPlaylistMode ( Playlist.ShuffleMode mode, String toastMessage )
    {
        if ( playlist != null )
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = null;

        if ( audioService != null )
            servicePlaylist = audioService.getPlaylist();

        if ( servicePlaylist != null )
            servicePlaylist.shuffleMode = mode;

        SharedPreferences preferences = getPrefs();

        if ( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();

            if ( editor != null )
            {
                // The mode is stored by enum name, so renaming a ShuffleMode constant would break
                // reading older values.
                editor.putString("PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
            showToast( toastMessage );
    }


    /**
     * This convenience method sets the repeat mode of the current playlist.
     *
     * @param mode The mode to set the playlist to.
     * @param toastMessage A message to show with a toast. If this parameter is
     *                     null or empty, no message is shown.
     */
    private void setRepeatMode ( Playlist.RepeatMode mode, String toastMessage )
    {
        if ( audioService != null )
            audioService.setRepeatMode( mode );

        if ( playlist != null )
            playlist.repeatMode = mode;

        SharedPreferences preferences = getPrefs();

        if ( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();

            if ( editor != null )
            {
                // Stored by enum name, like the shuffle mode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
            showToast( toastMessage );
    }


    /**
     * This convenience method returns the SharedPreferences used for storing
     * our application settings.
     *
     * @return The SharedPreferences object for our application settings.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * This convenience method returns the playlist mode in use: the saved one,
     * else the playlist's, else the service's, else sequential.
     *
     * @return The playlist mode.
     */
    private Playlist.ShuffleMode getPlaylistMode ()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPrefs();
        String savedMode = ( preferences != null ) ? preferences.getString("PLAYLIST_MODE", null ) : null;

        if ( savedMode != null )
            shuffleMode = Playlist.ShuffleMode.valueOf( savedMode );

        if ( shuffleMode == null )
        {
            if ( playlist != null )
                return playlist.shuffleMode;

            if ( audioService != null )
                return audioService.getShuffleMode();

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * This convenience method stores the list position and the playlist's
     * player state and current track.
     */
    private void savePlaybackPosition ()
    {
        if ( layoutManager == null )
            return;

        int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        // It's possible no item was visible when we saved. Just start from
        // 0 for this list if that is the case.
        if ( trackIndex == RecyclerView.NO_POSITION )
            trackIndex = 0;

        SharedPreferences preferences = getPreferences( MODE_PRIVATE );

        if ( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();

            if ( editor != null )
            {
                editor.putInt("listIndex", trackIndex );

                if ( playlist != null )
                {
                    // The state is stored by enum name. playerState must be non-null when a
                    // playlist exists.
                    editor.putString("playerState", playlist.playbackState.name() );
                    editor.putInt("currentTrack", playlist.getCurrentIndex() );
                }

                editor.commit();
            }
        }
    }

    /**
     * This method returns true if the service is using this activity's
     * playlist. If it returns true, it is safe to perform playback-related tasks.
     *
     * @return True if the service plays this activity's playlist.
     */
    private boolean isPlaybackActive ()
    {
        // All playback commands that act on the service's current track should go through this
        // check, so a track from another screen is never paused or skipped.
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * This method sets the color to use for the accents.
     *
     * @param swatchColor The color to use, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColor (int swatchColor)
    {
        // A value of -1 means no swatch color was given, so the accent comes from the toolbar
        // theme. If the theme cannot be found, the previous accentColor stays.
        if ( swatchColor == -1 )
        {
            int themeId = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );

            if ( themeId != 0 )
            {
                accentColor = ThemeUtils.getPrimaryColor( ThemeUtils.obtainTheme( this, themeId ) );
            }
        }
        else
        {
            accentColor = swatchColor;
        }

        // toolbarAccent defaults to the accent and is replaced by a contrasting color only when
        // the toolbar theme resolves.
        toolbarAccent = accentColor;

        int themeId = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );

        if ( themeId != 0 )
        {
            toolbarAccent = ThemeUtils.getAccentColor( ThemeUtils.obtainTheme( this, themeId ), accentColor );
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);

        if ( playImage != null )
            playImage.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if ( pauseImage != null )
            pauseImage.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if ( trackTitle != null )
            trackTitle.setTextColor(accentColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if ( currentTime != null )
            currentTime.setTextColor(accentColor);

        ImageView stopImage = (ImageView) findViewById(R.id.stop);

        if ( stopImage != null )
            stopImage.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
    }

    /**
     * This method sets up the audio track associated with a menu item as the
     * ringtone, notification sound, or alarm sound.
     *
     * @param trackIndex The index of the track to set.
     * @param ringtoneType One of the RingtoneManager TYPE_* values.
     */
    private void setAsSound ( int trackIndex, @SuppressWarnings("SameParameterValue") int ringtoneType )
    {
        // Check to make sure external storage is available
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
        {
            if ( playlist != null )
            {
                AudioItem item = null;

                if ( playlist.isValidIndex(trackIndex) )
                    item = playlist.getItem(trackIndex);

                if ( item != null )
                {
                    // Live streams have no file to copy, so they are rejected with their own
                    // message.
                    if ( !item.type.isLiveStream() )
                    {
                        if ( !isPhoneDevice() )
                        {
                            // Devices without telephony refuse only the ringtone type.
                            // Notification and alarm sounds still go ahead.
                            if ( ringtoneType == RingtoneManager.TYPE_RINGTONE )
                            {
                                Toast.makeText ( this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG ).show();

                                return;
                            }
                        }

                        Intent setRingtoneIntent = new Intent ( this, SetRingtoneService.class );
                        setRingtoneIntent.putExtra( "com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item );
                        setRingtoneIntent.putExtra( "com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        setRingtoneIntent.putExtra( "com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( setRingtoneIntent );
                    }
                    else
                    {
                        Toast.makeText ( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType) ),
                                Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    Toast.makeText ( this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText ( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText ( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( ringtoneType ) ),
                    Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * This method updates the "current time" TextView with the value passed in.
     *
     * @param timeString The string to set.
     */
    private void setTimeText (String timeString)
    {
        if ( currentTimeView == null )
            currentTimeView = (TextView) findViewById( R.id.time_current );

        if ( currentTimeView != null )
            currentTimeView.setText( timeString );
    }

    /**
     * This method stores the status text and shows it in the track title TextView.
     *
     * @param trackName The string to set.
     */
    private void setTrackTitle (String trackName)
    {
        // The text is stored even when no title view exists, so it can be saved and restored with
        // the instance state.
        statusText = trackName;

        if ( trackTitleView == null )
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if ( trackTitleView != null )
            trackTitleView.setText(trackName);
    }

    /**
     * This method plays the specified track. It is an asynchronous request to
     * the audio service.
     *
     * @param trackIndex The index of the track in the playlist.
     */
    private void playTrack ( int trackIndex )
    {
        // The index is set before the adapter lookup, so the list shows the new current track even
        // when the service is not available yet.
        if ( playlist != null )
            playlist.setCurrentIndex(trackIndex);

        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        AudioItem track = null;

        if ( adapter != null )
            track = adapter.getItem( trackIndex );

        // Without a service the request stops here. The index change above still stands.
        if ( track == null || audioService == null )
            return;

        audioService.setPlaylist( playlist );
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
        intent.putExtra( "com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex );
        startService( intent );

        // Clearing the cached title view makes refreshPlaybackUi push the new track's title.
        trackTitleView = null;

        if ( !serviceBound )
        {
            // Bind the service if it isn't already bound.
            serviceBinding = true;
            // The same play intent is used to bind, so an unbound service is created and later
            // reaches onServiceConnected.
            bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
        }
        else
        {
            // Make sure we refresh the UI
            refreshPlaybackUi();
        }
    }

    /**
     * This convenience method shows the specified message using a toast.
     *
     * @param message The raw string to show. The caller should already handle
     *                localization if necessary.
     */
    private void showToast ( String message )
    {
        if ( message != null && message.length() > 0 )
        {
            // A single toast is reused, so quick repeated messages replace each other instead of
            // queueing.
            if ( toast == null )
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if ( toast != null )
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Plays the track that was clicked in the list.
     *
     * @param trackIndex The index of the clicked track.
     */
    @Override
    public final void onItemClick ( int trackIndex )
    {
        if ( trackIndex < 0 )
            return;

        playTrack( trackIndex );
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu of a track in the list.
     *
     * @param menu The context menu to fill.
     * @param trackIndex The index of the track.
     */
    @Override
    public final void onCreateContextMenu ( ContextMenu menu, int trackIndex )
    {
        if ( playlist != null && playlist.isValidIndex(trackIndex) )
        {
            AudioItem item = playlist.getItem(trackIndex);

            if ( item != null )
            {
                menu.setHeaderTitle( item.title );
                // The menu group id encodes the action and the item id carries the track index.
                // onContextItemSelected decodes both.
                menu.add( 6, trackIndex, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // Ringtone is offered only on devices with telephony, because setAsSound refuses it
            // elsewhere.
            if ( ringtoneAllowed && isPhoneDevice() )
                menu.add( 1, trackIndex, 0, R.string.audio_context_menu_ringtone );

            if ( notificationAllowed )
                menu.add( 2, trackIndex, 0, R.string.audio_context_menu_notification_sound );

            if ( alarmAllowed )
                menu.add( 3, trackIndex, 0, R.string.audio_context_menu_alarm_sound );

            if ( shareAllowed )
                menu.add( 4, trackIndex, 0, R.string.audio_context_menu_share );
        }
    }

    // Protected member functions ----------------------------------------

    /**
     * This convenience method returns the title of the activity used for
     * analytics tracking.
     *
     * @return The localized title of the activity.
     */
    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return getString(R.string.Radio93470_activity_title);
    }

    /**
     * This convenience method returns the type of activity used for
     * analytics tracking.
     *
     * @return The string "Radio".
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * This method returns the class names of the parents of this activity.
     *
     * @return The string array of classes.
     */
    @SuppressWarnings("SameReturnValue")
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable( this, "material" );
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * This called when we return from a sub-activity. If it was the write
     * settings request, we retry the pending action or clear it.
     *
     * @param requestCode The request code.
     * @param resultCode The result of the request.
     * @param data The data is not used.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // The result code is ignored. The live canWrite check decides whether to retry the
            // stored request.
            if ( canWriteSettings() )
            {
                // User agreed to make required change so now let's try to enable it again.
                if ( pendingPermissionCode != -1 && pendingPermissionType != -1 )
                {
                    setRingtoneWithPermission( pendingPermissionCode, pendingPermissionType );
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed();
    }

    /**
     * The user clicked on one of the controls. Handle it.
     *
     * @param targetView Specifies which of our central media controls to call.
     */
    @Override
    public void onClick (View targetView)
    {
        if ( targetView == null )
            return;

        int viewId = targetView.getId();

        if ( viewId == R.id.play )
        {
            if ( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.playerType = 3;

                // With a null playlist the index stays 0.
                int trackIndex = 0;

                if ( playlist != null )
                    trackIndex = playlist.getCurrentIndex();

                Intent serviceIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );

                serviceIntent.putExtra( "com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex );
                serviceIntent.putExtra( "com.pridetia.britishradio.extra.PLAYER_TYPE", 3 );
                startService( serviceIntent );

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else
        if ( viewId == R.id.pause )
        {
            if ( audioService != null )
            {
                String action = audioService.getPauseAction();
                Intent serviceIntent = new Intent( action, null, this, audioService.getClass() );
                startService( serviceIntent);
            }
        }
        else
        if ( viewId == R.id.stop )
        {
            if ( audioService != null )
            {
                String action = audioService.getStopAction();
                Intent serviceIntent = new Intent( action, null, this, audioService.getClass() );
                startService( serviceIntent );
            }
        }
        else
        if ( viewId == R.id.prev )
        {
            // Previous and next act on the service only when it plays this list. Otherwise they
            // just move this list's own cursor.
            if ( isPlaybackActive() )
            {
                String action = audioService.getPrevAction();
                Intent serviceIntent = new Intent( action, null, this, audioService.getClass() );
                startService( serviceIntent);
            }
            else
            {
                if ( playlist != null )
                {
                    playlist.previous();

                    // Make sure to notify list data changed since it isn't notified automatically.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText ( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        }
        else
        if ( viewId == R.id.next )
        {
            if ( isPlaybackActive() )
            {
                String action = audioService.getNextAction();
                Intent serviceIntent = new Intent( action, null, this, audioService.getClass() );
                startService( serviceIntent );
            }
            else
            {
                if ( playlist != null )
                {
                    playlist.advance( Playlist.AdvanceReason.MANUAL );

                    // Make sure to notify list data changed since it isn't notified automatically.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText ( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        }
        else
        if ( viewId == R.id.indicator_shuffle )
        {
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            switch ( shuffleMode )
            {
                case SEQUENTIAL:
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on) );
                    break;

                case SHUFFLE:
                default:
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        }
        else
        if ( viewId == R.id.indicator_repeat )
        {
            Playlist.RepeatMode repeatMode = ( playlist != null ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch ( repeatMode )
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song) );
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * This method handles a selection from the context menu. The group id
     * of the item selects the action and the item id is the track index.
     *
     * @param item The menu item that was selected.
     * @return true if the item was handled here.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        Intent sendIntent = null;

        // The item id is the track index set in onCreateItemContextMenu. A value of -1 marks an
        // item that did not come from the track menu.
        int trackIndex = item.getItemId();

        if ( trackIndex == -1 )
            return super.onContextItemSelected(item);

        AudioItem audioItem;

        switch ( item.getGroupId() )
        {
            case 1: // Ringtone

                if ( ringtoneAllowed )
                {
                    if ( canWriteSettings() )
                        setRingtoneWithPermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }

                break;

            case 2: // Notification sound

                if ( notificationAllowed )
                {
                    if ( canWriteSettings() )
                        setRingtoneWithPermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }

                break;

            case 3: // Alarm sound

                if ( alarmAllowed )
                {
                    if ( canWriteSettings() )
                        setRingtoneWithPermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }

                break;

            case 4: // Share

                if ( shareAllowed )
                {
                    if ( playlist != null )
                    {
                        audioItem = playlist.getItem(trackIndex);

                        if ( audioItem != null )
                        {
                            String shareText = describeItem( audioItem );

                            // If the description is empty, the theme color name is used instead.
                            if ( shareText.length() == 0 )
                                shareText = getString( R.string.listening_to, ThemeColors.getColorName( this, themeColor ) );

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText ( this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText ( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    // Show the activity chooser dialog.
                    if ( sendIntent != null )
                        startActivity( sendIntent );
                }

                break;

            case 6: // Track info

                if ( playlist != null )
                {
                    audioItem = playlist.getItem(trackIndex);

                    if ( audioItem != null )
                    {
                        audioItem.type.isLiveStream();

                        pendingTrack = audioItem;
                        showDialog( 3 );
                    }
                }

                break;

            case 11: // Download and play

                if ( playlist != null )
                {
                    audioItem = playlist.getItem(trackIndex);

                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                    {
                        // Separate request codes keep the play and load PendingIntents from
                        // replacing each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent( "com.pridetia.britishradio.audio.action.PLAY",
                                null, this, AudioService.class );
                        playIntent.putExtra( "com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex );
                        playIntent.putExtra( "com.pridetia.britishradio.extra.PLAYER_TYPE", 3 );

                        if ( currentPlaylist != null )
                            playIntent.putExtra( "com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id );

                        playIntent.putExtra( "com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio93470_PlaylistManager.getPrefix() );

                        if ( title != null && !title.isEmpty() )
                            playIntent.putExtra( "com.pridetia.britishradio.extra.TITLE", title );

                        // The load intent goes along so the service can reload this playlist when
                        // it has to play the download without this activity.
                        Intent loadIntent = Radio93470_PlaylistManager.createLoadIntent( this, "Radio93470_playlist.json" );
                        playIntent.putExtra( "com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );

                        PendingIntent playPendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );

                        if ( playPendingIntent != null )
                        {
                            if ( audioCacheService != null )
                            {
                                audioCacheService.startDownload( audioItem.uri, false, true, playPendingIntent );
                            }
                            else
                            {
                                // Service wasn't initialized. Make a direct request.
                                Intent serviceIntent = new Intent( "com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class );

                                serviceIntent.putExtra( "com.pridetia.britishradio.extra.FROM_URI", audioItem.uri );
                                serviceIntent.putExtra( "com.pridetia.britishradio.extra.AUTOPLAY", true );
                                serviceIntent.putExtra( "com.pridetia.britishradio.extra.AUTOPLAY_INTENT", playPendingIntent );
                                startService( serviceIntent );
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText ( this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG ).show();
                        }
                    }
                }

                break;

            case 12: // Download

                if ( playlist != null )
                {
                    audioItem = playlist.getItem(trackIndex);

                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.downloadFile( audioItem.uri );
                        }
                        else
                        {
                            // Service wasn't initialized. Make a direct request.
                            Intent serviceIntent = new Intent( "com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class );

                            serviceIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }

                break;

            case 13: // Cancel download

                if ( playlist != null && audioCacheService != null )
                {
                    audioItem = playlist.getItem(trackIndex);

                    if ( audioItem != null )
                    {
                        audioCacheService.cancelDownload( audioItem.uri );
                    }
                }

                break;

            case 14: // Play
            case 15:

                playTrack( trackIndex );
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                if ( audioService != null && playlist != null )
                {
                    boolean isCurrentPlaylist = playlist.isSameAs( audioService.getPlaylist() );

                    // Pause, stop and reset act only on the row the service is currently playing
                    // in this playlist.
                    if ( isCurrentPlaylist && playlist.isCurrentIndex(trackIndex) )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        String action = audioService.getPauseAction();
                        Intent serviceIntent = new Intent( action, null, this, audioService.getClass() );
                        startService( serviceIntent );
                    }
                }
                break;

            case 17: // Stop
                if ( audioService != null && playlist != null )
                {
                    boolean isCurrentPlaylist = playlist.isSameAs( audioService.getPlaylist() );

                    if ( isCurrentPlaylist && playlist.isCurrentIndex(trackIndex) )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        String action = audioService.getStopAction();
                        Intent serviceIntent = new Intent( action, null, this, audioService.getClass() );
                        startService( serviceIntent );
                    }
                }
                break;

            case 18: // Reset position
                if ( audioService != null && playlist != null )
                {
                    RecyclerView.Adapter adapter;
                    boolean isCurrentPlaylist = playlist.isSameAs( audioService.getPlaylist() );
                    boolean shouldNotify = false;

                    if ( isCurrentPlaylist && playlist.isCurrentIndex(trackIndex) )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        // The saved cache progress is reset as well, so the row shows the start
                        // position.
                        if ( audioCacheService != null )
                            audioCacheService.setItemProgress( playlist.getUrl(trackIndex), 0 );

                        shouldNotify = true;
                    }
                    else
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.setItemProgress( playlist.getUrl(trackIndex), 0 );
                            shouldNotify = true;
                        }
                    }

                    if ( shouldNotify )
                    {
                        adapter = playlistView.getAdapter();

                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: // Delete

                if ( playlist != null )
                {
                    audioItem = playlist.getItem(trackIndex);

                    if ( audioItem != null )
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.deleteCachedFile( audioItem.uri );
                        }
                        else
                        {
                            // Service wasn't initialized. Make a direct request.
                            Intent serviceIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            startService( serviceIntent );
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    } // end onContextItemSelected()

    /**
     * This creates items used by our UI.
     *
     * @param savedInstanceState The Bundle containing an instance state, if
     *                           available.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        boolean done = false;
        Intent intent = null;
        boolean fromNotification = false;

        super.onCreate (savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle( R.string.Radio93470_activity_title );

        ViewStub controls = (ViewStub) findViewById( R.id.music_controls );

        if ( controls != null )
        {
            controls.setLayoutResource( R.layout.radio_controls );
            controls.setInflatedId(View.NO_ID);

            if (controls.inflate() == null)
                controls.setVisibility(View.GONE);
        }

        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );

        if ( playButton != null )
            playButton.setOnClickListener(this);

        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );

        if ( pauseButton != null )
            pauseButton.setOnClickListener(this);

        if ( stopButton == null )
            stopButton = (ImageButton) findViewById( R.id.stop );

        if ( stopButton != null )
            stopButton.setOnClickListener(this);

        // Get a reference to the list from the XML
        playlistView = (RecyclerView) findViewById( R.id.recycler );
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager( this );
        playlistView.setLayoutManager( layoutManager );

        if ( themeColor == -1 )
            themeColor = ThemeColors.getAccentColor( this );

        // Check and see if we have a stored bundle
        if ( savedInstanceState != null )
        {
            // There is a saved state. Restore persisted values.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The stored key name must match the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // done is true when a track-info request was in progress before recreation.
            done = pendingTrack != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if ( statusText != null )
                setTrackTitle( statusText );

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();

        // Intent values are not stored in the bundle
        if ( intent != null )
        {
            autoPlayTrack = ( savedInstanceState == null ) ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
            fromNotification = intent.getBooleanExtra( "fromNotification", false );
        }

        // Start playing if there is no bundle and
        // we didn't get called from notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no new request starts. The pending
        // broadcast will deliver the list instead.
        if ( !Radio93470_PlaylistManager.isLoadingOrExpanding(this)  )
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio93470_track_types,
                    R.array.Radio93470_track_files );

            if ( playlistExpandable )
            {
                needRefresh = true;

                // A saved list is accepted for 86400000 ms, which is 24 hours. When a track-info
                // request or dialog is being restored, the age limit is 0.
                long maxAge = !showingTrackInfo && !done ? 86400000L : 0;
                loadPlaylist( maxAge );
            }
            else
            {
                // Build the playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
                builder.path = "Radio93470/radio_playlist_461289_504518_93470";

                Playlist.PlaylistExpander resourceExpander = builder.withResources(
                        this,
                        R.array.Radio93470_track_files,
                        R.array.Radio93470_track_titles,
                        R.array.Radio93470_track_descriptions,
                        R.array.Radio93470_track_types );

                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();

                // Refresh the list
                refreshPlaylistView();
            }
        }
        else
        {
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio93470_track_types,
                    R.array.Radio93470_track_files );

                needRefresh = playlistExpandable;
            }

            if ( Radio93470_PlaylistManager.isExpanding(this)  )
                updateRefreshMenuItem();
        }

        // Specify that music should be controlled from the music channel.
        setVolumeControlStream ( AudioManager.STREAM_MUSIC );

        AdManager.loadContentAd( this, (LinearLayout) findViewById(R.id.contentAdLayout) );

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if ( display != null )
            lastRotation = display.getRotation();

        // -1 makes the accent color come from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyThemeColor( -1 );
    } // end onCreate()

    /**
     * This method creates the track info dialog (id 2) and the progress
     * dialog shown while getting track info (id 3).
     *
     * @param id The id of the dialog.
     * @return The dialog that was created.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        final Dialog dialog;

        switch ( id )
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_note_dark)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                return dialog;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage( getString(R.string.getting_track_info) );
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener ( new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel (DialogInterface dialog)
                        {
                            // Cancelling stops the background lookup and clears pendingTrack, so
                            // onPrepareDialog does not start it again.
                            if ( trackInfoTask != null )
                            {
                                trackInfoTask.cancel( true );
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog ( 3 );
                            }
                        }
                    }
                );

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * This method sets up the options menu.
     *
     * @param menu The menu to populate.
     * @return The result of the super implementation.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if ( shareMenuVisible )
        {
            MenuItem menuItem = menu.findItem( R.id.share );

            if ( menuItem != null )
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if ( menuItem != null )
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if ( needRefresh )
        {
            // refreshMenuItem is captured here so that later progress changes can reach it. If a
            // spinner was requested before the menu existed, it starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if ( progressPending )
                updateRefreshMenuItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad into the content ad layout after the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad ()
    {
        super.onDelayedAdLoad ();

        AdManager.loadContentAd( this, ((LinearLayout) findViewById(R.id.contentAdLayout)) );
    }

    /**
     * Cancels the track info task and clears the references.
     */
    @Override
    protected void onDestroy ()
    {
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * This method handles a selection from the options menu.
     *
     * @param item The menu item that was selected.
     * @return true if the menu item was handled here or by the super implementation.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean handled = false;

        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
            {
                // This action shows only a toast.
                Toast.makeText ( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            }

            case R.id.share:
            {
                String text = "";

                if ( audioService != null && audioService.hasCurrentTrack() )
                {
                    String trackName = audioService.getNowPlayingText();

                    if ( trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)) )
                        text = getString( R.string.listening_to, trackName );

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ( currentItem != null && currentItem.isRemote() )
                    {
                        if ( text.length() > 0 )
                            text += " ";

                        text += currentItem.uri;
                    }
                }
                else
                {
                    if ( playlist != null && playlist.getCurrentIndex() != -1 )
                        text = describeItem( playlist.getCurrentItem() );
                }

                String shareText = text;

                if ( text.length() == 0 )
                    shareText = getString( R.string.listening_to, ThemeColors.getColorName( this, themeColor ) );

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the new list arrives.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            }

            case R.id.stop:
            {
                if ( audioService != null )
                {
                    String action = audioService.getStopAction();
                    Intent serviceIntent = new Intent( action, null, this, audioService.getClass() );
                    startService( serviceIntent );
                }

                handled = true;
                break;
            }
        }

        // We also output any items from parent menus
        if ( !handled )
            if ( super.onOptionsItemSelected(item) )
                return true;

        return handled;
    }

    @Override
    protected void onPause ()
    {
        super.onPause();

        // Save playback state
        savePlaybackPosition();

        // Reset on every pause. onRetainCustomNonConfigurationInstance sets it again only for
        // configuration changes.
        retainedConfig = false;
    }

    /**
     * This method is called to set up dialogs just before they are shown.
     *
     * @param id Identifies the dialog to set up.
     * @param dialog The dialog that we are going to show.
     */
    @Override
    protected void onPrepareDialog ( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        if ( id == 2 )
        {
            if ( showingTrackInfo && trackInfoView != null )
            {
                TextView titleView = (TextView) trackInfoView.findViewById( R.id.title_text );

                if ( titleView != null )
                {
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        titleView.setText( trackInfoTitle );
                    else
                        titleView.setText( getString(R.string.track_has_no_title) );
                }

                // Handle artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView) trackInfoView.findViewById( R.id.artist_text );

                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );

                    if ( line != null )
                        line.setVisibility( View.VISIBLE );

                    if ( infoText != null )
                    {
                        infoText.setText( trackInfoArtist );
                        infoText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );

                    if ( line != null )
                        line.setVisibility( View.GONE );

                    if ( infoText != null )
                        infoText.setVisibility( View.GONE );
                }

                // Handle album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById( R.id.album_text );

                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );

                    if ( line != null )
                        line.setVisibility( View.VISIBLE );

                    if ( infoText != null )
                    {
                        infoText.setText( trackInfoAlbum );
                        infoText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );

                    if ( line != null )
                        line.setVisibility( View.GONE );

                    if ( infoText != null )
                        infoText.setVisibility( View.GONE );
                }

                // Handle year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById( R.id.year_text );

                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );

                    if ( line != null )
                        line.setVisibility( View.VISIBLE );

                    if ( infoText != null )
                    {
                        infoText.setText( trackInfoYear );
                        infoText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );

                    if ( line != null )
                        line.setVisibility( View.GONE );

                    if ( infoText != null )
                        infoText.setVisibility( View.GONE );
                }

                // Handle Shoutcast stream data
                heading = trackInfoView.findViewById( R.id.shoutcast_heading);
                line = trackInfoView.findViewById( R.id.shoutcast_line );
                infoText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );

                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );

                    if ( line != null )
                        line.setVisibility( View.VISIBLE );

                    if ( infoText != null )
                    {
                        infoText.setText( trackInfoShoutcast );
                        infoText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );

                    if ( line != null )
                        line.setVisibility( View.GONE );

                    if ( infoText != null )
                        infoText.setVisibility( View.GONE );
                }

                // Handle description
                heading = trackInfoView.findViewById( R.id.description_heading);
                line = trackInfoView.findViewById( R.id.description_line );
                infoText = (TextView) trackInfoView.findViewById( R.id.description_text );

                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );

                    if ( line != null )
                        line.setVisibility( View.VISIBLE );

                    if ( infoText != null )
                    {
                        infoText.setText( trackInfoDescription );
                        infoText.setVisibility( View.VISIBLE );

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );

                        if ( scrollView != null )
                        {
                            scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The scroll is posted so it runs after layout. The stored
                                        // scrollY is only known once the description text has been
                                        // measured.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else
                {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );

                    if ( line != null )
                        line.setVisibility( View.GONE );

                    if ( infoText != null )
                        infoText.setVisibility( View.GONE );
                }
            }
        }
        else
        if ( id == 3 )
        {
            AudioItem track = pendingTrack;

            if ( track != null )
            {
                if ( track.type.isLiveStream() )
                {
                    // A stream URL that already failed is not queried again. Its dialog is built
                    // with empty metadata.
                    if ( isNewBadHtml(track.uri) )
                    {
                        pendingTrack = track;

                        StreamTrackInfoCallback streamCallback =
                                new StreamTrackInfoCallback ( this, track );

                        StreamMetadataTask metadataTask = new StreamMetadataTask( streamCallback );
                        trackInfoTask = metadataTask;
                        metadataTask.execute( track.uri );
                    }
                    else
                    {
                        // This URL already failed. Don't try again.
                        showTrackInfo( track, ShoutcastInfo.empty() );
                    }
                }
                else
                {
                    pendingTrack = track;

                    AssetTrackInfoCallback tagCallback =
                            new AssetTrackInfoCallback ( this, track );

                    if ( track.isAsset() )
                    {
                        AssetInfoTask assetTask = new AssetInfoTask( tagCallback );
                        trackInfoTask = assetTask;

                        try
                        {
                            AssetManager assetManager = getAssets();
                            String fileSpec = track.uri;
                            // Asset paths are relative to the playlist folder when there is one.
                            // Example: folder "a" and file "b.mp3" give "a/b.mp3".
                            String folder = ( playlist != null ) ? playlist.folder : null;
                            String specifier;

                            if ( folder == null || TextUtils.equals("", folder) )
                            {
                                specifier = fileSpec;
                            }
                            else
                            {
                                specifier = folder + "/" + fileSpec;
                            }

                            AssetFileDescriptor assetFileDescriptor = assetManager.openFd(specifier);
                            assetTask.execute(assetFileDescriptor);
                        }
                        catch (IOException e)
                        {
                            // A missing asset clears the pending request before posting the
                            // failure, so the request is not retried on the next prepare.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;

                            if ( uiHandler != null )
                                uiHandler.post( new AssetFailureRunnable(this, track) );
                        }
                    }
                    else
                    {
                        StreamInfoTask infoTask = new StreamInfoTask( tagCallback );
                        trackInfoTask = infoTask;
                        infoTask.execute( track.uri );
                    }
                }
            }
            else
            {
                // With no pending track, the dialog is closed through a posted runnable instead of
                // staying on screen.
                if ( uiHandler != null )
                    uiHandler.post( new NoTrackRunnable(this) );
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This is the callback that handles the permission request results.
     * @param requestCode The requestCode passed in the request.
     * @param permissions The requested permissions, though only one at a time is passed.
     * @param grantResults The result for the individual permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch ( requestCode )
        {
            // Request codes 1, 2 and 3 are the sound types used in setRingtoneWithPermission.
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // The pending request is cleared on every result, whether granted or not.
        pendingPermissionCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Reloads or re-expands an expandable playlist when the activity restarts.
     */
    @Override
    protected void onRestart ()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdManager.refresh();

            PlaylistStatus status = Radio93470_PlaylistManager.readStatus(this);

            // An expanded list is expanded again, and a saved list is reloaded if it is under 24
            // hours old. Other statuses change nothing.
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else
            if ( status == PlaylistStatus.SAVED )
            {
                long maxAge = 86400000L;
                loadPlaylist( maxAge );
            }
        }
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState (Bundle outState)
    {
        super.onRestoreInstanceState(outState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        retainedConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the activity state.
     *
     * @param outState The Bundle interface to the state storage.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if ( pendingTrack != null )
            outState.putParcelable("GettingTrackInfo", pendingTrack);

        // Unlike the track-info key, this key is always written, so it is read back after every
        // recreation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );

            if ( scrollView != null )
            {
                // The live scroll offset is captured only while the info dialog is open. Otherwise
                // the last stored value is saved again.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString ("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart ()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType( this );

        // serviceBinding keeps a second bind from starting while the first has not connected yet.
        if ( !serviceBound && !serviceBinding )
        {
            // Bind the service if it isn't already bound.
            serviceBinding = true;
            Intent intent = new Intent ( "com.pridetia.britishradio.audio.action.START",
                    null, this, AudioService.class );
            // Player type 3 is what this screen passes and sets in every service call.
            intent.putExtra( "com.pridetia.britishradio.extra.PLAYER_TYPE", 3 );
            bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
        }
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        if ( audioReceiver == null )
        {
            // Construct the intents we are interested in
            IntentFilter audioFilter = new IntentFilter(
                    "com.pridetia.britishradio.broadcast.STATE_CHANGED" );

            audioFilter.addAction( "com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            audioFilter.addAction( "com.pridetia.britishradio.broadcast.POSITION_CHANGED" );
            audioFilter.addAction( "com.pridetia.britishradio.broadcast.TRACK_CHANGED" );
            audioFilter.addAction( "com.pridetia.britishradio.broadcast.ERROR" );
            // CATEGORY_DEFAULT is added to each filter.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Add the receiver
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null )
                broadcastManager.registerReceiver( audioReceiver, audioFilter );
        }

        if ( ringtoneReceiver == null )
        {
            // Construct the intents we are interested in
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET" );

            ringtoneFilter.addAction( "com.pridetia.britishradio.SetRingtoneService.ERROR" );
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Add the receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
                broadcastManager.registerReceiver( ringtoneReceiver, ringtoneFilter );
        }

        if ( playlistReceiver == null )
        {
            // Construct the intents we are interested in
            IntentFilter playlistFilter = new IntentFilter(
                    "com.pridetia.britishradio.Radio93470.PlaylistManager.broadcast.PLAYLIST_LOADED" );

            playlistFilter.addAction( "com.pridetia.britishradio.Radio93470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            playlistFilter.addAction( "com.pridetia.britishradio.Radio93470.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            playlistFilter.addAction( "com.pridetia.britishradio.Radio93470.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            playlistFilter.addAction( "com.pridetia.britishradio.Radio93470.PlaylistManager.broadcast.ERROR" );
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Add the receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
                broadcastManager.registerReceiver( playlistReceiver, playlistFilter );
        }

        // If the service is active, refresh the UI.
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist if needed, unbinds the service and unregisters the
     * broadcast receivers.
     */
    @Override
    protected void onStop ()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so the two writes do
        // not overlap.
        if ( playlistExpandable && !Radio93470_PlaylistManager.isSavingOrExpanding(this)  )
        {
            // Save the playlist, in case it has changed.
            savePlaylist();
        }

        if ( cacheTask != null )
        {
            // cancel(true) interrupts the cache scan, and onPostExecute then skips the redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if ( serviceBound )
        {
            // Only the bound connection is unbound. A bind still in flight stays open.
            unbindService( playbackConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(this.cacheConnection);
        this.cacheBound = false;

        if ( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // The ticker restarts through refreshPlaybackUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if ( currentTimeView != null )
            currentTimeView.removeCallbacks( progressUpdater );

        if ( blinker != null && currentTimeView != null )
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // The cached views are dropped on stop so they are looked up again on the next start.
        trackTitleView = null;

        seekBar = null;
        hideRefreshMenuItem();
    }

    /**
     * This method colors the music controls once the toolbar swatch is known.
     *
     * @param swatchColor The background swatch color, or -1 if none.
     * @param textSwatchColor The text swatch color.
     */
    @Override
    protected void onToolbarSwatchReady ( int swatchColor, int textSwatchColor )
    {
        if ( swatchColor != -1 )
        {
            // Recolor the border
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) this.findViewById( R.id.music_controls );

            // The controls bar takes the toolbar color only when a real swatch is given, which is
            // any value other than -1.
            if ( musicControls != null )
                musicControls.setBackgroundColor( toolbarColor );
        }

        applyThemeColor( textSwatchColor );
    }

    @Override
    protected void onUserLeaveHint ()
    {
        // Do nothing
    }

    /**
     * Sets the main content.
     */
    @Override
    protected void setContentView ()
    {
        setContentView (R.layout.audio_main);
    }

    /** Receives a live stream's status page values (from Radio93470$15). */
    static final class StreamTrackInfoCallback implements StreamMetadataTask.Listener
    {
        private final Radio93470 radio;
        private final AudioItem item;

        StreamTrackInfoCallback(Radio93470 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(ShoutcastInfo info, String badHtml)
        {
            // A server without a status page is remembered so it is not asked again.
            if ( badHtml != null )
                radio.lastBadHtml = badHtml;
            radio.showTrackInfo( item, info );
        }
    }

    /** Shows the tags read from an asset or a remote file (from Radio93470$16). */
    static final class AssetTrackInfoCallback implements TrackInfoTask.Listener
    {
        private final Radio93470 radio;
        private final AudioItem item;

        AssetTrackInfoCallback(Radio93470 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded(AudioItem trackInfo)
        {
            radio.trackInfoTask = null;
            radio.pendingTrack = null;
            radio.removeDialog(3);
            radio.trackInfoTitle = item.title;
            if ( trackInfo != null )
            {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            }
            else
            {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /** Shows the item's own title and description when its asset cannot be opened (from Radio93470$17). */
    static final class AssetFailureRunnable implements Runnable
    {
        private final Radio93470 radio;
        private final AudioItem item;

        AssetFailureRunnable(Radio93470 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void run()
        {
            radio.showTrackInfo( item, ShoutcastInfo.empty() );
        }
    }

    /** Closes dialog 3 and says that no track info could be had (from Radio93470$18). */
    static final class NoTrackRunnable implements Runnable
    {
        private final Radio93470 radio;

        NoTrackRunnable(Radio93470 radio)
        {
            this.radio = radio;
        }

        @Override
        public void run()
        {
            radio.removeDialog(3);
            Toast.makeText(radio, radio.getString(R.string.unable_to_get_track_info, ""), Toast.LENGTH_LONG).show();
        }
    }
}
