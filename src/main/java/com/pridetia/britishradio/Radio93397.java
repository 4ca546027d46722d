/*
 * Runs a radio playlist screen. It lists the stations in a RecyclerView and sends play, pause,
 * stop, skip, shuffle and repeat choices to a bound AudioService as intents. Local broadcasts from
 * that service update the title, time text and play/pause buttons. The playlist is built straight
 * from string-array resources, or, when those resources need expanding, by
 * Radio93397_PlaylistManager, which loads, expands and saves it as a JSON file and reports back
 * through PlaylistManagerReceiver. onStart binds the audio and cache services and registers the
 * receivers, and onStop saves, unbinds and unregisters. The service fields fill in only when a
 * binding connects, so handlers check them for null. Context-menu actions cover track info
 * dialogs, sharing, downloads, and setting a track as a ringtone, notification or alarm sound
 * after a permission round trip.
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

public class Radio93397 extends AndromoActivity implements View.OnClickListener,
                                                           AudioListAdapter.ItemClickListener,
                                                           AudioListAdapter.ContextMenuListener {
//------------------------------------------------------------------------------
// Section:Member variables
//------------------------------------------------------------------------------

    private static boolean enabled = true;
    /**
     * The value -1 means the accent colour has not been resolved yet; onCreate replaces it from
     * ThemeColors. Share text falls back to the name of this colour when no track text can be
     * built.
     */
    int accentColor = -1;
    private LocalBroadcastManager localBroadcast;   
    /**
     * Kind of ringtone request in flight: 1 ringtone, 2 notification sound, 3 alarm sound, -1
     * none. The same number is used as the permission request code, so onRequestPermissionsResult
     * can tell the kinds apart.
     */
    private int pendingRequestType = -1;
    /**
     * Track index that goes with pendingRequestType. Both are kept across the settings screen and
     * permission dialog, and are reset to -1 when a request ends or is refused.
     */
    private int pendingRequestTrack = -1;
    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Each receiver is non-null only while it is registered, from onStart to onStop. The null
     * checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Filled by playerConnection when the binding connects and cleared only in onDestroy, so it
     * may still point at the service after onStop unbinds.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection. When it is null, cache actions are sent as intents to
     * AudioCacheService instead of as direct calls.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;         
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * A single Toast that showToast reuses, so quick repeated taps replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Primary colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop icons and the title and time text, replaced by
     * applyThemeColors.
     */
    private int themeColor = 0xdfffffff;
    private int themeColorAlt = 0xdfffffff;
    /**
     * serviceBinding turns true when bindService is called, and serviceBound turns true once the
     * connection arrives. onStart checks both so it starts only one player binding between a start
     * and its matching stop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which context-menu entries are added and whether their handlers act.
     * shareMenuShown decides whether the share action stays in the toolbar.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * The views are looked up lazily. onStop nulls trackTitleView and seekBar so they are looked
     * up again, and a null trackTitleView also makes refreshNowPlaying rewrite the title.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    /**
     * Visibility that the blinker applies to the time text on its next tick; it flips after each
     * tick.
     */
    private boolean blinkVisible = false;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created with the activity, so it posts to the looper of the thread that built the activity.
     * Task callbacks use it to change dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
 
    /**
     * Refresh menu item, kept only when refreshNeeded; null otherwise.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner is asked for before the menu exists. onCreateOptionsMenu applies
     * it, and it is saved in the instance state so the request survives recreation.
     */
    private boolean progressPending;
    /**
     * Vertical scroll of the Track Info dialog, saved in onSaveInstanceState and restored after
     * the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * True while the Track Info dialog (id 2) is up. The dialog's OK and cancel handlers clear it,
     * and onCreate uses it to force an immediate playlist load after recreation.
     */
    boolean showingTrackInfo;
    private String statusText;
    /**
     * The trackInfo* strings are the contents of the Track Info dialog. They are written just
     * before showDialog(2) and saved in the instance state, so the dialog can be refilled after a
     * rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is saved as "GettingTrackInfo",
     * so a fetch cut off by recreation is started again.
     */
    AudioItem pendingItem;
    private View trackInfoView;

    /**
     * Running info fetch. Cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Text last reported by the stream metadata listener. A stream's statistics are fetched only
     * when its uri differs from this value. The field is volatile because the listener may write
     * it outside the main thread.
     */
    volatile String lastHtml;
    /**
     * True only on a fresh create that did not come from the notification. It is consumed once, by
     * whichever of refreshPlaylistList and onServiceConnected first has both a playlist and the
     * service.
     */
    private boolean autoPlayOnResume;
    /**
     * Whether the track resources must be expanded through the playlist manager. This decides
     * whether the list is loaded, saved and refreshed as a JSON file or built directly.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the refresh item stays in the options menu.
     */
    private boolean refreshNeeded;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int displayRotation = -1;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create
     * so a rotation does not replay it; -1 means none. Like autoPlayOnResume, it is consumed once.
     */
    private int autoPlayTrack = -1;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

