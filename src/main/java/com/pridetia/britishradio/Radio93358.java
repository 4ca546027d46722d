/*
 * Runs one radio playlist screen: a list of tracks with play, pause and stop controls, driving a
 * bound AudioService for playback and a bound AudioCacheService for downloads, while
 * Radio93358_PlaylistManager loads, saves and rebuilds the playlist in the background. onCreate
 * either builds the playlist at once from resource arrays or asks the manager for the saved JSON
 * copy, whose answer comes back through PlaylistManagerReceiver. onStart binds both services and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * the two must stay paired. Track info moves from the context menu to progress dialog 3, whose
 * onPrepareDialog starts a background task, then to info dialog 2. Ringtone requests carry
 * pendingRequestCode and pendingTrackIndex across the settings screen and permission dialogs.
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
 * Acts as the click listener for the control buttons and as the row click and context menu
 * listener that AudioListAdapter calls back. Service references, receivers and views are filled in
 * lazily by the lifecycle methods, so most members may be null at any point and are checked before
 * use.
 */
public class Radio93358
extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
     * of the "material" kind can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour last reported by onToolbarSwatchReady, also painted onto the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and shown again in
     * onCreate, and the Stopped and now-playing handlers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Filled from the binder in playlistConnection and null until the first connection; onDestroy
     * clears it. Every control path checks it, because play, pause and stop are sent as service
     * intents built from this instance's actions.
     */
    private AudioService audioService;
    /**
     * Registered in onStart only when null and unregistered and nulled in onStop, so the null
     * check is what stops a second registration.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. When it is null, the download and delete menu actions fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a reconciliation pass does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the info dialog layout, inflated in onCreateDialog(2), filled by onPrepareDialog(2)
     * and read by onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows. showTrackInfo or the non-stream task listener
     * fill them, and onSaveInstanceState and onCreate carry them across recreation so a reopened
     * dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3. A non-null value is saved as
     * "GettingTrackInfo", which makes onCreate treat the progress dialog as being restored. It is
     * cleared on result, on failure, on cancel and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose status request came back as bad HTML; isNewBadHtml
     * compares against it so that stream is not asked again. Declared volatile, so a write from
     * any thread is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe tracks that need expanding; this decides whether the
     * playlist goes through the manager's load, save and expand cycle or is built directly.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start that did not come from the notification extra. It is consumed at
     * most once, by whichever of updateTrackList or onServiceConnected sees both a playlist and a
     * service first.
     */
    private boolean autoPlayOnStart;
    /**
     * Set while the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, present only when refreshNeeded kept it in onCreateOptionsMenu.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was asked for while refreshItem did not exist yet;
     * onCreateOptionsMenu replays it once the menu is built. It is saved across recreation.
     */
    private boolean refreshPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all; it follows
     * playlistExpandable.
     */
    private boolean refreshNeeded;

    /**
     * True while dialog 2 is meant to be on screen. The dialog's OK and cancel listeners clear it,
     * and onPrepareDialog(2) fills nothing while it is false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheSlot;

    /**
     * These three views are looked up lazily. onStop nulls titleView and seekBar, so the next
     * update looks them up again instead of writing to stale views.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;

    /**
     * Looked up in onCreate and again in updatePlayPauseButtons if still null; play and pause are
     * shown one at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 marks "not resolved yet"; onCreate then reads the theme's accent colour. The share
     * fallback passes it to ThemeColors.getColorName.
     */
    int accentColor = -1;

    /**
     * Ringtone request in progress: the menu group (1 ringtone, 2 notification, 3 alarm) and the
     * track index, with -1 meaning none. They survive the trip through the settings screen and the
     * permission dialog and are reset when that flow ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast kept and reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Starting values only; applyThemeColors overwrites them from the toolbar theme or the swatch
     * colour.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound becomes true on connection; bindRequested marks a bind already issued but not
     * yet connected, so onStart does not bind twice. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The ringtone, notification and alarm entries appear in the track context menu only when
     * their flag is true; sharing is on by default.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink; blinkHandler flips it on each run.
     */
    private boolean blinkVisible = false;

    /**
     * Bound to the thread that constructs the activity. Task listeners post dialog changes through
     * it rather than touching dialogs directly.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh creation; -1 means none. It
     * outranks autoPlayOnStart and is cleared after its first use.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Row tap from the adapter; a negative index, which marks no row, is ignored before playTrack
     * is called.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if (trackIndex < 0) return;

        playTrack(trackIndex);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected decodes.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
    {
        // No playlist or an out-of-range index leaves the menu empty.
        if ( playlist == null ) return;
        if (!playlist.isValidIndex(trackIndex)) return;

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone needs telephony as well as the flag; a device whose phone type is NONE never
        // gets the entry.
        if (ringtoneEnabled && hasTelephony()) menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled) menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio93358_activity_title);
    }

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
     * Parent screen classes come from the string array resource rather than being fixed in code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the "material" kind.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed, the stored request moves on to
     * the storage permission step; if not, it is dropped. super runs for every code afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    // Both fields must still be set; a cancel or a finished flow resets them to
                    // -1, and then the result is ignored.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Play, pause and stop become intents to the bound service; prev
     * and next go to the service only when it is playing this playlist, and otherwise just move
     * the list's own selection. Shuffle and repeat toggle modes.
     */
    @Override
    public void onClick(View view)
    {
        if ( view == null ) return;

        int id = view.getId();
        if ( id == R.id.play )
        {
            if ( audioService != null )
            {
                // Before play the service is given this playlist and player type 3, so a tap
                // always plays from this screen's list even if the service held another one.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = 0;
                // Without a playlist, index 0 is sent.
                if ( playlist != null ) trackIndex = playlist.getCurrentIndex();

                play.putExtra( "com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex );
                play.putExtra( "com.pridetia.britishradio.extra.PLAYER_TYPE", 3 );
                startService( play );

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        }
        else if ( id == R.id.pause )
        {
            if ( audioService != null )
            {
                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService( pause );
            }
        }
        else if ( id == R.id.stop )
        {
            if ( audioService != null )
            {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService( stop );
            }
        }
        else if ( id == R.id.prev )
        {
            // isPlayingThisPlaylist is true only when audioService is non-null, so the service is
            // dereferenced here without its own check.
            if ( isPlayingThisPlaylist() )
            {
                Intent prev = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService( prev );
            }
            else
            {
                if ( playlist == null )
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // When the service is busy elsewhere or unbound, only the local selection moves
                // and the list redraws to show the new current row; nothing starts playing.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
        }
        else if ( id == R.id.next )
        {
            if ( isPlayingThisPlaylist() )
            {
                Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(next);
            }
            else
            {
                if ( playlist == null )
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
        }
        else if ( id == R.id.indicator_shuffle )
        {
            // Any mode other than SEQUENTIAL counts as on, so one tap turns it off.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if ( id == R.id.indicator_repeat )
        {
            // Cycles the repeat mode in three steps, for example OFF goes to ONE_TRACK, then
            // ALL_TRACKS, then back to OFF. Without a playlist the cycle starts from OFF, so the
            // first tap sets ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Decodes the track menu: the group id selects the action and the item id is the track index.
     * Groups 1 to 4 and 6 come from onCreateContextMenu and 11 to 19 are also accepted. Each known
     * group marks the item processed even when its guards skip all work, so super sees only
     * unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean processed = false;
        int index = item.getItemId();
        // An item id of -1 carries no track, so it goes straight to super.
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case 1: // set ringtone
                {
                    // Two gates run in order. Without system-settings write access the user is
                    // first sent to grant it, and onActivityResult resumes the request; with it,
                    // the storage permission step runs at once.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    processed = true;
                    break;
                }
                case 2: // set notification sound
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    processed = true;
                    break;
                }
                case 3: // set alarm sound
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    processed = true;
                    break;
                }
                case 4: // share
                {
                    if (shareEnabled)
                    {
                        String shareText = "";
                        Intent share = null;

                        // Share text comes from describeItem; if that is empty, the colour name of
                        // the accent fills the listening_to message. The chooser starts only when
                        // an item was found.
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                shareText = describeItem(audioItem);
                                if (shareText.length() == 0)
                                {
                                    String listeningTo = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
                                    shareText = listeningTo;
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareText);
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
                        if (share != null)
                        {
                            startActivity(share);
                        }
                    }
                    processed = true;
                    break;
                }
                case 11: // download file
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable())
                            {
                                if (!audioItem.type.isLiveStream())
                                {
                                    // Download and then play: a PendingIntent aimed at the audio
                                    // service carries the track index, player type, playlist id,
                                    // manager prefix and title, plus a nested PendingIntent that
                                    // reloads the saved playlist file. It is handed to the cache
                                    // service to fire when the download finishes.
                                    int requestCodeDialog = RequestCodes.next();

                                    Playlist currentPlaylist = playlist;
                                    String itemTag = audioItem.title;

                                    // create intent to start audio service
                                    //
                                    Intent playAudioIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                                    playAudioIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
                                    playAudioIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null) playAudioIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                                    playAudioIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93358_PlaylistManager.getActionPrefix());
                                    if (itemTag != null && !itemTag.isEmpty()) playAudioIntent.putExtra("com.pridetia.britishradio.extra.TITLE", itemTag);
                                    Intent loadPlaylistIntent = Radio93358_PlaylistManager.createLoadIntent(this, "Radio93358_playlist.json");
                                    // Each PendingIntent takes a fresh RequestCodes.next() code,
                                    // because the platform treats pending intents with the same
                                    // request code and equal intent as one and would reuse the
                                    // earlier one.
                                    PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                                    playAudioIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                    PendingIntent onFinish = PendingIntent.getService(this, requestCodeDialog, playAudioIntent, 0);

                                    // The direct call needs the bound cache service; otherwise the
                                    // same request goes out as a DOWNLOAD intent with AUTOPLAY
                                    // true and the completion intent attached.
                                    if (onFinish != null)
                                    {
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.startDownload(audioItem.uri, false, true, onFinish);
                                        }
                                        else
                                        {
                                            // download the file
                                            Intent download = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            download.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                            download.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                            download.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", onFinish);
                                            startService(download);
                                        }

                                        String eventName = getEventName();
                                        String activityTitle = getActivityTitleForAnalytics();
                                    }
                                    else
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    processed = true;
                    break;
                }
                // Same checks as group 11, without a completion intent; the fallback intent sends
                // AUTOPLAY false.
                case 12: // background download file
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable())
                            {
                                if (!audioItem.type.isLiveStream())
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                    else
                                    {
                                        // background download the file
                                        Intent download = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        download.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                        download.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                        startService(download);
                                    }
                                }
                            }
                        }
                    }
                    processed = true;
                    break;
                }
                case 13: // stop background download
                {
                    // Cancelling needs the bound cache service; there is no intent fallback here,
                    // so nothing happens while it is unbound.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    processed = true;
                    break;
                }
                // Groups 14 and 15 both play the chosen row.
                case 14: // play track
                case 15:
                {
                    playTrack(index);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    processed = true;
                    break;
                }
                // Pause takes effect only when the service holds this playlist and the chosen row
                // is its current track. Auto-play is switched off first so the service does not
                // resume on its own.
                case 16: // pause
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean itemInCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean itemInPlaylist = itemInCurrentPlaylist && playlist.isCurrentIndex(index);
                        if ( itemInPlaylist ) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pause);
                        }
                    }
                    processed = true;
                    break;
                }
                case 17: // stop
                {
                    if ( audioService != null && playlist != null){
                        boolean itemInCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean itemInPlaylist = itemInCurrentPlaylist && playlist.isCurrentIndex(index);
                        if ( itemInPlaylist ) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stop);
                        }
                    }
                    processed = true;
                    break;
                }
                // Rewinds the saved position. For the track now loaded in the service, playback
                // stops and the cached progress is set to 0. For any other row only the cached
                // progress is zeroed, which needs the cache service. The list redraws only if
                // something was reset.
                case 18: // reset track position
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean reset = false;
                        boolean itemInCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean itemInPlaylist = itemInCurrentPlaylist && playlist.isCurrentIndex(index);
                        if ( itemInPlaylist ) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                            reset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                            reset = true;
                        }

                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }

                    }
                    processed = true;
                    break;
                }
                // Removes the cached copy directly when the cache service is bound, otherwise
                // through a DELETE intent carrying the track URI.
                case 19: // delete downloaded file
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                // delete the file
                                Intent delete = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                startService(delete);
                            }
                        }
                    }
                    processed = true;
                    break;
                }
                // Remembers the item and opens progress dialog 3; onPrepareDialog(3) starts the
                // fetch, and its listener closes dialog 3 and opens dialog 2.
                case 6: // get track info
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            boolean isStream = audioItem.type.isLiveStream();

                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    processed = true;
                    break;
                }
            }
        }
        // Unknown groups and index -1 fall through to the base class.
        if (!processed)
        {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    /**
     * Creates the screen: inflates the controls, sets up the list, restores saved fields, then
     * either builds the playlist from resources or starts a load through the manager, and finally
     * applies theme colours. The services are not bound yet, because onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Broadcast receiver for player notifications
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93358_activity_title);

        // The controls layout is swapped into the stub. NO_ID keeps the id the inflated layout
        // already has, so later lookups by that layout's ids still work.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }


        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The layout must contain this list, since it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get the accent color (icon color)
        if ( accentColor == -1) accentColor = ThemeColors.getAccentColor(this);

        boolean reopeningDialog = false;
        // Restores what onSaveInstanceState wrote, under the same keys, including the spelling
        // "LastBad7Html".
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means the progress dialog was open; that forces an immediate
            // playlist load below.
            reopeningDialog = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean isReturningDetailActivity = false;

        Intent intent = getIntent();

        if (intent != null)
        {
            // The auto-play track is read only on a fresh creation; after a rotation it stays -1,
            // so the track does not start again.
            pendingAutoPlayTrack = savedInstanceState == null ?
                    intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // Arriving from the notification turns off start-up auto-play.
            isReturningDetailActivity = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = savedInstanceState == null && !isReturningDetailActivity;

        // When the manager is not already loading or expanding, this screen decides how to get its
        // playlist. Expandable lists are loaded from the saved JSON file with a one-day age limit,
        // or limit 0 when a track info dialog is coming back. Otherwise the playlist is built
        // synchronously from the four resource arrays and shown at once.
        if (!Radio93358_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable
                ( this,
                R.array.Radio93358_track_types,
                R.array.Radio93358_track_files
            );
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // load the saved playlist at once if a track info dialog is being restored
                loadPlaylist(!showingTrackInfo && !reopeningDialog ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander
                (
                    this
                );
                expander.path = "Radio93358/radio_playlist_461289_504518_93358";
                Playlist.PlaylistExpander resourceExpander = expander.withResources
                (
                    this,
                    R.array.Radio93358_track_files,
                    R.array.Radio93358_track_titles,
                    R.array.Radio93358_track_descriptions,
                    R.array.Radio93358_track_types
                );

                // Built lists get automatic expansion, the saved or current shuffle mode, repeat
                // OFF and this class as owner.
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                updateTrackList();
            }
        }
        else
        {
            // The manager is already busy, so no new request is made. On a fresh creation the
            // expandable flag is worked out again; after recreation the restored flags stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable
                (
                    this,
                    R.array.Radio93358_track_types,
                    R.array.Radio93358_track_files
                );
                refreshNeeded = playlistExpandable;
            }

            // An expansion in progress shows the spinner. The menu usually does not exist yet, so
            // showRefreshAction just records it in refreshPending.
            if (Radio93358_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // control the media stream with the media keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // getRotation returns a Surface rotation constant.
        if (display != null) displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take the primary colour from the toolbar theme; the swatch
        // callback calls it again with the real text colour.
        applyThemeColors(-1);
    }

    // Build a "human speakable" String description of an AudioItem
    //
    private String describeItem(AudioItem audioItem)
    {
        // Example: title "Song", artist "A", album "B", no year gives "Song (A, B)"; a remote item
        // then gets " " and its URI appended. With no title, only the URI is used. Every result,
        // even an empty one for a null item, is passed through the listening_to format.
        String description = "";

        if (audioItem != null)
        {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                description = itemTitle;

                if ( hasArtist || hasAlbum || hasYear )
                {
                    description += " (";
                    if ( hasArtist )
                    {
                        description += artist;
                        if ( hasAlbum ) description += ", " + album;
                        if ( hasYear ) description += ", " + year;
                    }
                    else
                    if ( hasAlbum )
                    {
                        description += album;
                        if ( hasYear ) description += ", " + year;
                    }
                    else
                    if ( hasYear )
                    {
                        description += year;
                    }
                    description += ")";
                }

                if (audioItem.isRemote())
                {
                    if ( description.length() > 0 ) description += " ";
                    description += audioItem.uri;
                }
            }
            else
            {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                {
                    description = audioItem.uri;
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Two managed dialogs. 2 is the track info sheet, whose OK and cancel both clear
     * showingTrackInfo. 3 is an indeterminate progress dialog; cancelling it cancels the running
     * task, drops the pending item and removes the dialog so the next show builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_note_dark)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        showingTrackInfo = false;
                    }
                })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // The cancel does its work only while a task is recorded; after a result
                        // the fields are already null.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
        }

        // Unknown ids go to the base class.
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share is pinned to the toolbar with its own icon when enabled,
     * otherwise removed. Refresh is kept only when refreshNeeded, and a spinner asked for before
     * the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if ( showShareAction ) {
            MenuItem item = menu.findItem(R.id.share);
            if ( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( item != null ) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends in the base class's three-argument overload rather than the single-argument one.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position before rebuilding the playlist.
     * The repeat items count as handled only when a playlist exists. The shuffle items change the
     * mode but stay unhandled, so super also sees them. Share builds its text from the service
     * when it has a track, otherwise from the list's current item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;
        int id = item.getItemId();
        if (id == R.id.refresh)
        {
            savePlaylistPosition();

            expandPlaylist();

            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();

            processed = true;
        }
        else
        if (id == R.id.stop)
        {
            if ( audioService != null )
            {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService( stop );
            }
            processed = true;
        }
        else
        if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        }
        else
        if (id == R.id.repeat_mode_off)
        {
            if ( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        }
        else
        if (id == R.id.repeat_mode_single)
        {
            if ( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        }
        else
        if (id == R.id.repeat_mode_all)
        {
            if ( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        }
        else
        if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else
        if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else
        if (id == R.id.share)
        {
            String shareText = "";

            if (audioService != null && audioService.hasCurrentTrack())
            {
                String currentTitle = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title. A remote item's URI is
                // still appended, so the text may hold only the URI.
                if (currentTitle != null && currentTitle.length() > 0)
                {
                    String noTrackString = getString(R.string.no_track);
                    if ( !currentTitle.equals(noTrackString) ) shareText = getString(R.string.listening_to, currentTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null && audioItem.isRemote())
                {
                    if (shareText.length() > 0) shareText += " ";
                    shareText += audioItem.uri;
                }
            }
            else
            {
                // Index -1 means nothing is selected; the text then stays empty and the
                // colour-name fallback below is used.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeItem(audioItem);
                }
            }

            if (shareText.length() == 0)
            {
                String listeningTo = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
                shareText = listeningTo;
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(share);

            processed = true;
        }

        if (!processed)
        {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * The scroll position is saved on every pause, so updateTrackList can scroll back to the same
     * row.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For 2, every field that is empty hides
     * its heading, divider and text. For 3, the fetch for pendingItem starts, by a route that
     * depends on whether the item is a live stream, a bundled asset or another URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Nothing is filled when the dialog was not meant to be shown or its view was
                // never inflated.
                if (!showingTrackInfo || trackInfoView == null) break;

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0)
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once could be clamped to the old content height.
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }

                break;
            }
            case 3:
            {
                final AudioItem audioItem = pendingItem;
                // With no pending item, for example after a cancel, the dialog has nothing to wait
                // for. Its removal is posted rather than done while the dialog is still being
                // prepared, and the method returns at once.
                if ( audioItem == null ) {
                    if (uiHandler != null) uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                    return;
                }

                // Live streams get only server status. A URI equal to lastBadHtml skips the
                // request and shows empty status at once.
                if (audioItem.type.isLiveStream())
                {
                    if (isNewBadHtml(audioItem.uri))
                    {
                        pendingItem = audioItem;
                        StreamMetadataTask.Listener handler = new StreamMetadataTask.Listener()
                        {
                            @Override
                            public void onMetadataLoaded(ShoutcastInfo info, String badHtml)
                            {
                                // A non-null badHtml counts as failure whatever the info holds.
                                if (badHtml != null) onFail(); else onResult(info);
                            }

                            public void onFail()
                            {
                                // remember the stream so its status page isn't requested again
                                lastBadHtml = audioItem.uri;
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }

                            public void onResult(ShoutcastInfo info)
                            {
                                showTrackInfo(audioItem, info);
                            }
                        };
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(handler);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(audioItem.uri);
                    }
                    else
                    {
                        ShoutcastInfo info = ShoutcastInfo.empty();
                        showTrackInfo(audioItem, info);
                    }
                }
                else // not a live stream
                {
                    // Files and assets get tag details. The shared listener falls back to basic
                    // item info when details is null, and otherwise writes the four tag fields and
                    // a blank stream block.
                    pendingItem = audioItem;
                    TrackInfoTask.Listener handler = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfoLoaded(AudioItem details)
                        {
                            if (details == null) onFail(); else onResult(details.title, details.album, details.artist, details.year);
                        }

                        public void onFail()
                        {
                            showTrackInfo(audioItem, null);
                        }

                        public void onResult(final String title, final String album, final String artist, final String year)
                        {
                            // The task fields are cleared at once, but the dialog swap waits for
                            // the UI handler.
                            trackInfoTask = null;
                            pendingItem = null;

                            if (uiHandler != null) uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);

                                    // An empty or missing tag title falls back to the playlist
                                    // title.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };
                    // Bundled assets are opened from the APK's asset folder; other URIs go to
                    // StreamInfoTask.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(handler);
                        trackInfoTask = assetTask;

                        try
                        {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String filePath = fileName;
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                            // or empty folder keeps "a.mp3".
                            if ( folder != null && !"".equals(folder) ) filePath = folder + "/" + fileName;

                            AssetFileDescriptor assetFD = getAssets().openFd(filePath);

                            assetTask.execute(assetFD);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            if (uiHandler != null) uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                    }
                    else
                    {
                        StreamInfoTask streamTask = new StreamInfoTask(handler);
                        trackInfoTask = streamTask;
                        streamTask.execute(audioItem.uri);
                    }
                }
                break;
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ones requestRingtonePermission used. A grant applies the
     * matching sound type to pendingTrackIndex; a denial does nothing. Both pending fields are
     * reset whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable playlist, the manager's status decides the next step: EXPANDED
     * starts a rebuild, SAVED reloads the file with a one-day age limit, and any other status
     * leaves the list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio93358_PlaylistManager.getStatus(this);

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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Flags that a non-configuration instance is being handed over; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. pendingItem is saved only when set, and its
     * presence is what tells onCreate a progress dialog was open.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        AudioItem pendingItem = this.pendingItem;
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is up; otherwise
        // no offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and player type 3 unless a bind is active or
     * pending, and binds the cache service on every start, matching the unconditional unbind in
     * onStop. It registers the three local receivers when absent, then refreshes the controls,
     * which does nothing while audioService is still null.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ( !serviceBound && !bindRequested )
        {
            bindRequested = true;

            Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra( "com.pridetia.britishradio.extra.PLAYER_TYPE", 3 );
            bindService( playIntent, playlistConnection, Context.BIND_AUTO_CREATE );
        }
        bindService( new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE );

        if ( audioReceiver == null )
        {
            // The receivers use LocalBroadcastManager, so they get only broadcasts sent inside
            // this process through the same manager.
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null ) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if ( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93358.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds, unregisters, stops the timed UI work and drops
     * cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if ( playlistExpandable && !Radio93358_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The audio service is unbound only after a connection; a bind still waiting leaves
        // bindRequested set.
        if ( serviceBound )
        {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if ( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress updates and the paused blink stop with the screen; onStart's refresh and
        // the next service connection start them again.
        if ( timeView != null )
        {
            timeView.removeCallbacks(progressUpdater);
        }
        if ( blinkTimer != null )
        {
            blinkTimer.stop();
        }

        // These are looked up again on the next use, which also lets refreshPlaybackUi set the
        // title again.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears refreshPending, so a busy manager is shown again only
        // by a new request.
        hideRefreshAction();
    }

    /**
     * A background of -1 means the swatch had no colour, and the controls keep their colour. The
     * text colour always goes to applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when both the service and this playlist exist and Playlist.isSameAs matches them,
     * so callers may treat true as proof that audioService is non-null.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isThis = false;
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) isThis = true;
        }
        return isThis;
    }

    /**
     * Brings the control bar in line with the service, but only while it plays this playlist. The
     * title is set only when titleView was dropped, by onStop or playTrack. Position -1 shows
     * "0:00". While playing, one progressUpdater chain is restarted a second later, and the
     * earlier one is removed first so two chains never run.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, stores its name under
     * REPEAT_MODE in the shared audio preferences, and shows the message when one is given; menu
     * items pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if ( audioService != null ) audioService.setRepeatMode(mode);

        if ( playlist != null ) playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes the preferences synchronously on this thread.
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
        {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are skipped. The single Toast is created with empty text and then
     * reused.
     */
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

    /**
     * Sets the mode on the local playlist and on the service's playlist object, which may be a
     * different instance, and stores it under PLAYLIST_MODE, the key getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if ( playlist != null ) playlist.shuffleMode = mode;

        Playlist audioServicePlaylist = null;
        if ( audioService != null ) audioServicePlaylist = audioService.getPlaylist();

        if ( audioServicePlaylist != null ) audioServicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
        {
            showToast(message);
        }
    }

    /**
     * -1 means take the primary colour from the toolbar theme; if that attribute is missing,
     * primaryColor keeps its previous value. Any other value is the primary itself. The secondary
     * colour is worked out from the same theme, and the primary tints the play, pause and stop
     * icons and colours the title and time text.
     */
    private void applyThemeColors(int playlistItemColor)
    {
        ImageView imageView;

        if ( playlistItemColor == -1 )
        {
            int playlistTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if ( playlistTheme != 0 )
            {
                playlistItemColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, playlistTheme));
                primaryColor = playlistItemColor;
            }
        }
        else
        {
            primaryColor = playlistItemColor;
        }
        secondaryColor = primaryColor;

        // secondary color depends on the primary color
        //
        int playlistTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if ( playlistTheme != 0 )
        {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, playlistTheme), primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and replaces its colour with the primary.
        if ( imageView != null ) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if ( imageView != null ) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if ( textView != null ) textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if ( textView != null ) textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if ( imageView != null ) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Second gate for ringtone, notification and alarm sounds: storage write permission. If
     * granted, the sound is set at once and the pending fields reset. If not, the system request
     * goes out directly or after a rationale dialog, and the answer arrives in
     * onRequestPermissionsResult under the same code.
     */
    private void requestRingtonePermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request uses the stored code rather than the parameter,
                                // because this runs later from the dialog callback.
                                ActivityCompat.requestPermissions
                                (
                                    Radio93358.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode
                                );

                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, handler, cancelHandler);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Always gives "radio_event".
     */
    private static String getEventName()
    {
        String activityName = "Radio";
        return activityName.toLowerCase() + "_event";
    }

    /**
     * Selects the row and asks the service to play it. The item is read through the adapter, so
     * without an adapter, or without a service, only the selection changes. Auto-play is switched
     * off, the title view is dropped so the next refresh sets the title, and an unbound service is
     * bound with the same play intent.
     */
    private void playTrack(int index)
    {
        if (playlist != null) playlist.setCurrentIndex(index);

        AudioItem audioItem = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) audioItem = ((AudioListAdapter) adapter).getItem(index);

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass() );
            play.putExtra( "com.pridetia.britishradio.extra.TRACK_INDEX", index );
            startService( play );

            titleView = null;

            if ( !serviceBound )
            {
                bindRequested = true;

                bindService(play, playlistConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Preferences shared by name for the audio settings PLAYLIST_MODE and REPEAT_MODE; the
     * per-activity preferences from getPreferences hold the list position instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
    }

    private void setTrackTitle(String title)
    {
        // Stored even when the view is missing, so it is saved and shown again after recreation.
        statusText = title;

        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * The same handler serves OK and Cancel and tells them apart by the button constant; the
     * cancel handler covers back or outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler)
    {
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(cancelHandler);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The playlist goes to the manager through the static setter, and the intent carries only the
     * file name for the SAVE action.
     */
    private void savePlaylist()
    {
        Intent savePlaylist = new Intent("com.pridetia.britishradio.Radio93358.PlaylistManager.action.SAVE", null, this, Radio93358_PlaylistManager.class);

        savePlaylist.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93358_playlist.json");
        Radio93358_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    /**
     * Asks the manager to read the JSON file, passing the age limit in milliseconds. Results come
     * back as the LOADED and NOT_LOADED broadcasts that PlaylistManagerReceiver handles.
     */
    private void loadPlaylist (long maxAge)
    {
        Intent loadPlaylist = new Intent("com.pridetia.britishradio.Radio93358.PlaylistManager.action.LOAD", null, this, Radio93358_PlaylistManager.class);
        loadPlaylist.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93358_playlist.json");
        loadPlaylist.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylist);
    }

    private void setTimeText(String text)
    {
        if (timeView == null) timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setText(text);
    }

    private static String formatTime(int milliseconds)
    {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Sets a track as a system sound through SetRingtoneService. External storage must be mounted,
     * live streams are refused, and the phone ringtone type needs telephony, while notification
     * and alarm sounds do not. Each failure shows a toast naming the sound type.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(Radio93358.this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent setRingtoneService = new Intent(Radio93358.this, SetRingtoneService.class);
                            setRingtoneService.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneService.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneService.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneService);
                        }
                        else
                        {
                            Toast.makeText(Radio93358.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(Radio93358.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Radio93358.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(Radio93358.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants,
     * which are the only values callers pass.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return name;
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise refreshPending becomes
     * true, so a menu built later shows it; for example, called from onCreate before the menu
     * exists, it sets refreshPending.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        refreshPending = refreshItem == null;
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Clears the fetch state at once, then on the UI handler swaps progress dialog 3 for info
     * dialog 2. Stream status lines are added only when real info is given; a null or empty info
     * shows just the item title and description. Artist, album and year are always blanked here.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
    {
        pendingItem = null;
        trackInfoTask = null;

        if (uiHandler != null) uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(3);

                final String newLine = System.getProperty("line.separator");
                String shoutcastInfoText = "";
                // The comparison is by identity against the empty instance.
                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
                {
                    trackInfoTitle = audioItem.title;
                    String description = shoutcastInfo.getSongTitle();
                    if ( description.length() > 0 )
                    {
                        // Example: title "Radio One" with song "Tune" gives "Radio One", two line
                        // separators, then "Tune".
                        trackInfoTitle = audioItem.title + newLine + newLine + description;
                    }

                    // A status of 0 reads as offline and any other value as online; listener
                    // counts and bitrate follow, one per line.
                    shoutcastInfoText
                        = getString
                        (
                            shoutcastInfo.status != 0 ?
                                R.string.metadata_status_online
                                :
                                R.string.metadata_status_offline
                        )
                            + newLine
                            + getString
                        (
                            R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners,
                            shoutcastInfo.uniqueListeners
                        )
                            + newLine
                            + getString
                        (
                            R.string.metadata_peak_listeners,
                            shoutcastInfo.peakListeners
                        )
                            + newLine
                            + getString
                        (
                            R.string.metadata_max_listeners,
                            shoutcastInfo.maxListeners
                        )
                            + newLine
                            + getString
                        (
                            R.string.metadata_bitrate,
                            shoutcastInfo.bitrate
                        );
                }
                else
                {
                    trackInfoTitle = audioItem.title;
                }
                trackInfoShoutcast = shoutcastInfoText;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);

                isNewBadHtml(audioItem.uri);
            }
        });
    }

    /**
     * A null URI counts as not new. For example, once lastBadHtml holds a stream's URI, that
     * stream returns false and its status page is skipped.
     */
    private boolean isNewBadHtml(String url)
    {
        boolean isNew = url != null && !url.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Pause is visible only when the service is playing this playlist; in every other case play is
     * visible instead.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean thisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (thisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (thisPlaylist)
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
     * Rebuilds the playlist in the manager: a fresh list built by the expander with automatic
     * expansion, the current shuffle mode and repeat OFF is set as the manager's current playlist,
     * and the four resource ids and the file name go in the intent. SAVE_AFTER_EXPANDING asks the
     * manager to write the result, and the spinner stays until PLAYLIST_EXPANDED or an expanding
     * error.
     */
    private void expandPlaylist()
    {
        Intent expandPlaylist = new Intent("com.pridetia.britishradio.Radio93358.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93358_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander
        (
            this
        );
        expander.path = "Radio93358/radio_playlist_461289_504518_93358";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio93358_PlaylistManager.setCurrentPlaylist
        (
            expander.build()
        );

        expandPlaylist.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93358_track_files);
        expandPlaylist.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93358_track_titles);
        expandPlaylist.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93358_track_descriptions);
        expandPlaylist.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93358_track_types);

        expandPlaylist.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93358_playlist.json");
        expandPlaylist.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylist);

        showRefreshAction();
    }

    /**
     * Shows the current playlist by creating the adapter on first use or swapping its playlist,
     * then scrolls to the row saved by savePlaylistPosition. The one-shot auto-play runs only when
     * the service is known too.
     */
    private void updateTrackList()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter
            (
                this, this, this, playlist, R.layout.audio_list_row_radio93358
            ));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
        if (playlist != null && audioService != null)
        {
            // The explicit track outranks start-up auto-play. It plays only when the service is
            // stopped, or paused on another playlist, so a playing or paused session of this list
            // is left alone. Both one-shot flags are cleared whether or not anything played.
            if ( pendingAutoPlayTrack >= 0 )
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean thisPlaylist = playlist.isSameAs(audioServicePlaylist);

                // && binds tighter than ||, so this is the same test as the parenthesised one
                // below.
                if ( audioService.isStopped() || audioService.isPaused() && !thisPlaylist )
                {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if ( autoPlayOnStart )
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean thisPlaylist = playlist.isSameAs(audioServicePlaylist);

                if ( audioService.isStopped() || (audioService.isPaused() && !thisPlaylist) )
                {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Needs both a service and a new playlist. When the service already has a playlist,
        // Playlist.prepare runs first. If the service's list does not match this one but is the
        // same logical list, the service's current track is looked up in the new list, and its
        // playback state is copied over. A service list that is a different logical list makes the
        // method return without handing anything over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // is playing; otherwise the item is searched for by identity and then by URI,
                    // and -1 if none.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index not found leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Example: a stored "SHUFFLE" wins even when the playlist says SEQUENTIAL. The stored string
     * comes from mode.name() in setShuffleMode; valueOf would throw for any name that is not a
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        // The saved mode comes first, then the playlist's or the service's.
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
        {
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Registered for the ringtone-set and error broadcasts but takes no action on either.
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
            else
            if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Counts as having telephony unless the manager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as having it.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in the per-activity preferences. The row is what
     * updateTrackList scrolls back to.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( position == -1 ) position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * From API 23 changing system sounds needs the runtime write-settings grant; earlier versions
     * count it as granted.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * First gate for system sounds: stores the request, then explains. OK opens the system
     * write-settings screen for this package with request code 50, handled in onActivityResult;
     * Cancel, back and other buttons drop the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent enableWsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        enableWsIntent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        startActivityForResult(enableWsIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;
                    }
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, handler, cancelHandler);
    }

    /**
     * Updates the time text, and the seek bar when present, from the service. It reposts itself
     * every 1000 ms while the service is playing, so the chain ends by itself when playback stops.
     * Position -1 shows "0:00", and the seek bar clamps -1 to its minimum.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The repost goes on the seek bar's queue here but on timeView's in the other
                    // branch, and onStop removes it only from timeView.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(formatTime(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Handles the manager's answers. LOADED and EXPANDED adopt the manager's playlist with repeat
     * OFF and the current shuffle mode, sync it to the service and show it. LOADED also saves it
     * back and restarts the blink if paused. NOT_LOADED triggers a rebuild. Only an expanding
     * error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced, because it compares the service's list
                // with the old local one; a service with no playlist is also replaced.
                boolean replacePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio93358_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateTrackList();
                    savePlaylist();

                    if (replacePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // A paused session of this playlist gets its blinking time back after the
                    // reload.
                    boolean isPaused = audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
                    if (isPaused && blinkTimer != null) blinkTimer.start();
                }
            }
            else
            if ("com.pridetia.britishradio.Radio93358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, for example one older than the age limit, so the list is
                // built again from resources.
                expandPlaylist();
            }
            else if ("com.pridetia.britishradio.Radio93358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean replacePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio93358_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateTrackList();

                    if (replacePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.pridetia.britishradio.Radio93358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.pridetia.britishradio.Radio93358.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each run flips the time text between visible and invisible, so repeated runs from BlinkTimer
     * make it blink; it needs timeView already looked up.
     */
    private final Runnable blinkHandler = new Runnable()
    {
        @Override
        public void run()
        {
            if (timeView != null)
            {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Started when the service pauses this playlist and stopped on Preparing, Stopped and Playing,
     * each of which also forces the time text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(blinkHandler);

    /**
     * Reflects the service's broadcasts in the controls, ignoring everything while the service is
     * not playing this playlist, including when it is unbound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( !isPlayingThisPlaylist() ) return;

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");

                int type = intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

                // The state name from the broadcast must be a PlaybackState constant for valueOf
                // to succeed.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                    {
                        // Preparing already shows pause and resets the time, before any audio
                        // plays.
                        if ( audioService != null ) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if ( blinkTimer != null && timeView != null )
                        {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if ( seekBar  != null ) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        if ( seekBar == null ) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if ( seekBar != null ) seekBar.setProgress(0);
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if ( blinkTimer != null && timeView != null )
                        {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it is the no_track text, which
                        // stays.
                        if ( statusText != null )
                        {
                            String noTrackString = getString(R.string.no_track);
                            if ( !statusText.equals(noTrackString) ) setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // refreshPlaybackUi restarts the one-second progress chain for the new
                        // playing state.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        if ( blinkTimer != null && timeView != null )
                        {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if ( blinkTimer != null ) blinkTimer.start();
                        break;
                    }
                }

                // Any state change redraws the list so row icons follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
            else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // Both branches put the position from the extra, 0 if missing, into the time text;
                // the seek bar moves only when it has been looked up.
                if ( seekBar != null )
                {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is blanked while the service is
                // stopped, unless the title is already the no_track text.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    if ( audioService != null )
                    {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if ( playbackState == AudioService.PlaybackState.Stopped )
                        {
                            String noTrackString = getString(R.string.no_track);
                            if ( statusText != null && !statusText.equals(noTrackString) ) title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action))
            {
                // Errors replace the track title with the service's message; a missing message
                // changes nothing.
                String message = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    /**
     * Background pass that reconciles each playlist row's cache record with the files on disk and
     * with what the service is playing, reading everything through its activity field. It returns
     * whether any record changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio93358 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean cacheUpdated = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands as the
                    // item rows are compared with.
                    AudioItem currentTrack = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked before each row, so cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String key = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                        CacheItem.CacheState state;
                        if (activity.audioCacheService.hasItem(key))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            if (cacheItem.cached)
                            {
                                // A record flagged as cached loses the flag when caching is off,
                                // its path is empty, or the file at the service's path for that
                                // key no longer exists.
                                if (!cacheEnabled || activity.audioCacheService == null || cacheItem.filePath == null || cacheItem.filePath.length() == 0 || !new File(activity.audioCacheService.getFilePath(key)).exists())
                                {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    cacheUpdated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(key)).exists())
                                {
                                    activity.audioCacheService.setItemFlag(key, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                cacheUpdated = true;
                            }

                            state = cacheItem.state;
                            // Queued items start downloading when auto-download is on, except live
                            // streams and items that are not downloadable.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                if (!isServicePlaylist || !isCurrentTrack)
                                {
                                    // Prevent active look for items that aren't playing.
                                    //
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused; when stopped, its record is left as it was.
                        if (isServicePlaylist && isCurrentTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming()) state = CacheItem.CacheState.STREAMING;
                                else state = CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setItemStatus(key, state);
                                cacheUpdated = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                state = CacheItem.CacheState.PAUSED;
                                activity.audioCacheService.setItemStatus(key, state);
                                cacheUpdated = true;
                            }
                        }
                    }
                }
                else // no service
                {
                    // Without a service only the file checks run; play states are not touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String key = audioItem.uri;
                        if (activity.audioCacheService.hasItem(key))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            if (cacheItem.cached)
                            {
                                if (!cacheEnabled || activity.audioCacheService == null || cacheItem.filePath == null || cacheItem.filePath.length() == 0 || !new File(activity.audioCacheService.getFilePath(key)).exists())
                                {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    cacheUpdated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(key)).exists())
                                {
                                    activity.audioCacheService.setItemFlag(key, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                cacheUpdated = true;
                            }
                         }
                    }
                }
            }

            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Skips the redraw after a cancel or when nothing changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean cacheUpdated = (Boolean) result;
            if (!isCancelled() && cacheUpdated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

        public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
            }
        }

    /**
     * Binds the audio service. On connect it refreshes the controls, restarts the blink for a
     * paused session, and makes sure the service and this screen share a playlist. It then runs
     * the same one-shot auto-play as updateTrackList, so whichever of the two sees both a playlist
     * and a service first uses the flags.
     */
    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder holds a reference to the service, and its get() may give null; the checks
            // below allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            refreshPlaybackUi();

            // Restore blinking if paused
            //
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            // An empty service gets this playlist. If it already holds the same logical list, its
            // instance is taken over so screen and service share one object and the adapter shows
            // the service's state.
            if ( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist == null || servicePlaylist.size() == 0 )
                {
                    // The service has no playlist yet; hand it this one.
                    //
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if ( playlist.isSameAs(servicePlaylist) )
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if ( adapter != null ) adapter.setPlaylist(servicePlaylist);
                }
                if ( pendingAutoPlayTrack >= 0 )
                {
                    if ( audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist)) )
                    {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if ( autoPlayOnStart )
                {
                    if ( audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist)) )
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last value.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service, selecting "audio_cache.dat" and then calling mergeAndDelete with
     * the "Radio93358_cache.dat" name on every connection, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            // The service reference is used without a null check, so the binder must yield a live
            // service.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93358_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Drops the cache slot along with the bound flag; audioCacheService itself is kept.
            cacheSlot = null;
        }
    };


}
