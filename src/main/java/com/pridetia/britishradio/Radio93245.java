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

/**
 * Besides being the activity, it is the click listener set on the play, pause and stop buttons in
 * onCreate, and the item-click and context-menu listener passed to AudioListAdapter in setupList,
 * so list taps and long presses come back into onItemClick, onCreateContextMenu and
 * onContextItemSelected here.
 */
public class Radio93245 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean firstCreate = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last swatch color from onToolbarSwatchReady, used as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Last text put in the title slot by setTrackTitle, whether a track name, an error or empty;
     * it survives recreation under the "StatusText" key and is compared with the no_track string
     * to tell the normal status from other messages.
     */
    private String statusText;

    /**
     * Inner class, so it reads and replaces the activity's playlist and service fields directly;
     * it is registered in onStart and unregistered in onStop, and it handles the playlist
     * manager's results for this activity's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.pridetia.britishradio.Radio93245.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Computed before the playlist field is replaced below, because isSameAs must
                // compare the service's playlist with the old one: true when the service exists
                // and either holds no playlist or holds this same playlist, false when it is on
                // another playlist.
                boolean autoPlay = audioService != null &&
                    ( audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs( playlist ) );
                // The loaded playlist's own modes are overridden: repeat always becomes OFF, and
                // shuffle comes from getShuffleMode, which prefers the saved preference.
                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static holder rather than the
                // intent; a null holder leaves the screen as it was.
                Playlist loadedPlaylist = Radio93245_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before setupList so the list is bound to a playlist
                    // that already carries the service's current index and playback state;
                    // savePlaylistToFile then hands the same object to the manager for writing.
                    syncServicePlaylist( playlist );
                    setupList();
                    savePlaylistToFile();

                    if ( autoPlay )
                    {
                        // Only a service that was free or already on this playlist is switched to
                        // the new object, so a different playlist that is playing is not taken
                        // over.
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }

                    // Redraws position and buttons from the service; if the service is paused on
                    // this playlist, the elapsed time starts blinking just as a Paused state
                    // broadcast would make it.
                    refreshPlaybackUi();
                    if ( audioService != null && isCurrentPlaylistPlaying() )
                    {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if ( playbackState == AudioService.PlaybackState.Paused )
                        {
                            if ( blinkTimer != null )
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ( "com.pridetia.britishradio.Radio93245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
                expandPlaylist();
            else if ( "com.pridetia.britishradio.Radio93245.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Reached after a PLAYLIST_NOT_LOADED result has fallen back to expandPlaylist, or
                // after any other expand; the install steps match the LOADED case but skip the
                // save, since expandPlaylist asks the manager to save after expanding, and skip
                // the blink restart.
                boolean autoPlay = audioService != null &&
                    ( audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs( playlist ) );

                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio93245_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );
                    setupList();

                    if ( autoPlay )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }

                // The spinner started by expandPlaylist is stopped even when no playlist came
                // back.
                stopRefreshSpinner();
            }
            else if ( "com.pridetia.britishradio.Radio93245.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "com.pridetia.britishradio.Radio93245.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // The status extra must be a PlaylistStatus name, since valueOf throws on any
                // other text; only an expand error changes the screen, by stopping the refresh
                // spinner, while load and save errors are dropped.
                String statusString = intent.getStringExtra( "com.pridetia.britishradio.PlaylistManager.extra.STATUS" );
                if ( statusString != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusString );
                    switch ( status )
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; neither
     * action changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.pridetia.britishradio.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the controls; like the other receivers it lives
     * only between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service holds this activity's playlist, so
            // another playlist's playback cannot move this seek bar or title.
            if ( !isCurrentPlaylistPlaying() )
                return;

            if ( "com.pridetia.britishradio.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateNameString = intent.getStringExtra( "com.pridetia.britishradio.extra.STATE" );
                intent.getIntExtra( "com.pridetia.britishradio.extra.PLAYER_TYPE", 0 );
                // valueOf throws on a null or unknown name, so the service must send a
                // PlaybackState name in the STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateNameString );
                switch ( state )
                {
                    // Preparing shows the pause button and the service's now-playing text, stops
                    // any pause blink and resets the position to zero before the new track starts.
                    case Preparing:
                        if ( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );

                        updatePlayControls( true );

                        // Stopping the blink alone could leave the elapsed time on its hidden
                        // phase, so it is made visible again; the same pair of steps recurs in
                        // each non-paused state.
                        if ( blinkTimer != null && elapsedText != null )
                        {
                            blinkTimer.stop();
                            elapsedText.setVisibility( View.VISIBLE );
                        }

                        if ( seekBar != null )
                            seekBar.setProgress( 0 );

                        setElapsedText( "0:00" );
                        break;
                    case Stopped:
                    {
                        // The seek bar field is nulled in onStop, so it is looked up again here;
                        // it stays null if the layout has none.
                        if ( seekBar == null )
                            seekBar = ( SeekBar ) findViewById( R.id.seekbar );

                        if ( seekBar != null )
                            seekBar.setProgress( 0 );

                        setElapsedText( "0:00" );

                        updatePlayControls( false );

                        if ( blinkTimer != null && elapsedText != null )
                        {
                            blinkTimer.stop();
                            elapsedText.setVisibility( View.VISIBLE );
                        }

                        // Keep error messages; only clear the normal status text.
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }

                        break;
                    }
                    case Playing:
                    {
                        // refreshPlaybackUi restarts the one-second progress loop, which ends by
                        // itself once the service stops playing.
                        refreshPlaybackUi();

                        updatePlayControls( true );

                        if ( blinkTimer != null && elapsedText != null )
                        {
                            blinkTimer.stop();
                            elapsedText.setVisibility( View.VISIBLE );
                        }

                        break;
                    }
                    case Paused:
                        // Paused shows the play button and starts the blink; the progress loop
                        // stops reposting on its next run because isPlaying is then false.
                        updatePlayControls( false );

                        if ( blinkTimer != null )
                            blinkTimer.start();

                        break;
                    default:
                        break;
                }  // ... switch ( state )

                // Rows are redrawn after every state broadcast so each row's state follows the
                // service; recyclerView is set in onCreate and used here without a check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if ( "com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if ( seekBar != null )
                {
                    // The elapsed time follows the position even when there is no seek bar; the
                    // value goes through TimeFormatter.format, the same formatter the progress
                    // loop uses.
                    int position = intent.getIntExtra( "com.pridetia.britishradio.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setElapsedText( TimeFormatter.format( position ) );
                }
                else
                {
                    int position = intent.getIntExtra( "com.pridetia.britishradio.extra.SEEK_POSITION", 0 );
                    setElapsedText( TimeFormatter.format( position ) );
                }
            }
            else if ( "com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                // A missing or empty text becomes the no_track string; otherwise, while the
                // service is stopped and the title shows something other than no_track, the title
                // is blanked instead of taking the new text.
                String nowPlayingText = intent.getStringExtra( "com.pridetia.britishradio.extra.NOW_PLAYING_TEXT" );
                if ( nowPlayingText == null || nowPlayingText.length() == 0 )
                    nowPlayingText = getString( R.string.no_track );
                else if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                {
                    // Don't overwrite a message shown after playback stopped.
                    nowPlayingText = "";
                }
                setTrackTitle( nowPlayingText );
            }
            else if ( "com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if ( "com.pridetia.britishradio.broadcast.ERROR".equals( action ) )
            {
                // The error text goes into the title slot and so into statusText, which keeps it
                // across recreation; a missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra( "com.pridetia.britishradio.extra.ERROR_MESSAGE" );
                if ( errorMessage != null )
                    setTrackTitle( errorMessage );
            }
        }
    }

    private boolean serviceBound;
    private AudioService audioService;
    /**
     * Connection for the audio service, bound in onStart and in playTrack; on connect it redraws
     * the controls, reconciles this playlist with the service's and makes the pending auto-play
     * decision.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected( ComponentName name, IBinder binder )
        {
            // The binder wraps a reference to the service; the bound flag is set even when that
            // reference yields null, and the code below checks audioService before each use.
            audioService = ( AudioService ) ( ( ServiceBinder ) binder ).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if ( audioService != null && isCurrentPlaylistPlaying() )
            {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if ( playbackState == AudioService.PlaybackState.Paused )
                {
                    if ( blinkTimer != null )
                        blinkTimer.start();
                }
            }

            // Try to load the playlist in the service
            if ( playlist != null && audioService != null )
            {
                // A service with no playlist or an empty one is given this playlist with auto-play
                // off; one already holding the same playlist is adopted instead; a service on
                // another playlist is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist == null || servicePlaylist.size() == 0 )
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                }
                else
                {
                    if ( playlist.isSameAs( servicePlaylist ) )
                    {
                        // Taking the service's object means list and service share one playlist,
                        // so index changes made by the service show in the list without copying;
                        // the adapter is repointed to that object.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );

                        AudioListAdapter adapter = ( AudioListAdapter ) recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.setPlaylist( servicePlaylist );
                    }
                }

                // An explicit track from the launch intent wins over the generic auto-play of
                // track 0. Both flags are cleared, so auto-play runs once per launch. Auto-play
                // starts only if the service is stopped, or paused on some other playlist.
                boolean isCurrentPlaylist = playlist.isSameAs( audioService.getPlaylist() );
                // Example: a stopped service gives true; paused on this playlist gives false,
                // keeping the user's pause; paused on another playlist gives true; playing
                // anything gives false.
                boolean canAutoPlay = audioService.isStopped() ||
                    ( audioService.isPaused() && !isCurrentPlaylist );
                if ( autoPlayTrack >= 0 )
                {
                    if ( canAutoPlay )
                        playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending )
                {
                    if ( canAutoPlay )
                        playTrack( 0 );
                    autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected( ComponentName name )
        {
            // Only the flag is cleared; the service reference stays until onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * Content of the track details dialog (id 2), kept in fields and saved under matching keys in
     * onSaveInstanceState so the dialog can be refilled after recreation; trackInfoScrollY is the
     * description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set from the context menu choice until showTrackInfo,
     * a failed asset open or a cancel clears it, and saved so a recreated activity knows a fetch
     * was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream's metadata is fetched only when the item's URI differs from this value; the
     * metadata callback stores its second argument here, and volatile makes a write from any
     * thread visible to the UI thread.
     */
    volatile String lastFetchedHtml;

    /**
     * cacheBound is kept by the cache connection; cacheSyncTask is the background reconcile,
     * cancelled in onStop.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected( ComponentName name, IBinder service )
        {
            // On every bind, which happens on every onStart, the cache service is given the shared
            // cache file name through selectFile and then this activity's own cache file name
            // through mergeAndDelete, in that order.
            audioCacheService = ( AudioCacheService ) ( ( ServiceBinder ) service ).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile( "audio_cache.dat" );
            audioCacheService.mergeAndDelete( "Radio93245_cache.dat" );
        }

        public void onServiceDisconnected( ComponentName name )
        {
            cacheBound = false;
            // The cache session is dropped together with the bound flag.
            cacheSession = null;
        }
    };

    /**
     * Toggles the elapsed time on each tick so a paused track blinks; blinkVisible is the
     * visibility for the next tick, and each caller that stops the timer sets the view back to
     * VISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
    {
        public void run()
        {
            if ( elapsedText != null )
            {
                elapsedText.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    } );

    // Updates the seek bar and elapsed time once per second while playing.
    private Runnable progressUpdater = new Runnable()
    {
        // Reposts itself 1000 ms later only while the service reports playing, so the loop ends on
        // its own after pause or stop; a position of -1 shows "0:00". With a seek bar, the seek
        // bar hosts the next post, otherwise the elapsed text view does.
        public void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setElapsedText( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setElapsedText( "0:00" );
                    }
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000 );
                    return;
                }

                int position = audioService.getPosition();
                if ( position != -1 )
                    setElapsedText( TimeFormatter.format( position ) );
                else
                    setElapsedText( "0:00" );
                if ( audioService.isPlaying() )
                    elapsedText.postDelayed( progressUpdater, 1000 );
            }
        }
    };

    /**
     * A non-null receiver field means it is registered: onStart registers only null fields and
     * onStop unregisters and nulls them, so no receiver is registered twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Starts at -1 so onCreate fills it from ThemeColors.getAccentColor; the fallback share text
     * passes it to ThemeColors.getColorName.
     */
    int defaultStationId = -1;

    /**
     * The playlist the list shows; replaced when the manager delivers a loaded or expanded
     * playlist, and by the service's own object when the two are the same playlist.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView elapsedText;
    private TextView titleText;

    // Main UI
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when a spin was asked for before the refresh menu item existed; onCreateOptionsMenu
     * then starts it. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh entry; set for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist goes through the manager's load, expand and save cycle rather than
     * being built directly; it gates the extra work in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * One-shot flag: set on a fresh launch not opened from a notification, and cleared after the
     * first auto-play decision whether or not a track started.
     */
    private boolean autoPlayPending;

    /**
     * Sound types sent to SetRingtoneService and named by getSoundTypeLabel; context menu groups
     * 1, 2 and 3 map to 1, 2 and 4.
     */
    private final static int RINGTONE_TYPE = 1;
    private final static int NOTIFICATION_SOUND_TYPE = 2;
    private final static int ALARM_SOUND_TYPE = 4;

    /**
     * pendingPermissionCode holds the chosen context menu group, which also serves as the
     * permission request code, and pendingRingtoneType holds the chosen track's list index; -1 in
     * both means no choice is waiting for permission.
     */
    private int pendingPermissionCode = -1;  // No pending permission requests
    private int pendingRingtoneType = -1;

    /**
     * True while the details dialog is meant to be on screen; saved across recreation, and when
     * set, onCreate loads the playlist with an age limit of 0.
     */
    boolean showingTrackInfo;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the current one instead
     * of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Initial colors; applyThemeColor replaces them when the toolbar theme attribute resolves or a
     * title color is passed.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind again while a
     * bind is still pending.
     */
    private boolean serviceBinding = false;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared in onPause.
     */
    private boolean configurationChanging;
    /**
     * None of the three sound flags is set true in this class, so the context menu offers only
     * track info and share, and the sound groups are skipped in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * The elapsed time's visibility for the next blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posts to it run on the UI
     * thread; showTrackInfo and the fetch error paths use it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate when a display is available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 when none; used up once by
     * onServiceConnected or setupList.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed();
    }

    /**
     * Routes clicks by view id; the player buttons send intents to the service, while prev and
     * next only move the local selection when the service is not on this playlist.
     */
    @Override
    public void onClick( View view )
    {
        if ( view == null )
            return;

        int id = view.getId();
        if ( id == R.id.play )
        {
            if ( audioService != null )
            {
                // The service is switched to this playlist before the play intent, so play starts
                // this list at its current index, or at 0 when there is no playlist.
                audioService.setPlaylist( playlist );
                audioService.playerType = 3;
                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                int index;
                if ( playlist != null )
                    index = playlist.getCurrentIndex();
                else
                    index = 0;
                intent.putExtra( "com.pridetia.britishradio.extra.TRACK_INDEX", index );
                intent.putExtra( "com.pridetia.britishradio.extra.PLAYER_TYPE", 3 );
                startService( intent );

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if ( id == R.id.pause )
        {
            if ( audioService != null )
            {
                Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                startService( intent );
            }
        }
        else if ( id == R.id.stop )
        {
            if ( audioService != null )
            {
                Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService( intent );
            }
        }
        else if ( id == R.id.prev )
        {
            // isCurrentPlaylistPlaying also guarantees audioService is not null; otherwise
            // previous only moves the list's selection without starting playback, and with no
            // playlist a toast explains.
            if ( isCurrentPlaylistPlaying() )
            {
                Intent intent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
                startService( intent );
            }
            else if ( playlist != null )
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
        else if ( id == R.id.next )
        {
            if ( isCurrentPlaylistPlaying() )
            {
                Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                startService( intent );
            }
            else if ( playlist != null )
            {
                playlist.advance( Playlist.AdvanceReason.MANUAL );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
        else if ( id == R.id.indicator_shuffle )
        {
            // Toggles from the mode getShuffleMode reports, which prefers the saved preference; a
            // saved SHUFFLE, for example, turns into SEQUENTIAL with the shuffle-off toast.
            if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            else
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
        }
        else if ( id == R.id.indicator_repeat )
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the current
            // mode counts as OFF, so the tap still sets ONE_TRACK on the service and in the
            // preferences.
            Playlist.RepeatMode repeatMode = ( playlist != null ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch ( repeatMode )
            {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id chooses the action and the item id carries the track's list index, as
     * onCreateContextMenu builds them; every group handled here returns true even when nothing
     * could be done.
     */
    @Override
    public boolean onContextItemSelected( MenuItem menuItem ) 
    {
        boolean rtn = true;

        int id = menuItem.getItemId();
        // An item without an id carries no track index, so the base class handles it.
        if ( id == -1 )
            return super.onContextItemSelected( menuItem );

        int groupId = menuItem.getGroupId();
        switch ( groupId )
        {
            // Setting a sound first needs write-settings access; without it requestWriteSettings
            // asks, and onActivityResult resumes the chain with the stored group and index.
            case 1:  // Ringtone
            {
                if ( canSetRingtone )
                {
                    if ( canWriteSystemSettings() )
                        handleStoragePermission( 1, id );
                    else
                        requestWriteSettings( 1, id );
                }

                break;
            }
            case 2:  // Notification Sound
            {
                if ( canSetNotificationSound )
                {
                    if ( canWriteSystemSettings() )
                        handleStoragePermission( 2, id );
                    else
                        requestWriteSettings( 2, id );
                }

                break;
            }
            case 3:  // Alarm Sound
            {
                if ( canSetAlarmSound )
                {
                    if ( canWriteSystemSettings() )
                        handleStoragePermission( 3, id );
                    else
                        requestWriteSettings( 3, id );
                }

                break;
            }
            case 4:  // Share
            {
                if ( canShare )
                {
                    Intent intent = null;
                    // The share text comes from buildTrackLabel, falling back to a listening_to
                    // line with the name ThemeColors.getColorName gives for defaultStationId; a
                    // missing playlist or item shows a toast and nothing is sent.
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( id );
                        if ( audioItem != null )
                        {
                            String shareText = buildTrackLabel( audioItem );
                            if ( shareText.length() == 0 )
                            {
                                shareText = getString( R.string.listening_to,
                                    ThemeColors.getColorName( this, defaultStationId ) );
                            }
                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, shareText );
                        }
                        else
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    }
                    else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

                    if ( intent != null )
                        startActivity( intent );
                }

                break;
            }
            case 6:  // Track Info
            {
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( id );
                    if ( audioItem != null )
                    {
                        audioItem.type.isLiveStream();
                        // The item is remembered and dialog 3 shown; onPrepareDialog then starts
                        // the fetch for it.
                        pendingTrackInfoItem = audioItem;
                        showDialog( 3 );
                    }
                }

                break;
            }
            case 11:  // Cache and Play
            {
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( id );
                    // Live streams and items that are not downloadable are ignored without a
                    // message.
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                    {
                        // The play intent is wrapped in a PendingIntent handed to the cache
                        // service with the download request; it carries the playlist id, the
                        // manager's action prefix and a second PendingIntent that runs the
                        // manager's load of the saved playlist file. Each PendingIntent gets its
                        // own request code from RequestCodes.next(), keeping them apart.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent serviceIntent = new Intent( "com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class );
                        serviceIntent.putExtra( "com.pridetia.britishradio.extra.TRACK_INDEX", id );
                        serviceIntent.putExtra( "com.pridetia.britishradio.extra.PLAYER_TYPE", 3 );
                        if ( currentPlaylist != null )
                            serviceIntent.putExtra( "com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id );
                        serviceIntent.putExtra( "com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93245_PlaylistManager.getActionPrefix() );
                        if ( trackTitle != null && !trackTitle.isEmpty() )
                            serviceIntent.putExtra( "com.pridetia.britishradio.extra.TITLE", trackTitle );
                        Intent loadIntent = Radio93245_PlaylistManager.createLoadIntent( this, "Radio93245_playlist.json" );
                        serviceIntent.putExtra( "com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
                        PendingIntent autoplayIntent = PendingIntent.getService( this, requestCode, serviceIntent, 0 );
                        if ( autoplayIntent != null )
                        {
                            // When the cache service is not bound yet, the same download request
                            // goes out as an intent with the URI, the auto-play flag and the
                            // PendingIntent as extras.
                            if ( audioCacheService != null )
                                audioCacheService.startDownload( audioItem.uri, false, true, autoplayIntent );
                            else
                            {
                                serviceIntent = new Intent( "com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                serviceIntent.putExtra( "com.pridetia.britishradio.extra.FROM_URI", audioItem.uri );
                                serviceIntent.putExtra( "com.pridetia.britishradio.extra.AUTOPLAY", true );
                                serviceIntent.putExtra( "com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoplayIntent );
                                startService( serviceIntent );
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                    }
                }

                break;
            }
            case 12:  // Cache Only
            {
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( id );
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                    {
                        // Download only; the intent fallback sets AUTOPLAY to false and carries no
                        // PendingIntent.
                        if ( audioCacheService != null )
                            audioCacheService.downloadFile( audioItem.uri );
                        else
                        {
                            Intent downloadIntent = new Intent( "com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra( "com.pridetia.britishradio.extra.FROM_URI", audioItem.uri );
                            downloadIntent.putExtra( "com.pridetia.britishradio.extra.AUTOPLAY", false );
                            startService( downloadIntent );
                        }
                    }
                }

                break;
            }
            case 13:  // Cancel Download
            {
                // Cancelling needs the bound cache service; there is no intent fallback, so before
                // binding this choice does nothing.
                if ( playlist != null && audioCacheService != null )
                {
                    AudioItem audioItem = playlist.getItem( id );
                    if ( audioItem != null )
                    {
                        audioCacheService.cancelDownload( audioItem.uri );
                    }
                }

                break;
            }
            case 14:  // Play
            case 15:
            {
                // Both groups start the chosen track through playTrack.
                playTrack( id );
                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case 16:  // Pause
            {
                // Acts only when the chosen row is the current track of the playlist the service
                // holds; on any other row the choice does nothing.
                if ( audioService != null && playlist != null && ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) ) )
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                    Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }

                break;
            }
            case 17:  // Stop
            {
                if ( audioService != null && playlist != null && ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) ) )
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }

                break;
            }
            case 18:  // Restart
            {
                if ( audioService != null && playlist != null )
                {
                    // Example: on the service's current track, playback stops and its saved
                    // progress goes to 0; on any other row only the progress is reset, which needs
                    // the bound cache service. The list is redrawn only when something was reset.
                    boolean resetListItem = false;
                    if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        audioService.stopPlayback();
                        resetListItem = true;
                        if ( audioCacheService != null )
                            audioCacheService.setItemProgress( playlist.getUrl( id ), 0 );
                    }
                    else if ( audioCacheService != null )
                    {
                        audioCacheService.setItemProgress( playlist.getUrl( id ), 0 );
                        resetListItem = true;
                    }

                    if ( resetListItem )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }

                break;
            }
            case 19:  // Delete
            {
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( id );
                    if ( audioItem != null )
                    {
                        // Deletion goes through the bound cache service, or as a DELETE intent
                        // carrying the URI when it is not bound.
                        if ( audioCacheService != null )
                            audioCacheService.deleteCachedFile( audioItem.uri );
                        else
                        {
                            Intent deleteIntent = new Intent( "com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            deleteIntent.putExtra( "com.pridetia.britishradio.extra.FROM_URI", audioItem.uri );
                            startService( deleteIntent );
                        }
                    }
                }

                break;
            }
            default:
                return super.onContextItemSelected( menuItem );
        }

        // rtn never changes, so every group handled above reports the item as consumed.
        return rtn; 
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Local broadcasts stay inside the app process; this one manager registers and unregisters
        // all three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Radio93245_activity_title );

        // Configure the player views we'll use for this activity.
        ViewStub stub = ( ViewStub ) findViewById( R.id.music_controls );
        // The stub is swapped for the radio controls layout; NO_ID as inflated id lets the
        // inflated view keep the id from its own layout, and if nothing inflates the stub is
        // hidden.
        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.radio_controls );
            stub.setInflatedId( View.NO_ID );
            View inflated = stub.inflate();
            if ( inflated == null )
                stub.setVisibility( View.GONE );
        }

        // Buttons are null when the inflated layout has none; updatePlayControls looks them up
        // again later.
        if ( playButton == null )
            playButton = ( ImageButton ) findViewById( R.id.play );
        if ( playButton != null )
            playButton.setOnClickListener( this );
        if ( pauseButton == null )
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        if ( pauseButton != null )
            pauseButton.setOnClickListener( this );
        if ( stopButton == null )
            stopButton = ( ImageButton ) findViewById( R.id.stop );
        if ( stopButton != null )
            stopButton.setOnClickListener( this );

        // No null check: the layout must contain the recycler, since many methods call its
        // getAdapter directly.
        recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( defaultStationId == -1 )
            defaultStationId = ThemeColors.getAccentColor( this );

        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState wrote under the same keys; a restored pending item
        // counts as a fetch in progress even when the details dialog was not showing.
        if ( savedInstanceState != null )
        {
            trackInfoPending = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = trackInfoPending;
            lastFetchedHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackInfoItem = ( AudioItem ) savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingTrackInfoItem != null )
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            // The saved title text is shown again at once, before the service connects.
            if ( statusText != null )
                setTrackTitle( statusText );
            refreshSpinning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        boolean startedFromNotification = false;

        Intent intent = getIntent();
        if ( intent != null )
        {
            // Read only on a fresh create, so a rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
            startedFromNotification = intent.getBooleanExtra( "fromNotification", false );
        }

        // Example: opened from the launcher gives true; opened from a notification gives false; a
        // recreation gives false.
        autoPlayPending = savedInstanceState == null && !startedFromNotification;

        // Starts the playlist only when the manager is not already loading or expanding it;
        // otherwise the running job's broadcast delivers the result to the receiver registered in
        // onStart.
        if ( !Radio93245_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Radio93245_track_types, R.array.Radio93245_track_files );
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; while the details dialog is
                // showing or its fetch is pending, 0 is passed instead.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0;
                startPlaylistLoad( maxAge );
            }
            else
            {
                // A playlist that cannot be expanded is built here synchronously from the resource
                // arrays, with repeat OFF and the current shuffle mode, and bound to the list at
                // once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
                playlistExpander.path = "Radio93245/radio_playlist_461289_504518_93245";
                playlistExpander = playlistExpander.withResources( this, R.array.Radio93245_track_files, R.array.Radio93245_track_titles, R.array.Radio93245_track_descriptions, R.array.Radio93245_track_types );
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();

                setupList();
            }
        }
        else
        {
            if ( savedInstanceState == null )
            {
                // Only a fresh create recomputes the flags; a recreated activity keeps the
                // restored values.
                playlistExpandable = Playlist.isExpandable( this, R.array.Radio93245_track_types, R.array.Radio93245_track_files );
                needRefreshAction = playlistExpandable;
            }

            // A recreated activity that finds an expand still running shows the spinner again, or
            // records the request until the menu exists.
            if ( Radio93245_PlaylistManager.isExpanding( this ) )
                startRefreshSpinner();
        }

        // Volume keys control the music stream.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Loads the content ad into its layout; onDelayedAdLoad does the same again.
        AdManager.loadContentAd( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );

        WindowManager windowManager = ( WindowManager ) getSystemService( Context.WINDOW_SERVICE );
        Display display = windowManager.getDefaultDisplay();
        if ( display != null )
            displayRotation = display.getRotation();

        // -1 asks applyThemeColor to take the icon color from the toolbar theme.
        applyThemeColor( -1 );
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        // Managed dialogs: the platform creates each id once and keeps it until removeDialog,
        // calling onPrepareDialog before every show, which is where both dialogs get their
        // content.
        switch ( id )
        {
            case 3:
            {
                // Id 3 is the indeterminate progress dialog shown while track details are fetched.
                ProgressDialog dialog = new ProgressDialog( this );
                dialog.setMessage( getString( R.string.getting_track_info ) );
                dialog.setIndeterminate( true );
                dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        // Cancel a running task and forget the item it was fetching.
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );

                return dialog;
            }
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from( this );
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );

                return builder.setIcon(R.drawable.ic_note_dark).setView( trackInfoView )
                    .setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener()
                    {
                        // Closing by OK or by cancel clears the flag, so the dialog is not treated
                        // as open after a recreation.
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                        public void onCancel( DialogInterface dialog )
                        {
                            showingTrackInfo = false;
                        }

                    } )
                    .create();
            }
            default:
                return super.onCreateDialog( id );
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.radio_list_options_menu, menu );

        // The share entry is shown as an always-visible action with its icon, or removed when the
        // share action is off.
        if ( showShareAction )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem( R.id.share );

        // The refresh entry exists only when needRefreshAction is set; a spin requested before the
        // menu existed starts now.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( refreshSpinning )
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );
    }

    @Override
    protected void onDestroy()
    {
        // Cancelled here as well as from the progress dialog, since the task holds a callback into
        // this activity.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;

        // Items that act but leave handled false still reach the base class, as the two shuffle
        // entries do.
        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
            {
                // The current-track entry only shows a toast.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // List position and playback state are saved before the expand replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );

                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );

                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                else
                    handled = false;
                break;
            }
            case R.id.share:
            {
                String shareText = "";
                // Share text priority: the service's now-playing title plus the URI for a remote
                // item; else this playlist's current item through buildTrackLabel; else the
                // station line. Example: title "Song" on a remote item gives the listening_to text
                // for "Song", a space, then the item's URI.
                if ( audioService != null && audioService.hasCurrentTrack() )
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals( getString( R.string.no_track ) ) )
                        shareText = getString( R.string.listening_to, trackTitle );

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.isRemote() )
                    {
                        if ( shareText.length() > 0 )
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else if ( playlist != null )
                {
                    int index = playlist.getCurrentIndex();
                    if ( index != -1 )
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildTrackLabel( audioItem );
                    }
                }

                if ( shareText.length() == 0 )
                    shareText = getString( R.string.listening_to, ThemeColors.getColorName( this, defaultStationId ) );

                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, shareText );
                startActivity( intent );
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if ( audioService != null )
                {
                    // Stop reaches the service whatever playlist it is on.
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }

                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }

        if ( handled )
            return true;

        return super.onOptionsItemSelected( item );
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves list position and playback state on every pause.
        savePlaybackState();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        switch ( id )
        {
            case 2:
            {
                // Each section hides its heading, divider line and text when its value is empty; a
                // missing title shows track_has_no_title instead.
                if ( showingTrackInfo && trackInfoView != null )
                {
                    TextView textView = ( TextView ) trackInfoView.findViewById( R.id.title_text );
                    if ( textView != null )
                        textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );

                    View heading;
                    View line;
                    heading = trackInfoView.findViewById( R.id.artist_heading );
                    line = trackInfoView.findViewById( R.id.artist_line );
                    textView = ( TextView ) trackInfoView.findViewById( R.id.artist_text );
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( textView != null )
                        {
                            textView.setText( trackInfoArtist );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( textView != null )
                            textView.setVisibility( View.GONE );
                    }

                    heading = trackInfoView.findViewById( R.id.album_heading );
                    line = trackInfoView.findViewById( R.id.album_line );
                    textView = ( TextView ) trackInfoView.findViewById( R.id.album_text );
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( textView != null )
                        {
                            textView.setText( trackInfoAlbum );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( textView != null )
                            textView.setVisibility( View.GONE );
                    }

                    heading = trackInfoView.findViewById( R.id.year_heading );
                    line = trackInfoView.findViewById( R.id.year_line );
                    textView = ( TextView ) trackInfoView.findViewById( R.id.year_text );
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( textView != null )
                        {
                            textView.setText( trackInfoYear );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( textView != null )
                            textView.setVisibility( View.GONE );
                    }

                    heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    line = trackInfoView.findViewById( R.id.shoutcast_line );
                    textView = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( textView != null )
                        {
                            textView.setText( trackInfoShoutcast );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( textView != null )
                            textView.setVisibility( View.GONE );
                    }

                    heading = trackInfoView.findViewById( R.id.description_heading );
                    line = trackInfoView.findViewById( R.id.description_line );
                    textView = ( TextView ) trackInfoView.findViewById( R.id.description_text );
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if ( heading != null )
                            heading.setVisibility( View.VISIBLE );
                        if ( line != null )
                            line.setVisibility( View.VISIBLE );
                        if ( textView != null )
                        {
                            textView.setText( trackInfoDescription );
                            textView.setVisibility( View.VISIBLE );

                            // The scroll is posted so it runs after the description has been laid
                            // out, restoring the offset saved across recreation.
                            final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
                            if ( scrollView != null )
                            {
                                scrollView.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        if ( heading != null )
                            heading.setVisibility( View.GONE );
                        if ( line != null )
                            line.setVisibility( View.GONE );
                        if ( textView != null )
                            textView.setVisibility( View.GONE );
                    }
                }

                break;
            }
            case 3:
            {
                if ( pendingTrackInfoItem != null )
                {
                    final AudioItem audioItem = pendingTrackInfoItem;
                    // Live streams use the metadata task, but only when their URI differs from
                    // lastFetchedHtml; otherwise details show at once with empty metadata.
                    if ( audioItem.type.isLiveStream() )
                    {
                        if ( isNewHtml( audioItem.uri ) )
                        {
                            pendingTrackInfoItem = audioItem;
                            StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener()
                            {
                                @Override
                                public void onMetadataLoaded( ShoutcastInfo shoutcastInfo, String badHtml )
                                {
                                    if ( badHtml != null )
                                        lastFetchedHtml = badHtml;
                                    showTrackInfo( audioItem, null, shoutcastInfo );
                                }
                            };

                            StreamMetadataTask metadataTask = new StreamMetadataTask( callback );
                            trackInfoTask = metadataTask;
                            metadataTask.execute( audioItem.uri );
                        }
                        else
                            showTrackInfo( audioItem, null, ShoutcastInfo.empty() );
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfoLoaded( AudioItem details )
                            {
                                showTrackInfo( audioItem, details, ShoutcastInfo.empty() );
                            }
                        };

                        // Asset tracks are read through a file descriptor from the app's assets;
                        // other tracks go to StreamInfoTask with their URI.
                        if ( audioItem.isAsset() )
                        {
                            AssetInfoTask assetTask = new AssetInfoTask( callback );
                            trackInfoTask = assetTask;
                            try
                            {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String path = folder != null && !"".equals( folder ) ? folder + "/" + uri : uri;
                                AssetFileDescriptor descriptor = getAssets().openFd( path );
                                assetTask.execute( descriptor );
                            }
                            catch ( IOException e )
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if ( handler != null )
                                {
                                    handler.post( new Runnable()
                                    {
                                        public void run()
                                        {
                                            Toast.makeText( Radio93245.this, getString( R.string.unable_to_get_track_info, audioItem.title ), Toast.LENGTH_SHORT ).show();
                                        }
                                    } );
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask( callback );
                            trackInfoTask = streamTask;
                            streamTask.execute( audioItem.uri );
                        }
                    }
                }
                else
                {
                    // Without a pending item there is nothing to fetch, so only a toast with an
                    // empty track name appears.
                    if ( handler != null )
                    {
                        handler.post( new Runnable()
                        {
                            public void run()
                            {
                                Toast.makeText( Radio93245.this, getString( R.string.unable_to_get_track_info, "" ), Toast.LENGTH_SHORT ).show();
                            }
                        } );
                    }
                }

                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // The request code is the context menu group from handleStoragePermission, 1 ringtone, 2
        // notification, 3 alarm, and the stored list index says which track; the pending values
        // are cleared after every result, granted or not.
        switch ( requestCode )
        {
            case 1:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    setAsSound( pendingRingtoneType, RINGTONE_TYPE );  // TYPE_RINGTONE
                break;
            }
            case 2:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    setAsSound( pendingRingtoneType, NOTIFICATION_SOUND_TYPE );  // TYPE_NOTIFICATION
                break;
            }
            case 3:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    setAsSound( pendingRingtoneType, ALARM_SOUND_TYPE );  // TYPE_ALARM
                break;
            }
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }

        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed: a finished expansion is repeated, and a saved
        // playlist is reloaded with the one-day limit.
        if ( playlistExpandable )
        {
            AdManager.refresh();

            PlaylistStatus status = Radio93245_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
                expandPlaylist();
            else if ( status == PlaylistStatus.SAVED )
                startPlaylistLoad( 24 * 60 * 60 * 1000L );
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as torn down for a configuration change; onPause clears the mark.
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // The pending item is saved only while a fetch is under way; onCreate treats its presence
        // as a pending fetch.
        if ( pendingTrackInfoItem != null )
            outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );

        outState.putString( "LastBad7Html", lastFetchedHtml );

        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll offset is saved only while the details are showing.
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", refreshSpinning );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        // The audio service is bound once per start, with serviceBinding guarding a bind still in
        // flight; the cache service below is bound on every start and unbound on every stop.
        if ( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;

            // The START action and player type 3 ride on the bind intent; onServiceConnected does
            // the rest.
            Intent intent = new Intent( "com.pridetia.britishradio.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.pridetia.britishradio.extra.PLAYER_TYPE", 3 );
            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
        }

        bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );

        // Each receiver is created and registered only when its field is null, matching onStop's
        // unregister-and-null.
        if ( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.pridetia.britishradio.broadcast.STATE_CHANGED" );
            filter.addAction( "com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.pridetia.britishradio.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.pridetia.britishradio.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.pridetia.britishradio.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
        }

        if ( setRingtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.pridetia.britishradio.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
                localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
        }

        if ( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.pridetia.britishradio.Radio93245.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.pridetia.britishradio.Radio93245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.pridetia.britishradio.Radio93245.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.pridetia.britishradio.Radio93245.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.pridetia.britishradio.Radio93245.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
                localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
        }

        // On a first start audioService is still null, so this returns at once until the service
        // connects.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if ( playlistExpandable )
        {
            if ( !Radio93245_PlaylistManager.isSavingOrExpanding( this ) )
                savePlaylistToFile();
        }

        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // The player binding is released only if it completed; the cache binding is released
        // without a check, matching its unconditional bind in onStart.
        if ( serviceBound )
        {
            unbindService( playerConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        unbindService( cacheConnection );
        cacheBound = false;

        if ( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Stop the progress updates and the paused blink; onServiceConnected starts them again once
        // onStart binds.
        if ( elapsedText != null )
        {
            elapsedText.removeCallbacks( progressUpdater );
        }
        if ( blinkTimer != null && elapsedText != null )
        {
            blinkTimer.stop();
            elapsedText.setVisibility( View.VISIBLE );
        }
        // Nulling the cached title and seek bar makes them be looked up again; a null titleText
        // also makes refreshPlaybackUi rewrite the title from the service.
        titleText = null;
        seekBar = null;

        // Stop refresh spinner, if running
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady( int rgb, int actionBarTitleColor )
    {
        // An rgb of -1 means no swatch color, leaving the controls' background as it is.
        if ( rgb != -1 )
        {
            toolbarColor = rgb;

            LinearLayout layout = ( LinearLayout ) findViewById( R.id.music_controls );
            if ( layout != null )
                layout.setBackgroundColor( toolbarColor );
        }

        // The icon and text colors are reapplied with the toolbar's title color.
        applyThemeColor( actionBarTitleColor );
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Radio93245_activity_title );
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch ( requestCode )
        {
            case 50:
            {
                // Request 50 is the write-settings screen opened by requestWriteSettings; with
                // access now granted, the stored choice moves on to the storage permission step,
                // otherwise it is dropped.
                if ( canWriteSystemSettings() )
                {
                    if ( pendingPermissionCode != -1 && pendingRingtoneType != -1 )
                        handleStoragePermission( pendingPermissionCode, pendingRingtoneType );
                }
                else
                {
                    pendingPermissionCode = -1;
                    pendingRingtoneType = -1;
                }

                break;
            }
            default:
                break;
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onItemClick( int index )
    {
        // Negative indexes are ignored.
        if ( index < 0 )
            return;

        playTrack( index );

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, int contextId )
    {
        int id = contextId;
        // contextId is the row's list index; each entry uses it as item id and its group to name
        // the action, which onContextItemSelected decodes.
        if ( playlist != null && playlist.isValidIndex( id ) )
        {
            AudioItem audioItem = playlist.getItem( id );
            if ( audioItem != null )
            {
                menu.setHeaderTitle( audioItem.title );
                menu.add( 6, id, 0, R.string.audio_context_menu_track_info );
            }
            else
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            if ( canSetRingtone && hasTelephony() )
                menu.add( 1, id, 0, R.string.audio_context_menu_ringtone );
            if ( canSetNotificationSound )
                menu.add( 2, id, 0, R.string.audio_context_menu_notification_sound );
            if ( canSetAlarmSound )
                menu.add( 3, id, 0, R.string.audio_context_menu_alarm_sound );
            if ( canShare )
                menu.add( 4, id, 0, R.string.audio_context_menu_share );
        }
    }

    private void setAsSound( int index, int type )
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted external storage
        // the sound is not set and a toast names the sound type.
        if ( !"mounted".equals( Environment.getExternalStorageState() ) )
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeLabel( type ) ), Toast.LENGTH_LONG ).show();
            return;
        }

        if ( playlist != null )
        {
            AudioItem audioItem = playlist.isValidIndex( index ) ? playlist.getItem( index ) : null;
            if ( audioItem != null )
            {
                if ( audioItem.type.isLiveStream() )
                {
                    Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeLabel( type ) ), Toast.LENGTH_LONG ).show();
                    return;
                }
                // Ringtones need telephony; notification and alarm sounds do not.
                if ( !hasTelephony() && type == RINGTONE_TYPE )
                {
                    Toast.makeText( this, getString( R.string.unable_to_set_ringtone_on_wifi ), Toast.LENGTH_LONG ).show();
                    return;
                }

                // The item, the playlist folder and the sound type go to SetRingtoneService, whose
                // outcome broadcasts are the ones SetRingtoneReceiver listens for.
                Intent intent = new Intent( this, SetRingtoneService.class );
                intent.putExtra( "com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem );
                intent.putExtra( "com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                intent.putExtra( "com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type );
                startService( intent );
            }
            else
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
        }
        else
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
    }

    private void handleStoragePermission( int permissionCode, int ringtoneType )
    {
        pendingPermissionCode = permissionCode;
        pendingRingtoneType = ringtoneType;

        // Without storage permission, an explanation dialog comes first when the platform says a
        // rationale should be shown, otherwise the system prompt appears directly; the group is
        // the request code so onRequestPermissionsResult can map it back.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
                showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                        switch ( whichButton )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the stored group, set just before the dialog opened.
                                ActivityCompat.requestPermissions( Radio93245.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode );
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener()
                {
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                    }
                } );
            else
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode );
        }
        else
        {
            // With permission already held, the group maps to a sound type, 1 to 1, 2 to 2, 3 to
            // 4, and the sound is set at once; the pending values are then cleared.
            int type = RINGTONE_TYPE;
            switch ( permissionCode )
            {
                case 1:
                    type = RINGTONE_TYPE;
                    setAsSound( ringtoneType, type );
                    break;
                case 2:
                    type = NOTIFICATION_SOUND_TYPE;
                    setAsSound( ringtoneType, type );
                    break;
                case 3:
                    type = ALARM_SOUND_TYPE;
                    setAsSound( ringtoneType, type );
                    break;
                default:
                    break;
            }

            pendingPermissionCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private void requestWriteSettings( int permissionCode, int ringtoneType )
    {
        pendingPermissionCode = permissionCode;
        pendingRingtoneType = ringtoneType;

        // On OK the system's write-settings screen opens for this app with request code 50; any
        // other outcome drops the pending choice.
        showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int whichButton )
            {
                switch ( whichButton )
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                        intent.setData( Uri.parse( "package:com.pridetia.britishradio" ) );
                        startActivityForResult( intent, 50 );
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }
        , new DialogInterface.OnCancelListener()
        {
            public void onCancel( DialogInterface dialog )
            {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
        } );
    }

    private boolean canWriteSystemSettings()
    {
        // Before API 23 write-settings access comes with the install, so it counts as granted.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            return Settings.System.canWrite( this );
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
        // A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE gives
        // false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent( "com.pridetia.britishradio.Radio93245.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93245_PlaylistManager.class );

        // An expander without resource arrays becomes the manager's current playlist; the arrays,
        // the file name and the save-after flag travel in the intent, and the result comes back as
        // PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
        playlistExpander.path = "Radio93245/radio_playlist_461289_504518_93245";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio93245_PlaylistManager.setCurrentPlaylist( playlistExpander.build() );

        intent.putExtra( "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93245_track_files );
        intent.putExtra( "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93245_track_titles );
        intent.putExtra( "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93245_track_descriptions );
        intent.putExtra( "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93245_track_types );
        intent.putExtra( "com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93245_playlist.json" );
        intent.putExtra( "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        startRefreshSpinner();
    }

    private void syncServicePlaylist( Playlist newPlaylist )
    {
        // Hands a new playlist to the service without losing its place; with no service or no new
        // playlist nothing happens.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.prepare();
                // If the service's playlist neither matches the activity's old one nor is the same
                // as the new one, the service is on something else and is left alone.
                if ( !servicePlaylist.matches( ( Object ) playlist ) )
                {
                    if ( !servicePlaylist.isSameAs( newPlaylist ) )
                        return;

                    // Keep the service's current track selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // Index choice: the service's index when it points at the service's current
                    // item; otherwise the new playlist is searched for that item, then for its
                    // URI. Example: service index -1 with the current item at position 4 of the
                    // new list gives 4; a search that finds nothing leaves the new index
                    // untouched.
                    if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 )
                                index = newPlaylist.indexOfUri( currentItem.uri );
                        }
                        else
                            index = -1;
                    }

                    if ( newPlaylist.isValidIndex( index ) )
                        newPlaylist.setCurrentIndex( index );
                }

                // The new playlist takes the service's playback state, so rows show it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service has no playlist, so a free service simply gets the new
            // one.
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 3;
        }
    }

    private void showTrackInfo( final AudioItem audioItem, final AudioItem tags, final ShoutcastInfo shoutcastInfo )
    {
        // Cleared at once so a cancel or recreation after the result no longer refers to the
        // finished fetch.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if ( handler != null )
        {
            // Everything touching dialogs and display fields is posted through the main-thread
            // handler, whichever thread calls this.
            handler.post( new Runnable()
            {
                public void run()
                {
                    String shoutcast;

                    removeDialog( 3 );

                    // ShoutcastInfo.empty() is compared by identity, so only that instance or null
                    // means no metadata.
                    if ( shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty() )
                    {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    else
                    {
                        String newLine = System.getProperty( "line.separator" );

                        // Example: station title "Station A" with song "Song B" gives "Station A",
                        // a blank line, then "Song B"; an empty song title leaves the station
                        // title alone.
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + shoutcastInfo.getSongTitle() : audioItem.title;

                        StringBuilder builder = new StringBuilder();
                        // Five lines: online or offline by status, current and unique listeners,
                        // peak, max, and bitrate.
                        builder.append( getString( shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) ).append( newLine )
                            .append( getString( R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners ) ).append( newLine )
                            .append( getString( R.string.metadata_peak_listeners, shoutcastInfo.peakListeners ) ).append( newLine )
                            .append( getString( R.string.metadata_max_listeners, shoutcastInfo.maxListeners ) ).append( newLine )
                            .append( getString( R.string.metadata_bitrate, shoutcastInfo.bitrate ) );
                        shoutcast = builder.toString();
                    }

                    trackInfoShoutcast = shoutcast;
                    // Without tags, artist, album and year become empty, which hides their
                    // sections in onPrepareDialog.
                    trackInfoArtist = ( tags != null ) ? tags.artist : "";
                    trackInfoAlbum = ( tags != null ) ? tags.album : "";
                    trackInfoYear = ( tags != null ) ? tags.year : "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );

                    isNewHtml( audioItem.uri );
                }
            } );
        }
    }

    private void startRefreshSpinner()
    {
        // Without the menu item yet the request is only recorded; onCreateOptionsMenu reads it.
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    private void stopRefreshSpinner()
    {
        if ( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        refreshSpinning = false;
    }

    private void refreshPlaybackUi()
    {
        // Does nothing unless the service holds this playlist.
        if ( audioService == null || !isCurrentPlaylistPlaying() )
            return;

        if ( audioService.hasCurrentTrack() )
        {
            // A null titleText means the title has not been rewritten since playTrack or onStop
            // cleared it, so the service's text is written now.
            if ( titleText == null )
                setTrackTitle( audioService.getNowPlayingText() );

            int position = audioService.getPosition();
            setElapsedText( position != -1 ? TimeFormatter.format( position ) : "0:00" );
            if ( audioService.isPlaying() && elapsedText != null )
            {
                // Removed before reposting so two update loops never run at once.
                elapsedText.removeCallbacks( progressUpdater );
                elapsedText.postDelayed( progressUpdater, 1000 );
            }
        }
        else
            setElapsedText( "0:00" );

        updatePlayControls( audioService.isPlaying() );
    }

    private void savePlaylistToFile()
    {
        // The playlist goes to the manager through its static holder, set before the intent is
        // sent.
        Intent intent = new Intent( "com.pridetia.britishradio.Radio93245.PlaylistManager.action.SAVE", null, this, Radio93245_PlaylistManager.class );
        intent.putExtra( "com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93245_playlist.json" );
        Radio93245_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    private SharedPreferences getSettingsPrefs()
    {
        // One named preference file holds the shuffle and repeat modes, while the list position
        // uses getPreferences, which is private to this activity.
        return getSharedPreferences( "com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE );
    }

    private void savePlaybackState()
    {
        if ( layoutManager != null )
        {
            // Select list position
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which
            // is stored as 0; commit writes synchronously.
            if ( position == -1 )
                position = 0;
            SharedPreferences settings = getPreferences( Context.MODE_PRIVATE );
            if ( settings != null )
            {
                SharedPreferences.Editor preferencesEditor = settings.edit();
                if ( preferencesEditor != null )
                {
                    preferencesEditor.putInt( "listIndex", position );
                    if ( playlist != null )
                    {
                        preferencesEditor.putString( "playerState", playlist.playbackState.name() );
                        preferencesEditor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    private void setupList()
    {
        if ( recyclerView == null )
            return;

        // The adapter is created once with this activity as its listeners and afterwards only
        // repointed at a new playlist.
        if ( recyclerView.getAdapter() == null )
        {
            AudioListAdapter audioListAdapter = new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_radio93245 );
            recyclerView.setAdapter( audioListAdapter );
        }
        else
        {
            AudioListAdapter adapter = ( AudioListAdapter ) recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist( playlist );
        }

        SharedPreferences settings = getPreferences( Context.MODE_PRIVATE );
        if ( settings != null )
        {
            // Scrolls back to the row saved by savePlaybackState.
            int index = settings.getInt( "listIndex", 0 );
            if ( layoutManager != null )
                layoutManager.scrollToPosition( index );
        }

        // Play the needed track if service channel is free
        if ( playlist == null || audioService == null )
            return;

        boolean isCurrentPlaylist;

        // Same auto-play rule as onServiceConnected; autoPlayTrack is used up even when the
        // service is busy, and autoPlayPending is cleared after either branch.
        if ( autoPlayTrack >= 0 )
        {
            isCurrentPlaylist = playlist.isSameAs( audioService.getPlaylist() );
            if ( audioService.isStopped() ||
                ( audioService.isPaused() && !isCurrentPlaylist ) )
            {
                playTrack( autoPlayTrack );
            }

            autoPlayTrack = -1;
        }
        else if ( autoPlayPending )
        {
            isCurrentPlaylist = playlist.isSameAs( audioService.getPlaylist() );
            if ( audioService.isStopped() ||
                ( audioService.isPaused() && !isCurrentPlaylist ) )
            {
                playTrack( 0 );
            }
        }
        else
            return;

        autoPlayPending = false;
    }

    private void playTrack( int index )
    {
        // The index is set before the checks, so the selection moves even when nothing plays.
        if ( playlist != null )
            playlist.setCurrentIndex( index );

        AudioItem item = null;
        AudioListAdapter adapter = ( AudioListAdapter ) recyclerView.getAdapter();
        if ( adapter != null )
            item = ( AudioItem ) adapter.getItem( index );
        // The item comes from the adapter; a null item or missing service stops here.
        if ( item == null || audioService == null )
            return;

        audioService.setPlaylist( playlist );
        audioService.playerType = 3;
        audioService.setAutoPlay( false );

        Class<?> serviceClass = audioService.getClass();
        Intent intent = new Intent( audioService.getPlayAction(), null, this, serviceClass );
        intent.putExtra( "com.pridetia.britishradio.extra.TRACK_INDEX", index );
        startService( intent );

        // Forces refreshPlaybackUi to rewrite the title for the new track.
        titleText = null;
        // When not bound, the play intent doubles as the bind intent; otherwise the controls are
        // redrawn now.
        if ( !serviceBound )
        {
            serviceBinding = true;
            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
        }
        else
        {
            refreshPlaybackUi();
        }
    }

    private Playlist.RepeatMode getRepeatModeForLoad()
    {
        // Loaded and expanded playlists always start with repeat OFF, whatever REPEAT_MODE holds.
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        // The saved mode comes first, then the playlist's or the service's.
        SharedPreferences prefs = getSettingsPrefs();
        // Example: a saved "SHUFFLE" wins over everything; with nothing saved the playlist's mode
        // is used, then the service's, then SEQUENTIAL. valueOf throws if the saved text is not a
        // ShuffleMode name.
        String savedMode = ( prefs != null ) ? prefs.getString( "PLAYLIST_MODE", null ) : null;
        if ( savedMode != null )
            shuffleMode = Playlist.ShuffleMode.valueOf( savedMode );
        if ( shuffleMode == null )
        {
            if ( playlist != null )
                shuffleMode = playlist.shuffleMode;
            else if ( ( audioService != null ) )
            {
                if ( audioService != null )
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void setShuffleMode( Playlist.ShuffleMode mode, String eventMessage )
    {
        // Set indicator
        if ( playlist != null )
            playlist.shuffleMode = mode;
        // Both playlist objects get the mode, and they may be the same object; the choice is then
        // persisted.
        if ( ( audioService != null ) )
        {
            Playlist servicePlaylist = null;
            if ( audioService != null )
                servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
                servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getSettingsPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        // Show message
        if ( eventMessage != null && eventMessage.length() > 0 )
            showToast( eventMessage );
    }

    private void setRepeatMode( Playlist.RepeatMode mode, String eventMessage )
    {
        // Repeat goes through the service's setter and into this playlist, then into REPEAT_MODE.
        if ( audioService != null )
            audioService.setRepeatMode( mode );
        if ( playlist != null )
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSettingsPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        // Show message
        if ( eventMessage != null && eventMessage.length() > 0 )
            showToast( eventMessage );
    }

    private void showConfirmDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
    {
        // Both buttons share one listener that tells them apart by its which argument; a cancel
        // goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder( this )
            .setMessage( message )
            .setPositiveButton(android.R.string.ok,  clickListener )
            .setNegativeButton(android.R.string.cancel,  clickListener )
            .setOnCancelListener( cancelListener )
            .create().show();
    }

    private static String getEventName()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private String getSoundTypeLabel( int type )
    {
        switch ( type )
        {
            case RINGTONE_TYPE:
                return getString( R.string.ringtone );
            case NOTIFICATION_SOUND_TYPE:
                return getString( R.string.notification_sound );
            case ALARM_SOUND_TYPE:
                return getString( R.string.alarm_sound );
            default:
                // Only 1, 2 and 4 are valid; context menu group 3 must be mapped to 4 before
                // calling.
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
    }

    private void updatePlayControls( boolean isPlaying )
    {
        // A service playing another playlist counts as not playing here, so this list shows play;
        // exactly one of play and pause is visible.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        if ( playButton == null )
            playButton = ( ImageButton ) findViewById( R.id.play );
        if ( playButton != null )
        {
            playButton.setVisibility( !isPlaying ? View.VISIBLE : View.GONE );
        }

        if ( pauseButton == null )
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        if ( pauseButton != null )
        {
            pauseButton.setVisibility( isPlaying ? View.VISIBLE : View.GONE );
        }
    }

    private boolean isNewHtml( String newHtml )
    {
        // Null never counts as new.
        return newHtml != null && !newHtml.equals( lastFetchedHtml );
    }

    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 )
        {
            // Created once with empty text and reused afterwards.
            if ( toast == null )
                toast = Toast.makeText( Radio93245.this, "", Toast.LENGTH_SHORT );
            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds a playlist isSameAs this one, whatever its playback
        // state.
        Playlist playingPlaylist = ( audioService != null ) ? 
            audioService.getPlaylist() : null;
        return
            audioService != null &&
            playlist != null &&
            playlist.isSameAs( playingPlaylist );
    }

    private void applyThemeColor( int fontThemeColor )
    {
        // -1 means take the icon color from the toolbar theme; any other value is used as it is.
        // The accent color is derived from the theme with the icon color passed in, and stays
        // equal to the icon color when the theme attribute does not resolve.
        if ( fontThemeColor == -1 )
        {
            int theme = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
            if ( theme != 0 )
            {
                iconColor = ThemeUtils.getPrimaryColor( ThemeUtils.obtainTheme( this, theme ) );
            }
        }
        else
            iconColor = fontThemeColor;
        accentColor = iconColor;
        int theme = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
        if ( theme != 0 )
        {
            accentColor = ThemeUtils.getAccentColor( ThemeUtils.obtainTheme( this, theme ), iconColor );
        }

        ImageView playImageView = ( ImageView ) findViewById( R.id.play );
        if ( playImageView != null )
            playImageView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );

        ImageView pauseImageView = ( ImageView ) findViewById( R.id.pause );
        if ( pauseImageView != null )
            pauseImageView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );

        // These locals shadow the cached fields, so tinting here does not fill those fields.
        TextView titleText = ( TextView ) findViewById( R.id.track_title );
        if ( titleText != null )
        {
            titleText.setTextColor( iconColor );
        }

        TextView elapsedText = ( TextView ) findViewById( R.id.time_current );
        if ( elapsedText != null )
        {
            elapsedText.setTextColor( iconColor );
        }

        ImageView stopImageView = ( ImageView ) findViewById( R.id.stop );
        if ( stopImageView != null )
            stopImageView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
    }

    private String buildTrackLabel( AudioItem audioItem )
    {
        // Example: title "Song", album "Best", year "1999" gives "Song (Best, 1999)"; artist and
        // year only gives "Song (Artist, 1999)"; a remote item adds a space and its URI; with no
        // title the URI alone is used. The result is always wrapped in the listening_to string.
        String shareText = "";
        if ( audioItem != null )
        {
            boolean hasTitle;
            String title = audioItem.title;
            if ( title != null && title.length() > 0 )
                hasTitle = true;
            else
                hasTitle = false;

            if ( hasTitle )
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if ( hasAlbum || hasArtist || hasYear )
                {
                    title += " (";
                    if ( hasAlbum )
                    {
                        title += album;
                        if ( hasArtist )
                            title += ", " + artist;
                        if ( hasYear )
                            title += ", " + year;
                    }
                    else if ( hasArtist )
                    {
                        title += artist;
                        if ( hasYear )
                            title += ", " + year;
                    }
                    else if ( hasYear )
                        title += year;
                    title += ")";
                }

                shareText = audioItem.isRemote() ?
                    ( title.length() > 0 ? title + " " : title ) + audioItem.uri :
                    title;
            }
            else
            {
                String source = audioItem.uri;
                if ( source != null && source.length() > 0 )
                    shareText = audioItem.uri;
            }
        }

        return getString( R.string.listening_to, shareText );
    }

    private void setTrackTitle( String title )
    {
        // statusText is recorded even when the view is missing, so the text can still be saved and
        // shown later.
        statusText = title;

        if ( titleText == null )
            titleText = ( TextView ) findViewById( R.id.track_title );
        if ( titleText != null )
        {
            titleText.setText( title );
        }
    }

    private void setElapsedText( String text )
    {
        if ( elapsedText == null )
            elapsedText = ( TextView ) findViewById( R.id.time_current );
        if ( elapsedText != null )
        {
            elapsedText.setText( text );
        }
    }

    private boolean isCachedFile( String path )
    {
        // Counts as cached only if the cache service is bound and its path for this entry exists
        // on disk.
        return audioCacheService != null && path != null && path.length() > 0 && new File( audioCacheService.getFilePath( path ) ).exists();
    }

    private void startPlaylistLoad( long maxAge )
    {
        // Asks the manager to load the saved playlist file with the given age limit in
        // milliseconds; PlaylistManagerReceiver handles what comes back.
        Intent intent = new Intent( "com.pridetia.britishradio.Radio93245.PlaylistManager.action.LOAD", null, this, Radio93245_PlaylistManager.class );
        intent.putExtra( "com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93245_playlist.json" );
        intent.putExtra( "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( intent );
    }

    /**
     * Reconciles each playlist row's cache entry with the files on disk and with the service's
     * playback, off the main thread and reading the activity's fields; the activity field must be
     * set before execute, and the Boolean result tells onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio93245 activity;

        @Override
        protected final Object doInBackground( Object[] params )
        {
            boolean changed = false;

            if ( activity.playlist != null && activity.audioCacheService != null )
            {
                // When caching is off, every cached flag is cleared and every DOWNLOADED entry
                // goes back to NONE, since the file check is skipped.
                boolean retainPodcastsWhenCleaningCache = CacheSettings.isCacheEnabled();
                boolean autoCacheNewItems = CacheSettings.isAutoDownloadEnabled();

                Playlist playingPlaylist;
                boolean isPlayingPlaylist;
                AudioItem playingAudioItem;
                if ( activity.audioService != null )
                {
                    playingPlaylist = activity.audioService.getPlaylist();
                    isPlayingPlaylist = activity.playlist.isSameAs( playingPlaylist );

                    // On another playlist the rows are compared against the empty item, so no row
                    // counts as current.
                    playingAudioItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    // isCancelled is checked on each row so the cancel in onStop ends the loop
                    // early.
                    for ( int i = 0; !isCancelled() && i < playlistSize; ++i )
                    {
                        AudioItem audioItem = activity.playlist.getItem( i );
                        if ( audioItem != null )
                        {
                            String path = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.isSameAs( playingAudioItem );

                            if ( activity.audioCacheService.hasItem( path ) )
                            {
                                CacheItem item = activity.audioCacheService.getItem( path );

                                CacheItem.CacheState cacheState;

                                // A cached flag without a usable file is cleared; an entry marked
                                // DOWNLOADED but not flagged gets the flag if its file is there,
                                // else goes back to NONE.
                                if ( item.cached )
                                {
                                    if ( retainPodcastsWhenCleaningCache && activity.isCachedFile( item.filePath ) )
                                        cacheState = CacheItem.CacheState.DOWNLOADED;
                                    else
                                        cacheState = CacheItem.CacheState.NONE;

                                    if ( cacheState != CacheItem.CacheState.DOWNLOADED )
                                    {
                                        activity.audioCacheService.setItemFlag( path, false );
                                        changed = true;
                                    }
                                }
                                else if ( item.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    // The item is marked as downloaded; check the file is really there.
                                    if ( retainPodcastsWhenCleaningCache && activity.isCachedFile( item.filePath ) )
                                        activity.audioCacheService.setItemFlag( path, true );
                                    else
                                        activity.audioCacheService.setItemStatus( path, CacheItem.CacheState.NONE );

                                    changed = true;
                                }

                                cacheState = item.state;
                                // Queued items start downloading when auto-download is on; rows
                                // still marked playing or streaming that are not the service's
                                // current item become STOPPED.
                                if ( autoCacheNewItems && cacheState == CacheItem.CacheState.QUEUED )
                                {
                                    if ( audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                                        activity.audioCacheService.downloadFile( audioItem.uri );
                                }
                                else if ( ( cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING ) &&
                                    ( !isPlayingPlaylist || !isCurrentAudioItem ) )
                                {
                                    activity.audioCacheService.setItemStatus( path, CacheItem.CacheState.STOPPED );
                                    changed = true;
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if ( isPlayingPlaylist && isCurrentAudioItem )
                            {
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                        activity.audioCacheService.setItemStatus( path, CacheItem.CacheState.STREAMING );
                                    else
                                        activity.audioCacheService.setItemStatus( path, CacheItem.CacheState.PLAYING );
                                    changed = true;
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    activity.audioCacheService.setItemStatus( path, CacheItem.CacheState.PAUSED );
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else  // No service, so only the cached file state is checked
                {
                    // Without the service only the file checks run; rows that need no change are
                    // skipped with continue, so they leave changed as it was.
                    int playlistSize = activity.playlist.size();
                    for ( int i = 0; !isCancelled() && i < playlistSize; ++i )
                    {
                        AudioItem audioItem = activity.playlist.getItem( i );
                        if ( audioItem != null )
                        {
                            String path = audioItem.uri;

                            if ( activity.audioCacheService.hasItem( path ) )
                            {
                                CacheItem item = activity.audioCacheService.getItem( path );

                                if ( item.cached )
                                {
                                    if ( retainPodcastsWhenCleaningCache && activity.isCachedFile( item.filePath ) )
                                        continue;

                                    activity.audioCacheService.setItemFlag( path, false );
                                }
                                else
                                {
                                    if ( item.state != CacheItem.CacheState.DOWNLOADED )
                                        continue;

                                    // The item is marked as downloaded; check the file is really there.
                                    if ( retainPodcastsWhenCleaningCache && activity.isCachedFile( item.filePath ) )
                                        activity.audioCacheService.setItemFlag( path, true );
                                    else
                                        activity.audioCacheService.setItemStatus( path, CacheItem.CacheState.NONE );
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null )
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Boxed so onPostExecute can unbox it from the Object result.
            return new Boolean( changed );
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean recyclerNeedsUpdate = ( Boolean ) result;

            // A cancelled task leaves the list alone; otherwise rows are redrawn only when
            // something changed.
            if ( !isCancelled() )
            {
                if ( recyclerNeedsUpdate && activity.recyclerView != null )
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