//------------------------------------------------------------------------------
// Section:Overridden methods
//------------------------------------------------------------------------------

    // OVERRIDDEN
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the one requestWriteSettingsThenSetRingtone uses for the system
        // write-settings screen. If the permission is now granted and a request is still pending,
        // the flow moves on to the storage step. Otherwise the pending request is dropped.
        switch (requestCode) {
          case 50:  // Write Settings Result
              if (canWriteSettings()) {
                  if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                      requestStorageThenSetRingtone(pendingRequestType, pendingRequestTrack);
                  }
              }
              else {
                  pendingRequestType = -1;
                  pendingRequestTrack = -1;
              }
              break;
          default:
              break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // OVERRIDDEN
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // OVERRIDDEN
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // OVERRIDDEN
    @Override
    public void onClick(View view) {
        // A view with no handled id does nothing here.
        if (view != null) {
            final int id = view.getId();

            // Play gives the service this playlist first, so the service plays this list, then
            // sends the play action with the current index, or 0 when there is no playlist. Player
            // type 3 goes with every play request this screen makes.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String eventName = getAnalyticsEventName();
                    String whatName = getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }

            else if (id == R.id.prev) {
                // If the service holds this playlist, the service steps back. Otherwise only the
                // local cursor moves, and the adapter redraws the highlighted row without any
                // audio starting.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPrevAction(), null, Radio93397.this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next) {
                // Same rule as previous: the service skips when it owns this list. Otherwise the
                // local playlist advances with the MANUAL reason and the list is redrawn.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, Radio93397.this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it off; SEQUENTIAL
                // turns to SHUFFLE. Each change shows a toast.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                }
                else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            }

            else if (id == R.id.indicator_repeat) {
                // Each tap moves on from the playlist's current repeat mode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode. With no playlist the cycle starts from OFF.
                switch (repeatMode) {
                case OFF:
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;

                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;

                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;

                default:
                    break;
                }
            }

        }
    }

    // OVERRIDDEN
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // onCreateContextMenu builds each entry with the action in the group id and the track
        // index in the item id, and this handler reads them back the same way.
        int groupId = item.getGroupId();
        int track = item.getItemId();
        boolean handled = false;

        // An item id of -1 carries no track and goes straight to the superclass.
        if (track != -1) {
            switch (groupId) {
            case 1:  // Set as Ringtone
                // Ringtone, notification and alarm share one path. Without write-settings rights
                // the user is first sent to the settings screen, and with those rights the flow
                // goes on to the storage-permission step. The group number (1, 2 or 3) travels
                // along as the ringtone kind.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(1, track);
                    }
                    else {
                        requestWriteSettingsThenSetRingtone(1, track);
                    }
                }
                break;

            case 2:  // Set as Notification Sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(2, track);
                    }
                    else {
                        requestWriteSettingsThenSetRingtone(2, track);
                    }
                }
                break;

            case 3:  // Set as Alarm Sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(3, track);
                    }
                    else {
                        requestWriteSettingsThenSetRingtone(3, track);
                    }
                }
                break;

            case 4:  // Share
                if (shareAllowed) {
                    // Share builds its text with describeTrack. If that text is empty it falls
                    // back to the accent colour name, and the text goes out as a plain-text
                    // ACTION_SEND.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);

                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                int colorId = accentColor;
                                String colorName = ThemeColors.getColorName(this, colorId);
                                text = getString(R.string.listening_to, colorName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:  // Track Info
                // Track Info only records the item and shows the progress dialog; onPrepareDialog
                // for id 3 starts the fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);  // Getting Track Info
                    }
                }
                break;

            case 11:  // Download and play
                // Download-and-play applies only to downloadable items that are not live streams.
                // It builds a PendingIntent that plays this track from this playlist and hands it
                // to the cache service as the autoplay intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestId = RequestCodes.next();
                        PendingIntent finalIntent;

                        String fileName = audioItem.title;

                        Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93397_PlaylistManager.getPrefix());

                        if ((fileName != null) && !fileName.isEmpty()) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", fileName);
                        }

                        // The nested PendingIntent asks the playlist manager to load the same JSON
                        // file that loadPlaylist and savePlaylist use.
                        Intent loadIntent = Radio93397_PlaylistManager.createLoadIntent(this, "Radio93397_playlist.json");
                        int loadRequestId = RequestCodes.next();
                        // Each PendingIntent gets its own code from RequestCodes.next(). The
                        // system treats PendingIntents with equal intents and equal request codes
                        // as one.
                        PendingIntent playlistIntent = PendingIntent.getService(this, loadRequestId, loadIntent, 0);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

                        finalIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (finalIntent != null) {
                            // A bound cache service is called directly. Otherwise the same uri,
                            // autoplay flag and PendingIntent are sent as a DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, finalIntent);
                            }
                            else {
                                Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", finalIntent);
                                startService(intent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        String eventName = getAnalyticsEventName();
                        String whatName = getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:  // Download
                // Plain download uses the same eligibility checks as download-and-play but has no
                // autoplay intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }
                break;

            case 13:  // Cancel Download
                // Cancelling a download works only through a bound cache service; there is no
                // intent fallback.
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 14:  // Play Now
            // Groups 14 and 15 both play the track at once.
            case 15:
                playTrackAt(track);
                String eventName = getAnalyticsEventName();
                String whatName = getActivityTitleForAnalytics();
                break;

            case 16:  // Pause
                // Pause and stop act only when the service holds this playlist and the track is
                // its current one. Otherwise nothing happens, but the menu still reports the item
                // as handled.
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean itemPlaying = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(track);
                        if (itemPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            break;
                        }
                    }
                }
                break;

            case 17:  // Stop
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean itemPlaying = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(track);
                        if (itemPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            break;
                        }
                    }
                }
                break;

            case 18:  // Mark as Unplayed
                // Mark as Unplayed sets the stored progress back to 0. If the track is the one the
                // service is on, playback stops first. The adapter is redrawn only when a change
                // was made.
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean itemPlaying = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(track);
                        if (itemPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(track), 0);
                            }

                            handled = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(track), 0);
                                handled = true;
                            }
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case 19:  // Delete Cache Item
                // Deleting a cached file goes to the bound cache service, or as a DELETE intent
                // when the service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                }
                break;

            default:
                // Unknown groups go to the superclass. Every listed group returns true below, even
                // when its checks stopped it from acting.
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // OVERRIDDEN
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);
        

        setToolbarTitle(R.string.Radio93397_activity_title);


        // The stub is replaced with the radio control layout. NO_ID leaves the inflated root with
        // its own id from that layout.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View radioControls = stub.inflate();
            if (radioControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if still null, and each one routes its clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler; it is used without a null check.
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }

        Intent intent;

        // afterRotation is true when the saved state shows a dialog that was up or a fetch in
        // progress. It forces the playlist to load at once instead of waiting out the one-day
        // cache age.
        boolean afterRotation = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            afterRotation = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                afterRotation = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            // The last status line is shown again right away, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        boolean fromNotification = false;
        intent = getIntent();
        if (intent != null) {
            // autoPlayTrack and autoPlayOnResume are set only on a fresh create, so a recreation
            // never starts playback again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnResume = (savedInstanceState == null) && !fromNotification;

        // If the manager is idle, this screen decides how to get the list. Otherwise a load or
        // expansion is already running and its broadcast will deliver the list.
        if (!Radio93397_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93397_track_types, R.array.Radio93397_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                boolean forceLoad = false;

                if (showingTrackInfo || afterRotation) {
                    forceLoad = true;
                }

                // The age limit is 0 when forced, otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms,
                // so a saved JSON file older than a day is not reused.
                long expiresIn = forceLoad ? 0 : (24 * 60 * 60 * 1000);  // 1 day
                loadPlaylist(expiresIn);
            }
            else {
                // A list that needs no expansion is built at once from the resource arrays and
                // shown. There is no manager round trip and no refresh item.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93397/radio_playlist_461289_504518_93397";
                expander = expander.withResources(this, R.array.Radio93397_track_files, R.array.Radio93397_track_titles, R.array.Radio93397_track_descriptions, R.array.Radio93397_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistList();
            }
        }
        else {
            // While the manager is busy, the flags are recomputed only on a fresh create; after a
            // recreation the restored values stand. A running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio93397_track_types, R.array.Radio93397_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio93397_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);


        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors resolve the colour from the toolbar theme.
        applyThemeColors(-1);

    }

    // OVERRIDDEN
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Two managed dialogs: 2 shows the track details and 3 is the progress spinner shown while
        // they are fetched.
        Dialog dialog = null;
        ProgressDialog progress;

        switch (dialogId) {
          case 2:  // Track Info
            LayoutInflater inflater = (LayoutInflater)LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
                  new DialogInterface.OnClickListener()  {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so a dismissed dialog is not shown
                        // again after recreation.
                        showingTrackInfo = false;
                    }
                  }
            ).setOnCancelListener(new DialogInterface.OnCancelListener()  {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                      showingTrackInfo = false;
                  }
            }).create();
            break;

          case 3:  // Getting Track Info
            progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the spinner aborts the fetch and removes the managed dialog, so the next
            // showDialog(3) builds a fresh one. The cleanup runs only when a task exists.
            progress.setOnCancelListener(
                  new DialogInterface.OnCancelListener()  {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                  }
            );
            dialog = progress;
            break;

        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }
        return dialog;
    }

    // OVERRIDDEN
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Every showDialog(3) comes through here, so this is where the fetch for pendingItem
        // starts. showDialog(2) comes here to fill the details.
        switch (dialogId) {
        case 3:  // Getting Track Info
            // With no item to fetch, the spinner is removed and an error toast is shown.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                boolean isStream = item.type.isLiveStream();

                // Files that are not live streams are read for tags. Live streams get server
                // statistics instead.
                if (!isStream) {
                    pendingItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(AudioItem details) {
                            // No tags read: the item's own fields are shown.
                            final AudioItem tags = (details != null) ? details : item;
                            final String title = tags.title;
                            final String artist = tags.artist;
                            final String album = tags.album;
                            final String year = tags.year;
                            infoTask = null;
                            pendingItem = null;
                            // The result is applied through the handler, so the dialog swap and
                            // the field writes run on the activity's thread whatever thread the
                            // task reports on.
                            if (handler != null) {
                                handler.post(
                                  new Runnable() {
                                      @Override
                                      public void run() {
                                          removeDialog(3);
                                          trackInfoTitle = title;
                                          trackInfoArtist = artist;
                                          trackInfoAlbum = album;
                                          trackInfoYear = year;
                                          trackInfoShoutcast = "";
                                          trackInfoDescription = item.description;
                                          trackInfoScrollY = 0;
                                          showingTrackInfo = true;
                                          showDialog(2);  // Track Info
                                      }
                                  }
                                );
                            }
                        }
                    };
                    // Assets are opened through the asset manager, with the playlist folder in
                    // front when it is set. For example, folder "music" and uri "a.mp3" open
                    // "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String path = item.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(path) });
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // spinner is replaced with an error toast, again through the handler.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                  new Runnable() {
                                      @Override
                                      public void run() {
                                          removeDialog(3);
                                          Toast.makeText(Radio93397.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                      }
                                  }
                                );
                            }
                        }
                    }
                    else {
                        // Other files have their tags read from the uri by StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }

                else {
                    // A stream's statistics are fetched only when its uri differs from lastHtml.
                    // Otherwise an empty info object goes straight to showTrackInfo, which then
                    // shows only the title and description.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
                                // The text passed back by the listener is remembered in lastHtml
                                // for the next isNewHtml check.
                                if (badHtml != null) {
                                    lastHtml = badHtml;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        ShoutcastInfo result = ShoutcastInfo.empty();
                        showTrackInfo(item, result);
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(
                      new Runnable() {
                          @Override
                          public void run() {
                              removeDialog(3);
                              String message = getString(R.string.error_unable_to_get_track_info);
                              Toast.makeText(Radio93397.this, message, Toast.LENGTH_LONG).show();
                          }
                      }
                    );
                }
            }
            break;

        case 2:  // Track Info
            // The dialog is filled only while showingTrackInfo is set and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleText = null;
                    // An empty or null title shows the placeholder string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    }
                    else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(titleText);
                }

                View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows or hides its heading, divider and text together.
                // GONE also removes their space, so an empty field leaves no gap.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.VISIBLE);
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
                    if (artistHead != null) {
                        artistHead.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHead = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.VISIBLE);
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
                    if (albumHead != null) {
                        albumHead.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHead = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.VISIBLE);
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
                    if (yearHead != null) {
                        yearHead.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHead != null) {
                        shoutcastHead.setVisibility(View.VISIBLE);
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
                    if (shoutcastHead != null) {
                        shoutcastHead.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHead != null) {
                        descriptionHead.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Scrolling before layout would be limited by the old content
                            // height.
                            scrollView.post(
                              new Runnable() {
                                  @Override
                                  public void run() {
                                      scrollView.scrollTo(0, trackInfoScrollY);
                                  }
                              }
                            );
                        }

                    }
                }
                else {
                    if (descriptionHead != null) {
                        descriptionHead.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

            }
            break;

        default:
            break;
        }
    }

    // OVERRIDDEN
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareMenuShown is set, share is pinned to the toolbar with an icon; otherwise it is
        // removed from the menu.
        if (shareMenuShown) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner asked for earlier,
        // while the menu did not exist, is applied now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // OVERRIDDEN
    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded into the same layout slot that onCreate uses.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    // OVERRIDDEN
    @Override
    protected void onDestroy() {
        // The info fetch is cancelled and its item dropped, so no fetch is left pointing at this
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    // OVERRIDDEN
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = false;

        int id = item.getItemId();

        switch (id) {
        // Go to current track only shows the no-current-track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // Refresh saves the scroll position, then expands the playlist again from the
            // resources without trying the saved JSON.
            saveListState();
            expandPlaylist();
            handled = true;
            String eventName = getAnalyticsEventName();
            String whatName = getActivityTitleForAnalytics();
            break;

        case R.id.repeat_mode_off:
            // The repeat items act only when a playlist exists. The menu path passes no message,
            // so no toast appears.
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
            // Shuffle changes apply even without a playlist, because they are also stored in
            // preferences.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Radio93397.this, audioService.getClass()));
            }
            handled = true;
            break;

        case R.id.share:
            // Share text comes from the service's now-playing text, with the stream uri added for
            // remote items. For example, "Morning Show" on a remote stream gives the listening_to
            // text for "Morning Show", a space, then the uri.
            String text = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String name = audioService.getNowPlayingText();

                if (name != null && name.length() > 0) {
                    // The service's own no-track placeholder is never shared as a title.
                    if (!name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeTrack(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                int colorId = accentColor;
                String colorName = ThemeColors.getColorName(this, colorId);
                text = getString(R.string.listening_to, colorName);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;

        default:
            break;
        }

        // Items this screen does not handle go on to the superclass.
        if (handled == false) {
            boolean result = super.onOptionsItemSelected(item);
            return result;
        }
        
        return true;
    }

    // OVERRIDDEN
    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback cursor are written to preferences, so the next
        // refreshPlaylistList can scroll back.
        saveListState();
        retainedInstance = false;

    }

    // OVERRIDDEN
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // OVERRIDDEN
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes 1 to 3 are the ringtone kinds that requestStorageThenSetRingtone
        // passes. Each maps to its RingtoneManager type. A denial or an empty result array sets
        // nothing.
        switch (requestCode) {
        case 1:  // Ringtone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:  // Notification sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:  // Alarm sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, including codes this screen did not
        // send.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    // OVERRIDDEN
    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background, an expandable list is brought up to date from the manager's
        // status. EXPANDED expands again, and SAVED reloads the JSON if it is under a day old.
        // Other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93397_PlaylistManager.getStatus(this);
    
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);  // 1 day
            }
        }
    }

    // OVERRIDDEN
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    // OVERRIDDEN
    @Override
    protected void onResume() {
        super.onResume();

    }

    // OVERRIDDEN
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause sets it
        // back to false.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // OVERRIDDEN
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is in progress, so a restored null means no fetch
        // should resume.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog view only while the dialog is showing. Otherwise
        // the stored trackInfoScrollY is saved as it is.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scroll_y = scrollView.getScrollY();
                trackInfoScrollY = scroll_y;
                outState.putInt("TrackInfoScrollY", scroll_y);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // OVERRIDDEN
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reread on every start, so preference changes made elsewhere take
        // effect.
        streamType = PodcastPreferences.getPlayerType(this);

        // The serviceBinding guard stops a second bind while the first is still connecting. The
        // START action carries player type 3 like the other requests.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in every onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // The receivers are registered with the local broadcast manager, so they receive only
        // broadcasts sent inside this app.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93397.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93397.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93397.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects, this call does nothing; onServiceConnected refreshes again.
        refreshNowPlaying();
    }

    // OVERRIDDEN
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, since a
        // running expansion with save enabled writes the file itself.
        if (playlistExpandable && !Radio93397_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The player is unbound only if it connected. Both flags are reset so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioReceiver != null) {

            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress updates and the paused blink stop with the screen; onStart's refresh and
        // the next service connection start them again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (blinker != null) {
            blinker.stop();
        }

        // These references are dropped so the views are looked up again after restart. A null
        // title view also makes the next refreshNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    // OVERRIDDEN
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93397_activity_title);

    }

    // OVERRIDDEN
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";

    }

    // OVERRIDDEN
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // OVERRIDDEN
    @Override
    public void onItemClick(int track) {
        // A negative position carries no track and is ignored.
        if (track < 0) {
            return;
        }
        playTrackAt(track);
        String eventName = getAnalyticsEventName();
        String whatName = getActivityTitleForAnalytics();
    }

    // OVERRIDDEN
    @Override
    public void onCreateContextMenu(ContextMenu menu, int track) {
        // Entries get the action in the group id and the track in the item id, matching what
        // onContextItemSelected reads. An invalid index gives an empty menu.
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(track)) {
            item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone also needs a phone; notification, alarm and share need only their
            // flags.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }

        }

    }

    // OVERRIDDEN
    @Override
    protected boolean isDetailActivity() {
        return false;

    }

    // OVERRIDDEN
    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen is reachable is decided by the shared checker, passed the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    // OVERRIDDEN
    @Override
    protected void onUserLeaveHint() {

    }

    // OVERRIDDEN
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int themeResId) {
        // -1 means no primary colour was found, so the controls keep their current background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeResId);
    }

    // OVERRIDDEN
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // OVERRIDDEN
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);

    }


