/*
 * Shows a radio station's playlist in a RecyclerView with play, pause and stop controls, a
 * now-playing title and an elapsed-time label. The playlist is built from resource arrays or, when
 * it is expandable, loaded or expanded by the Radio93382_PlaylistManager service, which answers
 * with local broadcasts. onStart binds AudioService and AudioCacheService and registers the
 * receivers, and onStop undoes both. Commands go to AudioService as startService intents, and its
 * state comes back through AudioServiceReceiver, which redraws the controls and the list. Track
 * info runs progress dialog 3, then a background lookup, then dialog 2; setting a sound runs
 * write-settings, then storage permission, then SetRingtoneService.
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
 * Implements the adapter's item-click and context-menu callbacks as well as the controls' click
 * listener, so taps on rows, row menus and buttons all arrive at this one activity.
 */
public class Radio93382 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list on screen. PlaylistManagerReceiver replaces it with each loaded or expanded list.
     * onServiceConnected swaps in the service's own instance when both hold the same list, so the
     * activity and the service then share one current index and playback state.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it. It is also compared with the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;


    /**
     * Stays -1 until onCreate fills it from ThemeColors.getAccentColor. Share actions hand it to
     * ThemeColors.getColorName to build the fallback message.
     */
    int stationId = -1;

    /**
     * True when Playlist.isExpandable finds that the track arrays need expanding. It routes the
     * list through the playlist manager and turns on saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Read in onCreateOptionsMenu to decide whether the refresh item is kept or removed.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh animation is wanted before the menu item exists, so onCreateOptionsMenu
     * can start it once the item is found. It is also saved across recreation.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;

    /**
     * Asks for track 0 to be played once both the list and the service are present. It is set only
     * on a fresh start that did not come from the notification, and it is cleared after the first
     * attempt.
     */
    private boolean autoStartPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It takes
     * precedence over autoStartPending and is reset to -1 after one attempt.
     */
    private int autoPlayTrackIndex = -1;

    // Track info values, kept so the dialog can be rebuilt after rotation
    private View trackInfoView;
    /**
     * The six trackInfo strings are filled by showTrackInfo and read by onPrepareDialog for dialog
     * 2. They are also written to the saved instance state and read back in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    /**
     * Vertical scroll of the track info dialog. It is reset to 0 for each new dialog, read from
     * the live dialog in onSaveInstanceState, and applied again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is open; its OK and cancel handlers clear it. When restored as true, it
     * also makes onCreate load an expandable list with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Item whose info the progress dialog 3 is fetching. onPrepareDialog reads it to start the
     * lookup, showTrackInfo clears it, and it is parcelled across recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata lookup failed. It is volatile, so a write from
     * one thread is seen by reads on others. hasNewHtml compares against it, so that stream is not
     * queried again.
     */
    volatile String lastBadHtml;
    /**
     * The pending sound request (1 ringtone, 2 notification, 3 alarm) and the row it is for, kept
     * while a permission step is pending; -1 means nothing is pending. Both survive the trip to
     * the system settings screen and back through onActivityResult.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set when the framework asks for a retained instance, and cleared again in onPause.
     */
    private boolean retainingInstance;

    // Audio service and cache service
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. It can therefore
     * still hold the object after a disconnect, while serviceBound is false.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. The context-menu download, cancel and delete paths call
     * it directly when it is present, and fall back to startService intents otherwise.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered in onStart only when null, then unregistered
     * and nulled in onStop, so each start registers them once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;


    /**
     * Refreshed from PodcastPreferences.getPlayerType in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;
    /**
     * One Toast reused by showToast, so rapid mode changes replace the text instead of queuing
     * separate messages.
     */
    private Toast toast = null;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask playlistCacheTask;

    /**
     * Overwritten by applyThemeColors. themeColor tints the controls and also seeds
     * themeAccentColor.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * Background of the music_controls layout, taken from the toolbar swatch when that value is
     * not -1.
     */
    private int controlsBackgroundColor;



    /**
     * Class names for the parent lookup, read from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shared by every instance of the activity. isParentReachable asks it about the "material" key
     * for this activity.
     */
    private static ParentChecker activityHelper = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return Radio93382.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * audio_main has to provide the recycler, the music_controls stub and the contentAdLayout that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * serviceBindRequested is set before bindService, so onStart and playTrack do not bind twice
     * while a connection is pending. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * True when the service holds a list that isSameAs this one, whatever its playback state. The
     * receivers and controls use it to ignore service events about other lists.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Sends LOAD to the playlist manager with the JSON file name and the maximum age. The answer
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the list instead.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.pridetia.britishradio.Radio93382.PlaylistManager.action.LOAD", null, this, Radio93382_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93382_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Moves the list cursor first, so the row shows as current even when nothing plays. Playback
     * starts only when the adapter has a row at trackIndex and a service object exists; the
     * service then gets this playlist and a PLAY intent carrying the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        final AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // The same player type value 3 is also sent as the PLAYER_TYPE extra by the play
            // button and by the bind intent in onStart.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi fetch the service's
            // now-playing text again for the new track.
            trackTitleView = null;
            // After a disconnect the old service object is still set, so the same intent is used
            // to bind again. onServiceConnected then runs updatePlaybackUi.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Formats an item as the listening_to string around "title (artist, album, year)". Blank parts
     * are left out, and the parentheses are dropped when all three are blank. A remote item gets a
     * space and its URI appended. An item with no title falls back to its URI alone, and a null
     * item gives listening_to around an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Example: for title "Song", a blank artist, album "Live" and year "1999", the
                // last branch builds "Song (Live, 1999)". With only the year "1999" set, the
                // result is "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    }
                    else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // For a remote item, "Song (A)" with URI U becomes "Song (A) U". A local item
                // keeps just the formatted title.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else {
                // With a blank title the text is the URI alone. No remote suffix is added, so the
                // URI does not appear twice.
                final String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0)
                    text = audioItem.uri;
            }
        }
        // listening_to is a format string filled with the built text.
        return getString(R.string.listening_to, text);
    }

    /**
     * Menu group ids are the actions that onContextItemSelected switches on, and each item id is
     * the row index, so the handler knows which track was chosen. An out-of-range index adds
     * nothing, not even a header.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item. The share and sound entries
                // depend on the allow flags alone.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone radio, as reported by hasTelephony.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index from the adapter means no row and is ignored.
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        getAnalyticsEventCategory();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the list to the service and resends PLAY for the list's current index, or
            // for 0 when there is no list. With no service object, nothing happens.
            if (id == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventCategory();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this list, it moves the track itself. Otherwise only
                // the local cursor moves and the rows are redrawn, without starting playback.
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, which
                // getShuffleMode takes from the saved preference first.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves on from the playlist's current repeat mode.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // Without a playlist the switch starts from OFF, so a tap still saves
                    // ONE_TRACK and announces it.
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
    }


    /*
     * Context menu
     */

    private boolean ringtoneAllowed = false;
    /**
     * Each allow flag gates both the entry added in onCreateContextMenu and its handler here, so a
     * disallowed action does nothing even if its item arrives.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * False removes the share item from the options menu; true pins it to the toolbar with an
     * icon.
     */
    private boolean shareMenuVisible = true;

    /**
     * Display rotation recorded at creation time.
     */
    private int lastRotation = -1;

    /**
     * The item id is the row index and the group id is the action; an id of -1 or an unknown group
     * goes to the superclass. Sound groups 1 to 3 first need the write-settings grant. Without it
     * they detour through the system settings screen before reaching the storage permission step.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // The group number is passed on as the request code, and is later mapped
                        // to sound types 1, 2 and 4.
                        if (canWriteSettings())
                            requestWriteStoragePermission(1, itemId);
                        else
                            requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestWriteStoragePermission(2, itemId);
                        else
                            requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestWriteStoragePermission(3, itemId);
                        else
                            requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    break;

                // Shares the row's now-playing text. When that text comes back empty, the message
                // names the station through ThemeColors.getColorName instead.
                case 4:
                    if (shareAllowed) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String msg = buildNowPlayingText(audioItem);
                                final String message = msg.length() == 0 ?
                                    getString(R.string.listening_to, ThemeColors.getColorName(this, stationId)) : msg;
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Showing dialog 3 runs onPrepareDialog, which starts the lookup for
                            // pendingTrackInfoItem.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 11 to 19 act on downloadable, cached or current rows. Downloads skip live
                // streams.
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download the track, then start playback through a pending intent
                            final int autoRequestCode = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;

                            // The PLAY intent carries what the service needs to play the row once
                            // the file has downloaded. That is the index, the player type, the
                            // playlist id, the manager prefix, the title, and a PendingIntent that
                            // reloads this playlist's JSON file.
                            final Intent autoPlayIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", itemId);
                            autoPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93382_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                autoPlayIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);

                            final Intent playlistLoadIntent = Radio93382_PlaylistManager.createLoadIntent(this, "Radio93382_playlist.json");
                            autoPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                            final PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoRequestCode, autoPlayIntent, 0);

                            if (autoPlayPendingIntent != null) {
                                // A bound cache service receives the PendingIntent directly.
                                // Otherwise a DOWNLOAD intent carries the URI, the autoplay flag
                                // and the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);

                                    startService(downloadIntent);
                                }
                                getAnalyticsEventCategory();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;

                // The same download without autoplay; the intent path sets AUTOPLAY to false
                // explicitly.
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                                return true;
                            }

                            final Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;

                // Cancelling needs the bound cache service and has no intent fallback, so without
                // the service this group ends at the final return true.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                // Both groups simply play the row.
                case 14:
                case 15:
                    playTrack(itemId);
                    getAnalyticsEventCategory();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause here, and stop in group 17, act only when the row is the current track of
                // the list the service is playing. Otherwise nothing is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }
                    break;

                // Resets the row's saved progress to 0, stopping playback first when the row is
                // the current track. The list is redrawn only when something changed and the
                // adapter exists.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
                            updated = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
                            updated = true;
                        }

                        if (updated) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Deletion goes through the bound cache service, or through a DELETE intent
                // carrying the URI when the service is not bound.
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Let the cache service do the deletion
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }

                            final Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // A known group that breaks out without acting, such as a disallowed sound type, is
            // still reported as handled here.
            return true;
        }
        return super.onContextItemSelected(item);
    }


    /*
     * Playback
     */

    private BlinkTimer blinkToggle = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the time when timeVisible is set and then flips the flag, so
            // successive ticks alternate between visible and invisible. The timer is started while
            // paused, and stopped on other states and in onStop.
            if (timeCurrentView != null) {
                final int visibility = Radio93382.this.timeVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });


    /**
     * Which visibility the next blink tick applies.
     */
    private boolean timeVisible = false;
    /**
     * Created along with the activity on the main thread, so runnables posted from the task
     * callbacks run there.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second and reposts itself only while isPlaying is true, so the loop
     * ends by itself on pause or stop. updatePlaybackUi starts it and onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00 instead of being formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    showsProgress();
                    final int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /*
     * Track info
     */

    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // Called by the lookup listeners. It clears the task and the pending item at once, then
        // posts the rest to the main handler. There the progress dialog is removed, the trackInfo
        // fields are recomputed and dialog 2 is shown.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio93382.this.removeDialog(3);

                    // ShoutcastInfo.empty() is compared by identity, so only that exact object
                    // selects the plain branch; any other result shows the station block.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");

                        String shoutcastInfoValuesText;
                        String titleValueText = audioItem.title;
                        // A song title from the stream goes under the item title after a blank
                        // line, for example "Station", a blank line, then "Song".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            titleValueText = titleValueText + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        }
                        trackInfoTitle = titleValueText;

                        String statusText = getString(shoutcastInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                            + lineSeparator;

                        String currentListenersValueText = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                            + lineSeparator;

                        String peakListenersValueText = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                            + lineSeparator;

                        String maxListenersValueText = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                            + lineSeparator;

                        String bitrateValueText = getString(R.string.metadata_bitrate,  shoutcastInfo.bitrate);

                        // The block has five lines: status, current and unique listeners, peak,
                        // maximum, and bitrate, with no separator after the last line.
                        shoutcastInfoValuesText =
                            statusText +
                                currentListenersValueText +
                                peakListenersValueText +
                                maxListenersValueText +
                                bitrateValueText;
                        trackInfoShoutcast = shoutcastInfoValuesText;
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are the item's own: a file's tags, none for a stream.
                    trackInfoArtist = audioItem.artist;
                    trackInfoAlbum = audioItem.album;
                    trackInfoYear = audioItem.year;
                    trackInfoDescription = audioItem.description;

                    // A new dialog starts at the top; only a recreated dialog keeps a saved scroll
                    // position.
                    Radio93382.this.trackInfoScrollY = 0;
                    Radio93382.this.showingTrackInfo = true;
                    Radio93382.this.showDialog(2);
                    Radio93382.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }


    /*
     * AudioService
     */

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service object from the binder, marks it bound and redraws, then reconciles
        // the playlists. An empty service gets this list. A service on the same list keeps its own
        // instance, which becomes this activity's and the adapter's list, so index and state stay
        // in step. A service on a different list is left alone.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            showsProgress();
            updatePlaybackUi();

            // A service already paused on this list when it connects restarts the blink that
            // onStop stopped.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkToggle != null) {
                    blinkToggle.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoStartEnabled());
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAutoStartEnabled());
                        isAutoStartEnabled();

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                isAutoStartEnabled();

                // An explicit auto-play index from the launching intent wins over the general
                // auto-start. Both flags are cleared so playback starts only once. As in
                // refreshPlaylistView, only a stopped service, or one paused on a different list,
                // is started.
                boolean hadAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: a service paused on this same list gives mayStart false, so reopening
                // the screen does not restart the track. A service paused on another list gives
                // true.
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !hadAudioServicePlaylist);
                if (autoPlayTrackIndex >= 0) {
                    if (mayStart)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending) {
                    if (mayStart)
                        playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the shared audio_cache.dat is selected, and then the activity's own
     * Radio93382_cache.dat is passed to mergeAndDelete, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93382_cache.dat");
            isAutoStartEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cache session does not outlive the connection.
            cacheServiceBound = false;

            cacheSession = null;
            isAutoStartEnabled();
        }
    };

    /**
     * Maps sound types 1, 2 and 4 to their names; any other value throws IllegalArgumentException.
     * Request types 1, 2 and 3 arrive here as 1, 2 and 4.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }


    /*
     * Misc
     */

    private static String getAnalyticsEventCategory() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean isSeekable() {
        return false;
    }

    private static boolean showsProgress() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Fixed at false, so every setAutoPlay call given this value turns the service's auto-play
     * off. Playing on launch is driven by autoStartPending and autoPlayTrackIndex instead.
     */
    private static boolean isAutoStartEnabled() {
        return false;
    }

    /**
     * Fixed at OFF. PlaylistManagerReceiver applies it to every list the manager delivers.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * One named preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list position and
     * current track are kept separately, in getPreferences.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Registered for state, position, now-playing text, track change and error broadcasts.
     * Anything that arrives while the service holds another list is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistPlaying())
                return;

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

                // STATE carries a PlaybackState name, and valueOf maps it back to the enum
                // constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's title and the pause button, stops any blink,
                    // and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkToggle != null && timeCurrentView != null) {
                            blinkToggle.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // Stopped resets the seek bar, looking it up first if its reference was
                    // cleared, and shows the play button.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkToggle != null && timeCurrentView != null) {
                            blinkToggle.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it does not already show the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the title, the time and the poller through
                    // updatePlaybackUi.
                    case Playing:
                        isSeekable();
                        showsProgress();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkToggle != null && timeCurrentView != null) {
                            blinkToggle.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkToggle != null) {
                            blinkToggle.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so their play markers follow the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION is in milliseconds and defaults to 0. It moves both the seek bar
                // and the time label.
                if (seekBar != null) {
                    final int milliseconds = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(milliseconds);
                    setTimeText(TimeFormatter.format(milliseconds));
                }
                else {
                    showsProgress();
                    final int milliseconds = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(milliseconds));
                }
            }
            else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A real text that arrives while the
                // service is stopped blanks the title, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
                && "com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast that carries a message changes the title. TRACK_CHANGED
                // matches no branch.
                final String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded list is adopted without moving the
     * service's current track, then saved again. An unloaded list starts an expansion. An expanded
     * list is adopted and the refresh animation ends, and ERROR with ERROR_EXPANDING also ends the
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                /*
                 * The playlist has been loaded. Update the UI but keep the
                 * same current track so we don't interrupt playback.
                 */

                boolean hadAudioServicePlaylist = false;
                // Records, before the swap, whether the service has no list or has this same list.
                // Only in that case is the new list handed to it again below.
                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    hadAudioServicePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes are read before the field is replaced, because getShuffleMode falls
                // back to the current list's mode when no preference is saved.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Radio93382_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the view refresh, so the new list already carries the service's
                    // current index and playback state when the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Save it again to preserve the current track
                    savePlaylist();

                    if (hadAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekable();
                    showsProgress();
                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkToggle != null) {
                            blinkToggle.start();
                        }
                    }
                    isAutoStartEnabled();
                }
            }
            else if ("com.pridetia.britishradio.Radio93382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that can't be loaded from the JSON file is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.pridetia.britishradio.Radio93382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean hadAudioServicePlaylist = false;
                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    hadAudioServicePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Radio93382_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (hadAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoStartEnabled();
                }

                // Runs whether or not a list came back.
                stopRefreshAnimation();
            }
            else if (!"com.pridetia.britishradio.Radio93382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.pridetia.britishradio.Radio93382.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // STATUS carries a PlaylistStatus name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoStartEnabled();
        }
    }

    /**
     * Set and cleared by the cache connection callbacks and in onStop.
     */
    private boolean cacheServiceBound;

    // Keeps the current track of the service playlist when a matching playlist replaces it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only the current track carries over, and without a service or a new list nothing
        // happens. If the service has no list at all, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            final Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();

                // Compares against the list shown so far. When it matches, the index work is
                // skipped and only the playback state is copied.
                if (!audioServicePlaylist.matches(playlist)) {
                    // A service list that is not the same list as the new one is left untouched,
                    // and the method returns without handing the new list to the service.
                    if (!audioServicePlaylist.isSameAs(newPlaylist))
                        return;

                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when its item equals the item
                    // the service is playing. Otherwise the playing item is looked up in the new
                    // list, first by item and then by URI. Example: index 4 holds X while Y plays,
                    // and Y sits at 2 in the new list, so 2 is used.
                    if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end, leaves the new list's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The SAVE intent carries only the file name. The list itself reaches the manager through
     * setCurrentPlaylist, which is set just before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.pridetia.britishradio.Radio93382.PlaylistManager.action.SAVE", null, this, Radio93382_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93382_playlist.json");
        Radio93382_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The saved mode, then the playlist's, then the service's, and SEQUENTIAL when none exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences activityPreferences = getActivityPreferences();
        final String savedMode = activityPreferences != null ? activityPreferences.getString("PLAYLIST_MODE", null) : null;
        // setShuffleMode writes mode.name(), which valueOf reads back here; any other stored
        // string makes valueOf throw.
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Needs recyclerView. The first call creates the adapter with this activity as both the click
     * and the context-menu listener; later calls only swap in the current list. It then scrolls to
     * the row saved by savePlaybackState, and makes the single auto-play attempt once the service
     * is also present.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93382);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without the service, the pending auto-play is kept for onServiceConnected, which applies
        // the same test.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean hadAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // list, so ongoing playback is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !hadAudioServicePlaylist))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                autoStartPending = false;
            }
            else if (autoStartPending) {
                boolean hadAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !hadAudioServicePlaylist))
                    playTrack(0);
                autoStartPending = false;
            }

        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none. With a list, it also stores the
     * playback state name and the current index. commit writes synchronously, before onPause
     * returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION)
                firstItem = 0;

            final SharedPreferences activityPreferences = getPreferences(MODE_PRIVATE);
            if (activityPreferences != null) {
                final SharedPreferences.Editor preferencesEditor = activityPreferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * True for any non-null URI other than the last stream that failed. It is false for null, so a
     * null URI never starts a stream lookup.
     */
    private boolean hasNewHtml(String fileName) {
        return fileName != null && !fileName.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name. The service maps the name to a path, and
     * whether a file exists there decides the result.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Before Android 6.0 there is no runtime grant for system settings, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean rc = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rc = Settings.System.canWrite(this);
        }

        return rc;
    }

    /**
     * Both buttons go to the same listener, which tells them apart by button id. Cancelling with
     * back or an outside tap goes to cancelListener instead.
     */
    private void showOptionsDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request first, because the answer arrives later in onActivityResult with
     * request code 50, after the user returns from the system screen. Refusing or cancelling
     * clears it.
     */
    private void requestWriteSettingsPermission(final int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;

        final String message = getString(R.string.write_settings_permission_request);
        showOptionsDialog(message,
            // Result
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int buttonId) {
                    switch (buttonId) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data URI names this package, so the settings screen opens on its
                            // entry.
                            intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            // Cancel
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * The sound request number doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set. If the permission is already
     * granted, the sound is set at once and the pending values are cleared; otherwise the
     * rationale dialog or the system prompt takes over.
     */
    private void requestWriteStoragePermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Check to see if we should provide additional explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showOptionsDialog(message,
                    // Result
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int buttonId) {
                            switch (buttonId) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Radio93382.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    // Cancel
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Execute the desired action without a permission dialog
            switch (requestCode) {
                // Request 3 (alarm) becomes sound type 4, matching getSoundTypeName.
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;

                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;

                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Needs mounted external storage, a list, and a valid row whose item is not a live stream; a
     * ringtone also needs telephony. Each failure shows a toast giving the reason. Success hands
     * the item, the folder and the type to SetRingtoneService.
     */
    private void setAsRingtone(int listIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
                if (audioItem != null) {
                    // A live stream can't be set as a sound
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Setting as a ringtone requires telephony
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An empty result array counts as denied. The pending values are cleared whatever the outcome,
     * including for codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves everything needed to rebuild the track info dialog and the refresh state after
     * recreation. onCreate reads these keys back, not onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog view, so the saved value is current even if the
        // user scrolled after the dialog opened.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        // refreshInProgress is stored under StartProgressWhenActionReady, and onCreate restores it
        // from that key.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the framework is retaining an instance across a configuration change; onPause
     * clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The pause button shows only when the caller says playback is active and the service holds
     * this list; every other case shows play. Each button is looked up when its reference is null.
     */
    private void updatePlayPauseButtons(boolean playActionVisible) {
        boolean isPlaylistPlaying = playActionVisible && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaylistPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaylistPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * -1 means the primary color is taken from the toolbar theme; if that attribute does not
     * resolve, themeColor keeps its previous value. The accent color comes from the same theme.
     * themeColor tints the play, pause and stop icons and colors the title and time text.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
                themeColor = color;
            }
        }
        else {
            themeColor = color;
        }

        themeAccentColor = themeColor;
        final int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId), themeColor);
        }

        final ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        final TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(themeColor);
        final TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(themeColor);
        final ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The text is stored first, so it is kept even when the view is missing. The view is looked up
     * again if its reference was cleared.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Acts only when the service holds this list. With a current track it shows the time, sets the
     * title if the view reference was cleared, and restarts the once-a-second poller; without one
     * it shows 0:00. The buttons then follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int milliseconds = audioService.getPosition();
                setTimeText(milliseconds != -1 ? TimeFormatter.format(milliseconds) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first keeps a single poller running when this is called again while
                    // polling is already under way.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks the label up only when its reference is null. If no label is found, the text is
     * dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * With the menu item present, the action view is expanded and refreshInProgress is cleared.
     * Without it, refreshInProgress is set, so onCreateOptionsMenu starts the animation once the
     * item appears. Example: called from onCreate before the menu exists, it sets the flag to
     * true; onCreateOptionsMenu then calls again and the flag becomes false.
     */
    private void startRefreshAnimation() {
        boolean freshStart = false;

        if (refreshMenuItem != null) {
            freshStart = true;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        refreshInProgress = !freshStart;
    }

    /**
     * Collapses the action view when the item exists, and clears the pending flag in every case.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }


    /*
     * ContentActivity
     */

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title string resource reported for analytics.
        return getString(R.string.Radio93382_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Code 50 is the return from the write-settings screen. If the grant is now present, the
     * pending sound continues to the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestWriteStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A background of -1 leaves the controls' color unchanged. The foreground goes to
     * applyThemeColors, where -1 means the theme color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColors(foregroundColor);
    }


    /**
     * Checks the cache service's record for each row against the files on disk and against what
     * the service is playing. It reports whether anything changed, so onPostExecute can redraw the
     * rows. owner must be set before execute, and cancellation stops the loop between rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio93382 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean result = false;

            // Needs both a list and a bound cache service; otherwise the result stays false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                final boolean storageAvailable = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service, playback state is synced too. Without one, only the file checks
                // below run.
                if (owner.audioService != null) {
                    final boolean isPlaylistPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, and the isPlaylistPlaying test keeps every row from counting
                    // as current.
                    final AudioItem currentItem = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        final AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            final String itemKey = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (owner.audioCacheService.hasItem(itemKey)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(itemKey);
                                // A row marked as cached loses the flag when its file is missing
                                // or the cache setting is off.
                                if (cacheItem.cached) {
                                    boolean fileExists = storageAvailable && owner.cacheFileExists(itemKey);
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(itemKey, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED row that is not yet flagged becomes cached when
                                    // its file exists, or drops back to NONE when it doesn't.
                                    // Either way the row counts as changed.
                                    boolean fileExists = storageAvailable && owner.cacheFileExists(itemKey);
                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(itemKey, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // With auto-download on, a QUEUED row that is downloadable and not
                                // live starts downloading. A PLAYING or STREAMING row that is not
                                // the current item of this list in the service is marked STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylistPlaying || !isCurrentItem)) {
                                    owner.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current item of this list in the service gets STREAMING or
                            // PLAYING while playing, or PAUSED while paused. A stopped current row
                            // keeps its status.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        final AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            final String itemKey = audioItem.uri;
                            if (owner.audioCacheService.hasItem(itemKey)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(itemKey);
                                if (cacheItem.cached) {
                                    boolean fileExists = storageAvailable && owner.cacheFileExists(itemKey);
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(itemKey, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = storageAvailable && owner.cacheFileExists(itemKey);
                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(itemKey, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean completed = (Boolean)result;
            // A cancelled task, or a result of false, leaves the list as it is.
            if (!isCancelled() && completed && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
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
     * Builds the screen, restores the saved dialog and refresh state, decides on auto-play, and
     * starts getting the playlist. The list comes directly from resource arrays, through the
     * playlist manager when it is expandable, or from the manager's pending broadcast when the
     * manager is already busy. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93382_activity_title);

        // The controls come from a ViewStub inflated with radio_controls. NO_ID leaves the
        // inflated root with whatever id radio_controls gives it.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            // If inflation fails, the stub is hidden.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Changes to the rows do not resize the list itself, so RecyclerView can skip recomputing
        // its own bounds.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once; a value that is already set is kept.
        if (stationId == -1)
            stationId = ThemeColors.getAccentColor(this);

        boolean showProgressWhenReady = false;
        // A restored track info dialog, or a lookup that was in progress, sets
        // showProgressWhenReady. That later makes an expandable list load with a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showProgressWhenReady = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // The parcelled item restarts the info lookup when dialog 3 is prepared again.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                showProgressWhenReady = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the restored title back into the view straight away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        final Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start, so recreation does not
            // replay it.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh start, not when resumed from the notification
        autoStartPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, its broadcast will deliver the list,
        // so no new request is sent.
        if (!Radio93382_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93382_track_types, R.array.Radio93382_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. 0 is passed while a track info dialog is being
                // restored.
                final long maxAgeMillis = showingTrackInfo || showProgressWhenReady ? 0 : 86400000;     // 24 hours
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A plain list is built here from the files, titles, descriptions and types
                // arrays, with AUTOMATIC expansion, the current shuffle mode and repeat OFF, and
                // is shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93382/radio_playlist_461289_504518_93382";
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio93382_track_files,
                        R.array.Radio93382_track_titles,
                        R.array.Radio93382_track_descriptions,
                        R.array.Radio93382_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start while the manager is busy, the flags are computed here; after
            // recreation they came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio93382_track_types, R.array.Radio93382_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio93382_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the control colors resolve from the toolbar theme until the swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Loads the content ad again into the same layout when the base class signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service with a START intent unless it is already bound or a bind is pending.
     * It binds the cache service on every start and registers the three receivers, and onStop
     * reverses each step. The final refresh does nothing until the service has connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Made on every start and paired with the unbind in every onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93382.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93382.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93382.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and playback state each time the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Saves an expandable list unless the manager is busy, cancels the cache task, unbinds both
     * services, unregisters the receivers and stops the timers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio93382_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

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
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (blinkToggle != null) {
            blinkToggle.stop();
        }

        // Dropping these references makes the title view and the seek bar be looked up again on
        // next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Returning to a stopped screen refreshes the ad and resyncs an expandable list from the
     * manager's last status. EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and
     * other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio93382_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                final long maxAgeMillis = 86400000;     // 24 hours
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * The info lookup is cancelled and the service reference dropped before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share item is pinned as an action with its icon. The refresh item is kept only when
     * needRefreshAction is set, and a refresh that began before the menu existed starts its
     * animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds a list from the path and modes and gives it to the manager as its current list. It
     * then sends EXPAND with the resource array ids and the file name, asking the manager to save
     * afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh animation
     * runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.pridetia.britishradio.Radio93382.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93382_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93382/radio_playlist_461289_504518_93382";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio93382_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93382_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93382_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93382_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93382_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93382_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * rc marks the items handled here. All others, including both shuffle items, also go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = false;
        int id = item.getItemId();
        switch (id) {
            // Only shows a toast; no track is located.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rc = true;
                break;

            case R.id.refresh: {
                // The list position is saved before the expansion replaces the list, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventCategory();
                getActivityTitleForAnalytics();
                rc = true;
                break;
            }

            // The repeat items need a list, and they show no toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                }
                break;

            // Prefers the service's now-playing text, skipping it when it equals no_track, and
            // appends the URI for a remote item. For example, "Song" with URI U gives
            // listening_to("Song") followed by " U". With no current track in the service, it
            // formats the list's current item instead, and an empty result names the station.
            case R.id.share: {
                String shareString = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        shareString = getString(R.string.listening_to, trackTitle);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareString.length() > 0)
                            shareString += " ";
                        shareString += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = buildNowPlayingText(playlist.getCurrentItem());
                }

                final String message = shareString.length() == 0 ?
                    getString(R.string.listening_to, ThemeColors.getColorName(this, stationId)) :
                    shareString;

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                rc = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop counts as handled even when there is no service to tell.
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                rc = true;
                break;

            default:
                break;
        }

        if (!rc)
            rc = super.onOptionsItemSelected(item);

        return rc;
    }

    /**
     * Sets the mode on this list and on the service's list, which may be the same object, then
     * saves it as PLAYLIST_MODE. The text is shown only when it is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String text) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        final SharedPreferences activityPreferences = getActivityPreferences();
        if (activityPreferences != null) {
            final SharedPreferences.Editor preferencesEditor = activityPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * The service gets the mode through setRepeatMode, the local list through its field, and the
     * preference under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String text) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        final SharedPreferences activityPreferences = getActivityPreferences();
        if (activityPreferences != null) {
            final SharedPreferences.Editor preferencesEditor = activityPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Creates the Toast once, and after that only swaps its text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs each time a managed dialog is shown. Dialog 2 is refilled from the trackInfo fields.
     * Dialog 3 starts the lookup that later replaces it with dialog 2.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title text instead.
                        String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                        titleView.setText(titleText);
                    }

                    // Each section (artist, album, year, station block and description) shows its
                    // heading, divider and value only when the value is non-empty, and is hidden
                    // otherwise.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistValueText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistValueText != null) {
                            artistValueText.setText(trackInfoArtist);
                            artistValueText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistValueText != null)
                            artistValueText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumValueText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumValueText != null) {
                            albumValueText.setText(trackInfoAlbum);
                            albumValueText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumValueText != null)
                            albumValueText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionValueText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionValueText != null) {
                            descriptionValueText.setText(trackInfoDescription);
                            descriptionValueText.setVisibility(View.VISIBLE);

                            // The saved scroll is applied in a posted runnable, so it runs after
                            // layout, and only when a description is present.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionValueText != null)
                            descriptionValueText.setVisibility(View.GONE);
                    }
                }
                break;

            // A live stream is asked for station metadata, unless the same stream failed last
            // time, in which case empty info is shown straight away. Files are read through
            // AssetInfoTask for assets and through StreamInfoTask otherwise. With no pending item,
            // the progress dialog is removed.
            case 3: {
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (hasNewHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;

                            final StreamMetadataTask.Listener streamListener = new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastInfo shoutcastInfo, String badHtml) {
                                    // Any non-null badHtml counts as a failure.
                                    if (badHtml != null) {
                                        onTrackInfoFailed();
                                        return;
                                    }
                                    showTrackInfo(audioItem, shoutcastInfo);
                                }

                                public void onTrackInfoFailed() {
                                    // Remember the failing stream so it isn't queried again
                                    lastBadHtml = audioItem.uri;
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            };

                            // The task is kept so that cancelling the progress dialog can stop it.
                            final StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] {audioItem.uri});
                            break;
                        }

                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        break;
                    }

                    pendingTrackInfoItem = audioItem;

                    // Both file tasks report through this listener. A failed lookup, or a null
                    // result, shows the item's own fields.
                    final TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(AudioItem details) {
                            // A file shows its tags, with the item's description, and its title
                            // when the tags hold none.
                            if (details != null) {
                                if (details.title == null || details.title.length() == 0)
                                    details.title = audioItem.title;
                                details.description = audioItem.description;
                            }
                            showTrackInfo(details != null ? details : audioItem, ShoutcastInfo.empty());
                        }

                        public void onTrackInfoFailed() {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    };

                    if (audioItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        trackInfoTask = assetTask;
                        try {
                            final String fileName = audioItem.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened under the playlist folder when one is set: folder
                            // "radio" with file "a.mp3" opens "radio/a.mp3". An empty or null
                            // folder opens "a.mp3".
                            final String qualifiedFileName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(qualifiedFileName)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            // When the asset can't be opened, the pending lookup is cleared and
                            // the progress dialog is removed in a posted runnable, which runs
                            // after this prepare call returns.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio93382.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    final StreamInfoTask fileTask = new StreamInfoTask(fileListener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[] {audioItem.uri});
                }
                else if (handler != null) {
                    // The same posted removal happens when there is no item to look up.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio93382.this.removeDialog(3);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Dialog 2 inflates the track info layout and keeps the view for onPrepareDialog and
     * onSaveInstanceState. Dialog 3 is an indeterminate progress dialog.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_note_dark)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel both clear showingTrackInfo, so a later recreation
                            // does not rebuild the dialog.
                            Radio93382.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            Radio93382.this.showingTrackInfo = false;
                        }
                    })
                    .create();
            }

            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup, forgets the item and removes the dialog, so a later
                // showDialog(3) creates it afresh. With no task running, cancelling only closes
                // the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Radio93382.this.removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony being present; otherwise any phone type other
     * than PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