//------------------------------------------------------------------------------
// Section:Methods
//------------------------------------------------------------------------------

    private void applyThemeColors(int themeResId) {
        // With -1 the colour is taken from the primary colour of the theme named by the
        // toolbar_theme attribute. If that attribute is missing (0), themeColor keeps its previous
        // value. Any other argument is stored directly as the colour.
        if (themeResId == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeResId = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
                themeColor = themeResId;
            }
        }
        else {
            themeColor = themeResId;
        }

        int color = themeColor;
        themeColorAlt = color;

        // The theme's accent colour, with themeColor as its fallback, is kept in themeColorAlt.
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            color = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeId), themeColor);
            themeColorAlt = color;
        }

        // SRC_IN swaps the icon colour for themeColor and keeps the icon's shape.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }


    }

    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs = null;
        // This is a named file rather than getPreferences, so the shuffle and repeat keys are not
        // tied to this activity's class name.
        prefs = getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private static String getAnalyticsEventName() {
        // The result is always "radio_event": "Radio" lowercased plus "_event".
        String content = "Radio";
        content = content.toLowerCase() + "_event";
        return content;
    }

    /**
     * The saved mode, then the playlist's, then the service's, and SEQUENTIAL when none exists.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAppPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // valueOf needs the exact constant name, which setShuffleMode stores with name().
            result = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private boolean hasPhoneService() {
        boolean result = false;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Only an explicit PHONE_TYPE_NONE counts as having no phone. A missing TelephonyManager
        // is treated as a phone being present.
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    // True if the cached file exists on disk.
    private boolean hasCachedFile(String fileName) {
        // This is false when the cache service is not bound or the name is empty, because the path
        // comes from the cache service.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void hideRefreshSpinner() {
        // The action view is collapsed and the pending flag cleared, so a later
        // onCreateOptionsMenu does not show the spinner again.
        if (refreshItem != null) {
            MenuItem item = refreshItem;
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }
        progressPending = false;
    }

    private boolean isNewHtml(String html) {
        boolean result = false;
        // A null uri is never new, so a stream without one gets no statistics fetch.
        if (html != null && !html.equals(lastHtml)) {
            result = true;
        }
        return result;
    }

    private boolean isPlaybackActive() {
        // Active means the service holds this same playlist, whether or not it is playing.
        boolean result = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return result;
    }

    private void loadPlaylist(long maxAge) {
        // Callers pass 0 or one day in milliseconds as the age limit. The manager answers with
        // PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand the list
        // instead.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93397.PlaylistManager.action.LOAD", null, this, Radio93397_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93397_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void playTrackAt(int track) {
        // The playlist cursor moves first, so the adapter highlights the chosen row even if no
        // service is bound yet.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item is read through the adapter, so the index must be within the adapter's range.
        // With no item or no service, nothing plays.
        AudioItem item = (adapter != null) ? ((AudioListAdapter)adapter).getItem(track) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio93397.this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", track);
            startService(intent);

            // Nulling the view reference makes refreshNowPlaying look it up again and write the
            // new track's title.
            trackTitleView = null;

            // If the player is not bound yet, the same intent is used to bind, and
            // onServiceConnected refreshes. Otherwise the display is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshNowPlaying();
            }
        }
    }

    private void refreshNowPlaying() {
        if (audioService != null) {
            // The display changes only when the service holds this playlist.
            if (isPlaybackActive()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String time = "0:00";
                    // The service reports -1 when there is no position; it is shown as "0:00"
                    // instead of being formatted.
                    if (position != -1) {
                        time = TimeFormatter.format(position);
                    }
                    setTimeText(time);

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Pending callbacks are removed first, so repeated refreshes keep at
                            // most one one-second update queued on this view.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else {
                    setTimeText("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                boolean isActive = isPlaying;

                updatePlayPauseButtons(isActive);
            }
        }
    }

    private void refreshPlaylistList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls just swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93397));
        }
        else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                AudioListAdapter listAdapter = (AudioListAdapter)adapter;
                listAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex, written by saveListState, brings back the first fully visible row; it
            // defaults to 0.
            int track = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(track);
            }
        }

        if (playlist != null && audioService != null) {
            // The one-shot autoplay runs only when the service is stopped, or is paused on a
            // different playlist. A pause on this same list is left alone. The flags are cleared
            // either way.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = (playlist.isSameAs(servicePlaylist));

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnResume = false;
            }

            else if (autoPlayOnResume) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = (playlist.isSameAs(servicePlaylist));

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                autoPlayOnResume = false;
            }
        }
    }

    private void requestStorageThenSetRingtone(final int ringtoneType, final int track) {

        // The request is stored before anything is asked, so the asynchronous permission result
        // knows which track and kind it belongs to.
        pendingRequestType = ringtoneType;
        pendingRequestTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the system wants a reason shown, the confirm dialog explains first. OK requests
            // the permission, and cancel or back drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                          case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Radio93397.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                              break;

                          case DialogInterface.BUTTON_NEGATIVE:
                          default:
                              pendingRequestType = -1;
                              pendingRequestTrack = -1;
                              break;
                          }
                      }
                  },
                  new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          pendingRequestType = -1;
                          pendingRequestTrack = -1;
                      }
                  }
                );
            }
            else {
                // The ringtone kind (1 to 3) is the request code, and onRequestPermissionsResult
                // maps it back.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        }
        else {
            // When storage permission is already granted, the ringtone is set at once and the
            // pending request cleared.
            switch (ringtoneType) {
            case 1:  // Ringtone
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:  // Notification sound
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:  // Alarm sound
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    private void requestWriteSettingsThenSetRingtone(final int ringtoneType, final int track) {
        // Write-settings cannot be granted from a dialog, so OK opens the system screen for this
        // package with code 50, and onActivityResult continues. Cancel drops the request.
        pendingRequestType = ringtoneType;
        pendingRequestTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                      Intent intent;
                      intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                      intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                      startActivityForResult(intent, 50);  // write settings request code
                      break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                      pendingRequestType = -1;
                      pendingRequestTrack = -1;
                      break;
                  }
              }
          },
          new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                  pendingRequestType = -1;
                  pendingRequestTrack = -1;
              }
          }
        );
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1, when no row is fully visible, is stored as 0.
            int track = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (track == -1) {
                track = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", track);
                    // The playback state name and the current index are stored along with the
                    // scroll row.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // may be stopped.
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93397.PlaylistManager.action.SAVE", null, this, Radio93397_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93397_playlist.json");
        // The list is handed over through the manager's static holder before the SAVE intent
        // starts, because the intent carries only the file name.
        Radio93397_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the local playlist and the REPEAT_MODE preference. A null
        // or empty message skips the toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPreferences();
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The service's playlist object is updated too, because it may be a different instance
        // from the local list. The choice is stored under PLAYLIST_MODE, which getPlaybackMode
        // reads first.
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

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRingtone(final int track, final int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // and a phone present when the kind is a ringtone. Each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The actual setting is done by SetRingtoneService, which gets the item,
                        // the playlist folder and the RingtoneManager type.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so it can be saved and shown again
        // after recreation.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 the permission is granted at install, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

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

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {

        // The fetch state is cleared at once, and the dialog work is posted to the handler's
        // thread.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
              new Runnable() {
                  @Override
                  public void run() {
                      removeDialog(3);

                      String shoutcastInfo = "";

                      // This is a reference comparison with the shared empty instance. Empty info
                      // shows only the item title and the stream statistics are left blank.
                      if (result != null && result != ShoutcastInfo.empty()) {
                          String nl = System.getProperty("line.separator");
                          ShoutcastInfo info = result;

                          int peakListeners = info.peakListeners;

                          int maxListeners = info.maxListeners;

                          int bitrate = info.bitrate;

                          // A song title is put under the station title with a blank line between
                          // them, e.g. "Station" and "Song" give "Station", two line separators,
                          // then "Song".
                          trackInfoTitle = (result.getSongTitle().length() > 0) ? (item.title + nl + nl + result.getSongTitle()) : item.title;

                          // A non-zero status reads as online and 0 as offline, followed by the
                          // listener counts and bitrate, one per line.
                          shoutcastInfo = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);

                          shoutcastInfo += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.maxListeners);
                          shoutcastInfo += nl + getString(R.string.metadata_peak_listeners, peakListeners);
                          shoutcastInfo += nl + getString(R.string.metadata_max_listeners, maxListeners);
                          shoutcastInfo += nl + getString(R.string.metadata_bitrate, bitrate);
                      }
                      else {
                          trackInfoTitle = item.title;
                      }

                      trackInfoShoutcast = shoutcastInfo;

                      // Streams carry no artist, album or year, so those sections are hidden.
                      trackInfoArtist = "";
                      trackInfoAlbum = "";
                      trackInfoYear = "";
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);  // Track Info
                      isNewHtml(item.uri);
                  }
              }
            );
        }
    }

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by the which argument. Back
        // or an outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    // Hands a loaded or expanded playlist to the audio service, keeping its current track.
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens unless both the service and the new list exist. A service with no list
        // simply takes the new one.
        if (audioService != null && newList != null) {
            Playlist existingList = audioService.getPlaylist();
            if (existingList != null) {
                Playlist.prepare();

                // When the service's list does not match this screen's list, the new list is
                // adopted only if it is the same playlist as the service's; otherwise the service
                // keeps its own list.
                if (!existingList.matches(playlist)) {
                    if (!existingList.isSameAs(newList)) {
                        return;
                    }
                    int index = existingList.getCurrentIndex();
                    // The current index is trusted only if it points at the service's current
                    // item. Otherwise the new list is searched by item, then by uri, so the
                    // service stays on the track it is playing.
                    if (index == -1 || !AudioItem.areSame(existingList.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the swap.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    private void updatePlayPauseButtons(boolean isplaying) {
        // The pause button is shown only while playing this same playlist; otherwise play is
        // shown.
        boolean playing = (isplaying && isPlaybackActive());
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRefreshItem() {
        boolean refreshNow = false;
        // If the menu item exists, the spinner shows now and nothing stays pending. If not,
        // progressPending is set so onCreateOptionsMenu shows it later.
        if (refreshItem != null) {
            MenuItem item = refreshItem;
            android.support.v4.view.MenuItemCompat.expandActionView(item);
            progressPending = refreshNow;
        }
        else {
            refreshNow = true;
            progressPending = refreshNow;
        }
    }

    
//------------------------------------------------------------------------------
// Section:Expanding
//------------------------------------------------------------------------------

    private void expandPlaylist() {
        Playlist.PlaylistExpander expander;
        // The application context is used, so the expand request does not hold this activity.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93397.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93397_PlaylistManager.class);
        // The expander gets only the path, modes and owner. The built list is stored in the
        // manager as its starting point, and the resource ids in the intent supply the tracks.
        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93397/radio_playlist_461289_504518_93397";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio93397_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93397_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93397_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93397_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93397_track_types);

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93397_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the JSON file as well. The result arrives
        // as PLAYLIST_EXPANDED, or as an ERROR carrying ERROR_EXPANDING.
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshItem();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String names;
        // Only the three RingtoneManager types have names; anything else throws
        // IllegalArgumentException.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            names = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            names = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            names = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return names;
    }

    private String describeTrack(AudioItem item) {
        String fullPath = "";

        String title;
        // Title "Song" with artist "A" and year "1999" but no album gives "Song (A, 1999)". A
        // remote item adds a space and its uri. An item without a title falls back to its uri. The
        // result is always wrapped in the listening_to string.
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {

                        title += " ";
                    }
                    title += item.uri;
                }
                fullPath = title;
            }
            else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    fullPath = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, fullPath);
    }


    /**
     * Each run shows the service position, then queues itself again one second later on whichever
     * view it updated, but only while the service is playing. Once playback stops it must be
     * restarted by refreshNowPlaying.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder)binder;
            // The binder keeps a reference to the service; the service is read from it, not from
            // this activity.
            audioService = (AudioService)audioBinder.serviceRef.get();

            serviceBound = true;
            refreshNowPlaying();

            if (audioService != null) {
                // A service paused on this same playlist starts the blinking time display at once.
                if (isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this screen's list without
                // autoplay.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((AudioListAdapter)adapter).setPlaylist(servicePlaylist);
                    }
                }

                // This is the same one-shot autoplay rule as in refreshPlaylistList; whichever
                // runs first with both playlist and service clears the flags.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnResume = false;
                }
                else if (autoPlayOnResume) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    autoPlayOnResume = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)cacheBinder.serviceRef.get();

            cacheBound = true;

            // The shared cache file is selected first, then the per-screen cache file is merged
            // into it and deleted.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93397_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            cacheSession = null;

        }
    };

    private BlinkTimer blinker = new BlinkTimer(
          new Runnable() {
              @Override
              public void run() {
                  // Each tick flips the time text between visible and invisible, which gives the
                  // paused display its blink.
                  if (currentTimeView != null) {
                      currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                      blinkVisible = !blinkVisible;
                  }
              }
          }
    );

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's playlist, so events
            // from another list never change this display.
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                int playerType = intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // The state arrives as its enum name; valueOf needs an exact constant name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                // Stopped resets the seek bar and time, shows play, ends any blink with the time
                // left visible, and clears the title unless it already shows the no-track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Preparing already shows the pause button and the new title, and resets the
                // progress to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    break;

                case Playing:
                    // Playing calls refreshNowPlaying, which restarts the one-second progress
                    // updates.
                    refreshNowPlaying();
                    updatePlayPauseButtons(true);

                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    break;

                case Paused:
                    // Paused shows play and starts the blinking time display.
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }

                {
                    // After any state change the rows are redrawn so their indicators follow. The
                    // return skips the other action branches.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }
            }
            if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, 0 if missing, and updates the
                // seek bar when it is present.
                if (seekBar != null) {
                    int newPosition = 0;
                    newPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                }

                else {
                    int newPosition = 0;
                    newPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(newPosition));
                }
            }

            else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                String message = "";
                // An empty text shows the no-track string. While the service is stopped, new text
                // is blanked out if the title already shows something other than the no-track
                // string.
                if (text != null && text.length() != 0) {
                    message = text;

                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }
                else {
                    message = getString(R.string.no_track);
                }

                setTrackTitle(message);
            }

            else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");

                // An error message from the service replaces the title line; a null message leaves
                // the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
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
     * Runs on a background thread to bring the cache service's records for each playlist item in
     * line with the files on disk. The result is true when any record changed, and onPostExecute
     * then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * All state is read through this activity reference rather than the enclosing instance.
         */
        Radio93397 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioItem item;
            Boolean result = false;

            // Both the playlist and a bound cache service are needed; otherwise the result stays
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                boolean dataUsed = false;
                {

                    // Despite its name, isPlaying here means the service holds this playlist; the
                    // service's real play state is checked further down.
                    boolean isPlaying = false;
                    AudioItem current;
                    {
                        if (activity.audioService != null) {
                            boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                            isPlaying = isActive;
                            if (isActive) {
                                current = activity.audioService.getCurrentItem();
                            }
                            else {
                                current = AudioItem.empty();
                            }

                            int n = activity.playlist.size();
                            // The loop stops early once the task is cancelled.
                            for (int ix = 0; ix < n && !this.isCancelled(); ix++) {
                                item = activity.playlist.getItem(ix);
                                if (item != null) {
                                    String path = item.uri;
                                    boolean isCurrent = item.isSameAs(current);
                                    if (activity.audioCacheService.hasItem(path)) {
                                        CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                        CacheItem.CacheState state;

                                        // An item counts as available only if caching is enabled,
                                        // its record has a file path, and the file at that path
                                        // exists. A cached record whose file is gone loses its
                                        // cached flag.
                                        if (cacheItem.cached) {
                                            boolean dataAvailable = false;
                                            if (cacheEnabled) {
                                                dataAvailable = true;
                                                if (activity.audioCacheService != null) {
                                                    if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                                        String filePath = activity.audioCacheService.getFilePath(path);
                                                        File cacheFile = new File(filePath);
                                                        if (!cacheFile.exists()) {
                                                            dataAvailable = false;
                                                        }
                                                    } else {
                                                        dataAvailable = false;
                                                    }
                                                } else {
                                                    dataAvailable = false;
                                                }
                                            }

                                            if (!dataAvailable) {
                                                activity.audioCacheService.setItemFlag(path, false);
                                                dataUsed = true;
                                            }
                                        } else {
                                            state = cacheItem.state;
                                            // A DOWNLOADED record that is not flagged becomes
                                            // cached if its file is available, or goes back to
                                            // NONE if not.
                                            if (state == CacheItem.CacheState.DOWNLOADED) {
                                                boolean dataAvailable = false;
                                                if (cacheEnabled) {
                                                    dataAvailable = true;
                                                    if (activity.audioCacheService != null) {
                                                        if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                                            String filePath = activity.audioCacheService.getFilePath(path);
                                                            File cacheFile = new File(filePath);
                                                            if (!cacheFile.exists()) {
                                                                dataAvailable = false;
                                                            }
                                                        } else {
                                                            dataAvailable = false;
                                                        }
                                                    } else {
                                                        dataAvailable = false;
                                                    }
                                                }

                                                if (dataAvailable) {
                                                    activity.audioCacheService.setItemFlag(path, true);
                                                } else {
                                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                                }
                                                dataUsed = true;
                                            }
                                        }

                                        state = cacheItem.state;
                                        // With auto-download on, queued items that are
                                        // downloadable and not live streams start downloading.
                                        // Records marked PLAYING or STREAMING for any other item
                                        // are set to STOPPED.
                                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                                activity.audioCacheService.downloadFile(item.uri);
                                            }
                                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                            if (!isPlaying || !isCurrent) {
                                                activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                                dataUsed = true;
                                            }
                                        }
                                    }

                                    // The service's current item gets STREAMING, PLAYING or PAUSED
                                    // from the live service. Any other service state leaves it
                                    // untouched.
                                    if (isPlaying && isCurrent) {
                                        CacheItem.CacheState playState;
                                        if (activity.audioService.isPlaying()) {
                                            if (activity.audioService.isStreaming()) {
                                                playState = CacheItem.CacheState.STREAMING;
                                            } else {
                                                playState = CacheItem.CacheState.PLAYING;
                                            }
                                            activity.audioCacheService.setItemStatus(path, playState);
                                        } else if (activity.audioService.isPaused()) {
                                            activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                        } else {
                                            continue;
                                        }
                                        dataUsed = true;
                                    }
                                }
                            }

                        } else {
                            // Without the service only the file checks run. Every record that
                            // reaches the end of this branch counts as changed.
                            int n = activity.playlist.size();
                            for (int ix = 0; ix < n && !this.isCancelled(); ix++) {
                                item = activity.playlist.getItem(ix);
                                if (item != null) {
                                    String path = item.uri;
                                    if (activity.audioCacheService.hasItem(path)) {
                                        CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                        if (cacheItem.cached) {
                                            boolean dataAvailable = false;
                                            if (cacheEnabled) {
                                                dataAvailable = true;
                                                if (activity.audioCacheService != null) {
                                                    if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                                        String filePath = activity.audioCacheService.getFilePath(path);
                                                        File cacheFile = new File(filePath);
                                                        if (!cacheFile.exists()) {
                                                            dataAvailable = false;
                                                        }
                                                    } else {
                                                        dataAvailable = false;
                                                    }
                                                } else {
                                                    dataAvailable = false;
                                                }
                                            }

                                            if (dataAvailable) {
                                                continue;
                                            }
                                            activity.audioCacheService.setItemFlag(path, false);
                                        } else {
                                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                                continue;
                                            }
                                            boolean dataAvailable = false;
                                            if (cacheEnabled) {
                                                dataAvailable = true;
                                                if (activity.audioCacheService != null) {
                                                    if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                                        String filePath = activity.audioCacheService.getFilePath(path);
                                                        File cacheFile = new File(filePath);
                                                        if (!cacheFile.exists()) {
                                                            dataAvailable = false;
                                                        }
                                                    } else {
                                                        dataAvailable = false;
                                                    }
                                                } else {
                                                    dataAvailable = false;
                                                }
                                            }

                                            if (dataAvailable) {
                                                activity.audioCacheService.setItemFlag(path, true);
                                            } else {
                                                activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                            }
                                        }
                                        dataUsed = true;
                                    }

                                }
                            }
                        }
                    }
                }

                result = new Boolean(dataUsed);
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;

            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // The list is redrawn only when the task was not cancelled and it reported a change.
            Boolean result = (Boolean)resultObject;

            // true if any cache state changed
            if (!this.isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Handles the manager's answers. A loaded or expanded list replaces this screen's playlist,
     * takes the saved shuffle mode with repeat set to OFF, is synced to the service and shown. A
     * missing file leads to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean expandLocal = false;

            if ("com.pridetia.britishradio.Radio93397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // This is computed before the list is replaced. It is true when the service
                    // has no list or holds the same playlist as this screen, so only then is the
                    // new list pushed to the service.
                    boolean playingThis = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                    expandLocal = playingThis;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newList = Radio93397_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    // The manager's current list becomes this screen's playlist.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistList();

                    // A list just loaded is saved again, through the static holder, so the file
                    // and the manager hold the same object's state.
                    savePlaylist();

                    if (expandLocal) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshNowPlaying();

                    // Once the list is in place, a service paused on it starts the blinking time
                    // display.
                    if (audioService != null) {
                        if (isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.pridetia.britishradio.Radio93397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no saved list could be loaded, the list is built again from the resources.
                expandPlaylist();
            }

            else if ("com.pridetia.britishradio.Radio93397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingThis = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                    expandLocal = (playingThis);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio93397.this.getPlaybackMode();
                Playlist newList = Radio93397_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistList();

                    if (expandLocal) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden after an expansion whether or not a list came back.
                hideRefreshSpinner();
            }

            else if ("com.pridetia.britishradio.Radio93397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.pridetia.britishradio.Radio93397.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status comes as an enum name. Only ERROR_EXPANDING hides the spinner;
                // loading and saving errors change nothing on screen.
                String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(status);

                    switch (state) {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;

                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }
                }
            }
        }
    }

//------------------------------------------------------------------------------
// Section:Nested classes
//------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

}
