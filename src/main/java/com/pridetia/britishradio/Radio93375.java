/*
 * Shows a playlist of radio streams and audio tracks and drives a bound playback service and a
 * bound cache service, mostly by sending them intents and sometimes by calling them directly. A
 * playlist manager service loads, expands and saves the playlist and reports back through local
 * broadcasts. The receivers then swap in the manager's playlist and hand it to the playback
 * service. Playback state, position and now-playing text also arrive as local broadcasts and
 * update the play and pause buttons, the title, the timer and a blinking time view. Context menu
 * entries show track info fetched by async tasks, share a track, set a track as a sound after
 * permission prompts, or control cache downloads. Services are bound and receivers registered in
 * onStart and released in onStop, so every service field may be null outside that window.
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
 * Acts as the click listener for its own transport buttons and for the list adapter's row taps and
 * long-press menus. Almost all state is kept in the fields declared at the end of the class.
 */
public class Radio93375 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    @Override
    public void onClick(View v) {
        // Dispatches on the view id. Play, pause and stop need a bound service and otherwise do
        // nothing. Prev and next go to the service only while it is playing this same list.
        // Otherwise they just move the local current index and redraw the rows, so the highlight
        // moves without starting audio.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play intent is sent, so the
                    // TRACK_INDEX extra is read against this list and not against whatever list
                    // the service held before.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Sends the playlist's current index, or 0 when there is no playlist at all.
                    i.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(i);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (viewId == R.id.prev) {
                // Forwarding prev to the service is only correct when it is playing this list.
                // Otherwise its previous track would belong to a different list.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(i);
                } 
                else {
                    if (playlist != null) {
                        // Only the local current index moves here, so notifyDataSetChanged is
                        // needed to repaint the highlighted row.
                        playlist.previous();
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null)
                            recyclerAdapter.notifyDataSetChanged();
                    } 
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } 
                else {
                    if (playlist != null) {
                        // MANUAL marks the advance as coming from the user; the same redraw then
                        // follows as for prev.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null)
                            recyclerAdapter.notifyDataSetChanged();
                    } 
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between two states. SEQUENTIAL becomes SHUFFLE,
                // and any other mode becomes SEQUENTIAL. The new mode is persisted, and a toast
                // confirms it.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } 
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
                // the cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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

    @Override
    public void onItemClick(int position) {
        // A negative position means the adapter had no row for the tap, so it is ignored. Any
        // other position starts that track and fires the analytics lookups.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        // Every entry uses the track position as its item id, and onContextItemSelected reads it
        // back with getItemId. The group id picks the action. Nothing is added for an invalid
        // position, so the menu stays empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 is the track-info entry. It is offered only when the playlist really
                // holds an item at this position.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                // The ringtone entry needs ringtoneAllowed and also isTelephonyAbsent() to return
                // true. That method returns false only when the telephony manager reports
                // PHONE_TYPE_NONE.
                if (isTelephonyAbsent())
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmSoundAllowed)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93375_activity_title);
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
        // The parent activity class names come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared static checker under the key
        // "material".
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This branch handles the return from the system write-settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed and a request is still
        // pending, that request resumes. Otherwise the pending state is reset to -1, meaning
        // nothing is pending.
        if (requestCode == REQUEST_CODE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must be set, because -1 in either one means the request was already
                // dropped or already served.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    requestSetAsSound(permissionRequestCode, pendingTrackIndex);
            }
            else {
                permissionRequestCode = -1;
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position, as added in onCreateContextMenu. An id of -1
        // means the item is not one of this list's entries, so it goes to the base class.
        int position = item.getItemId();
        boolean result = true;

        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // trackInfoItem must be set before showDialog. onPrepareDialog for
                            // DIALOG_GETTING_TRACK_INFO reads it to decide what to fetch, and
                            // shows a "no track" toast when it is null.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 1:
                    // When settings can already be written, the request goes straight to
                    // requestSetAsSound, which then checks the storage permission. Otherwise the
                    // user is first sent to the system screen, and onActivityResult resumes the
                    // request with the stored code and position.
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            requestSetAsSound(RINGTONE_REQUEST_CODE, position);
                        else
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
                    }
                    break;

                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings())
                            requestSetAsSound(NOTIFICATION_REQUEST_CODE, position);
                        else
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
                    }
                    break;

                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings())
                            requestSetAsSound(ALARM_REQUEST_CODE, position);
                        else
                            requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
                    }
                    break;

                case 4:
                    // Builds a plain-text ACTION_SEND intent from the selected track. When the
                    // playlist or the item is missing, errorId picks the toast shown instead, so
                    // exactly one of emailIntent and errorId is used.
                    if (shareAllowed) {
                        Intent emailIntent = null;
                        int errorId = -1;

                        if (playlist != null) {
                            AudioItem itemToShare = playlist.getItem(position);
                            if (itemToShare != null) {
                                String songTitle = describeTrack(itemToShare);

                                // When the description comes back empty, the text falls back to
                                // listening_to formatted with the ThemeColors.getColorName value
                                // for appIndex.
                                if (songTitle.length() == 0) {
                                    String appName = ThemeColors.getColorName(this, appIndex);
                                    songTitle = getString(R.string.listening_to, appName);
                                }
                                emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.setType("text/plain");
                                emailIntent.putExtra(Intent.EXTRA_TEXT, songTitle);
                            }
                            else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            errorId = R.string.error_no_playlist;
                        }

                        if (emailIntent != null) {
                            startActivity(emailIntent);
                        }
                        else {
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Download-then-play is offered only for downloadable items that are not
                        // live streams. Other items fall through to break without any effect.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). With flags 0, a PendingIntent matching an
                            // existing one is returned with the old extras, so distinct codes keep
                            // each track's play intent separate.
                            int autoPlayRequestCode = RequestCodes.next();
                            Playlist playlistCopy = playlist;
                            String title = audioItem.title;
                            Intent playCopyIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                            playCopyIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                            playCopyIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                            if (playlistCopy != null)
                                playCopyIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playlistCopy.id);
                            // Besides the index and the player type, the play intent carries the
                            // playlist id, the manager's action prefix, and the title when it is
                            // non-empty. These let the service find the list again later.
                            playCopyIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93375_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playCopyIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                            // The load intent asks the playlist manager to reload
                            // PLAYLIST_FILENAME. It is wrapped in a PendingIntent and nested
                            // inside the play intent as PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Radio93375_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playCopyIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, autoPlayRequestCode, playCopyIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly with the play
                                // PendingIntent. Otherwise the same request goes out as a DOWNLOAD
                                // intent with AUTOPLAY true and the PendingIntent as
                                // AUTOPLAY_INTENT.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // On failure this break skips the analytics calls below, so only a
                                // started download counts.
                                break;
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Group 12 only downloads. It has the same downloadable and non-live
                        // filter as group 11, but AUTOPLAY is false and no play intent is
                        // attached.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null) {
                        // Cancelling works only while the cache service is bound. Unlike download
                        // and delete, there is no intent fallback.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion uses the bound service when there is one, and a DELETE
                            // intent carrying the item's uri otherwise.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Groups 14 and 15 both simply start the track at this position, exactly as a
                    // row tap does.
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                        // Pause happens only when the service is on this same list and the
                        // selected row is its current track. Pausing another row would stop a
                        // different track. Autoplay is turned off first so the service does not
                        // continue by itself.
                        if (isSame && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                        // Stop is guarded the same way as pause. It only acts on the row the
                        // service is currently playing from this list.
                        if (isSame && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                        boolean changed = false;
                        // Resetting a row's progress stops playback first when that row is the
                        // current track. For any other row it only zeroes the stored progress, and
                        // only when the cache service is bound. The list is repainted only if
                        // something changed.
                        if (isSame && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUrl(position), 0);
                            changed = true;
                        } 
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    // Any group not handled here goes to the base class, which decides the result.
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is fetched once here. onStart registers the three receivers
        // with it and onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93375_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls stub is filled with the radio_controls layout. Setting the inflated id
            // to NO_ID lets the inflated root keep its own layout id. If inflation yields nothing,
            // the stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controlView = stub.inflate();
            if (controlView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only after the stub is inflated. Each found button gets this
        // activity as its click listener, and a missing one is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the content layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appIndex starts at -1 and is filled from ThemeColors.getAccentColor only on the first
        // creation of this instance.
        if (appIndex == -1)
            appIndex = ThemeColors.getAccentColor(this);

        // shouldAutoPlay becomes true only when a track-info request was in flight when the state
        // was saved. Its only effect below is to force a max playlist age of 0.
        boolean shouldAutoPlay = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SIS_KEY_SHOWING_TRACK_INFO);
            // These keys mirror onSaveInstanceState. They bring back the track-info dialog text,
            // its scroll offset, the status line and the refresh flags after a recreation.
            lastBadPage = savedInstanceState.getString(SIS_KEY_LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(SIS_KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null)
                shouldAutoPlay = true;

            trackInfoTitle = savedInstanceState.getString(SIS_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SIS_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SIS_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SIS_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SIS_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SIS_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SIS_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SIS_KEY_STATUS_TEXT);
            // The restored status text is pushed to the title view at once, so the line does not
            // go blank until the next broadcast arrives.
            if (statusText != null)
                setTitleText(statusText);

            progressRunning = savedInstanceState.getBoolean(SIS_KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(SIS_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SIS_KEY_PLAYLIST_IS_EXPANDABLE);
        }
        Intent initIntent = getIntent();
        boolean isNotificationStart = false;
        if (initIntent != null) {
            // The explicit autoplay track is read from the launching intent only on a fresh start.
            // After a recreation it stays -1, so a rotation does not restart the track.
            autoPlayTrack = savedInstanceState == null ?
                    initIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            isNotificationStart = initIntent.getBooleanExtra("fromNotification", false);
        }
        // The default autoplay of track 0 is armed only on a fresh start that did not come from
        // the notification. onServiceConnected or refreshList later consumes it.
        autoPlayPending = (savedInstanceState == null && !isNotificationStart);
        // When the manager is not already busy, an expandable list is loaded from its saved file,
        // and a plain list is built at once from the resource arrays. When the manager is busy,
        // its finishing broadcast delivers the list instead.
        if (Radio93375_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93375_track_types, R.array.Radio93375_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // On an ordinary fresh launch the max age is 86400000 ms, which is one day. With
                // the track-info dialog open, or a fetch pending, it is 0 instead.
                long maxPlaylistAgeMilliSecs = (showingTrackInfo || shouldAutoPlay) ? 0L : 86400000L;
                loadPlaylist(maxPlaylistAgeMilliSecs);
            } 
            else {
                // A non-expandable playlist is built here from the files, titles, descriptions and
                // types arrays. Repeat is OFF and shuffle comes from preferences. refreshList then
                // attaches it to the adapter.
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.path = STORAGE_KEY;
                exp = exp.withResources(this, R.array.Radio93375_track_files, R.array.Radio93375_track_titles, R.array.Radio93375_track_descriptions, R.array.Radio93375_track_types);
                exp.expandMode = Playlist.ExpandMode.AUTOMATIC;
                exp.shuffleMode = getShuffleMode();
                exp.repeatMode = Playlist.RepeatMode.OFF;
                exp.ownerClassName = getClass().getName();
                playlist = exp.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, the flags are recomputed only on a fresh start, because
            // after a recreation they were restored above. If an expansion is running, the refresh
            // spinner is started or queued.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio93375_track_types, R.array.Radio93375_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio93375_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // The display rotation is recorded when the display is available; otherwise the field
        // keeps -1.
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyThemeColors derive the accent from the toolbar theme.
        // onToolbarSwatchReady later calls it again with the real accent color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater inflater = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll offset. Both OK and cancel
                // clear showingTrackInfo.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and forgets the item.
                // removeDialog makes the next request build a fresh dialog, which runs
                // onPrepareDialog and starts a new fetch. Nothing happens here when no task is
                // running.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is either pinned as an always-shown action with the share icon, or removed from
        // the menu entirely.
        if (showShareAction) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that can be re-expanded. If a spinner start was
        // queued before the menu existed (progressRunning true), it is started now that
        // refreshItem is set.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                updateRefreshItem();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument variant with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is reloaded into the same layout that onCreate filled.
        super.onDelayedAdLoad();

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled so its callback does not post dialog work after the
        // activity is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // The paused blink is released with the screen.
        if (blinker != null)
            blinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts false, so any case that leaves it false is also offered to the base
        // class. The shuffle cases do not set it.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // A null toast message means the mode changes silently.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu apply only when a playlist exists, and only then
                // count as handled.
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

            case R.id.goto_current_track:
                handled = true;
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String emailBody = "";
                // The text prefers the service's now-playing text, followed by the stream uri when
                // the current item is remote. Without a service track it describes the playlist's
                // current item. If all else is empty it falls back to the color name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    // Now-playing text equal to the no_track string counts as nothing. For
                    // example, "Song A" on remote uri u gives listening_to("Song A") + " " + u.
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
                        emailBody = getString(R.string.listening_to, songTitle);

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (emailBody.length() > 0)
                            emailBody += " ";
                        emailBody += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    emailBody = describeTrack(current);
                }

                if (emailBody.length() == 0) {
                    String appName = ThemeColors.getColorName(this, appIndex);
                    emailBody = getString(R.string.listening_to, appName);
                }

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
                startActivity(emailIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position and playback state are saved first. The manager then
                // rebuilds the list and reports back with PLAYLIST_EXPANDED.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                handled = true;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first visible row and the playback state are persisted on every pause, and
        // refreshList restores the scroll position on the next load.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream stats, description) has a heading, a
                // rule and a text view. A null or empty value hides all three of them, and a
                // non-empty one shows them and sets the text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String displayText = trackInfoTitle;
                        // A null or empty title is replaced by the track_has_no_title string, so
                        // the title line is never blank.
                        if (displayText == null || displayText.length() == 0)
                            displayText = getString(R.string.track_has_no_title);
                        tv.setText(displayText);
                    }

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRule = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.VISIBLE);
                        if (artistRule != null)
                            artistRule.setVisibility(View.VISIBLE);

                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.GONE);
                        if (artistRule != null)
                            artistRule.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumRule = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.VISIBLE);
                        if (albumRule != null)
                            albumRule.setVisibility(View.VISIBLE);

                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.GONE);
                        if (albumRule != null)
                            albumRule.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearRule = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.VISIBLE);
                        if (yearRule != null)
                            yearRule.setVisibility(View.VISIBLE);

                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.GONE);
                        if (yearRule != null)
                            yearRule.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        if (shoutcastRule != null)
                            shoutcastRule.setVisibility(View.VISIBLE);

                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.GONE);
                        if (shoutcastRule != null)
                            shoutcastRule.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.VISIBLE);
                        if (descriptionRule != null)
                            descriptionRule.setVisibility(View.VISIBLE);

                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                final ScrollView svReady = sv;
                                // The scroll is posted so it runs after the text has been laid
                                // out. trackInfoScrollY is the saved offset after a recreation,
                                // and 0 after a fresh fetch.
                                sv.post(new Runnable() {
                                    public void run() {
                                        svReady.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.GONE);
                        if (descriptionRule != null)
                            descriptionRule.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The fetch starts whenever this dialog is prepared, which means it also restarts
                // after recreation when trackInfoItem was restored.
                AudioItem item = trackInfoItem;
                if (item != null) {
                    String location = item.uri;
                    boolean live = item.type.isLiveStream();

                    if (live) {
                        // isNewPage is false for a null location or for one equal to lastBadPage.
                        // That case skips the network fetch and shows the dialog at once with
                        // empty stream info.
                        if (isNewPage(location)) {
                            trackInfoItem = item;
                            StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
                                public void onMetadataLoaded(final ShoutcastInfo result, String badHtml) {
                                    // When the task reports unparseable html, it is remembered in
                                    // lastBadPage, which isNewPage compares against on later
                                    // requests.
                                    if (badHtml != null) {
                                        lastBadPage = badHtml;
                                    }
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            infoTask = task;
                            task.execute(location);
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public void onTrackInfoLoaded(AudioItem details) {
                                // A file shows its tags, with the item's description, and its
                                // title when the tags hold none.
                                if (details != null) {
                                    if (details.title == null || details.title.length() == 0)
                                        details.title = item.title;
                                    details.description = item.description;
                                }
                                // When no details were read, the playlist item itself is shown.
                                // Empty stream info makes showTrackInfo skip the status block.
                                AudioItem resultItem = details != null ? details : item;
                                ShoutcastInfo result = ShoutcastInfo.empty();
                                showTrackInfo(resultItem, result);
                                // lastBadPage is cleared only when file tags were actually read.
                                if (details != null)
                                    lastBadPage = null;
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String filePath = location;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder joined with the location.
                                // For example, folder "audio" and location "a.mp3" give
                                // "audio/a.mp3". A null or empty folder leaves the location
                                // unchanged.
                                if (folder != null && false == "".equals(folder))
                                    filePath = folder + "/" + location;

                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                                assetTask.execute(assetFileDescriptor);
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the task and item are cleared
                                // and a posted runnable fills the info fields with an error title
                                // and description.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    final AudioItem itemReady = item;
                                    handler.post(new Runnable() {
                                        public void run() {
                                            String title = getString(R.string.error_loading_metadata);
                                            String description = getString(R.string.metadata_unable_to_read_file, itemReady.uri);
                                            trackInfoTitle = title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = description;

                                            // If the info dialog is not showing, it is shown. If
                                            // it is already up, it is dismissed and shown again so
                                            // onPrepareDialog runs with the new text.
                                            if (showingTrackInfo == false) {
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                            else if (trackInfoView != null) {
                                                dismissDialog(DIALOG_TRACK_INFO);
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Items that are neither live streams nor assets are read by
                            // StreamInfoTask, with the uri as its only parameter.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(location);
                        }
                    }
                }
                else {
                    // With no item to describe, the progress dialog is removed and a no_track
                    // toast shown. This is posted so it runs after the dialog preparation has
                    // returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio93375.this, R.string.no_track, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission request code is the sound-type code (1, 2 or 3) that requestSetAsSound
        // passed. A grant applies that type to pendingTrackIndex, and a denial does nothing.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every path, including codes the base class handles, so
        // a later result cannot reuse a stale position.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart. An EXPANDED status triggers a new
        // expansion, and a SAVED status reloads the file with the one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio93375_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        // The flag is set while the activity is being recreated for a configuration change, and
        // onPause resets it to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // trackInfoItem is non-null only while a fetch is in flight. Saving it makes onCreate see
        // a pending request and forces a max age of 0 on reload.
        if (trackInfoItem != null)
            outState.putParcelable(SIS_KEY_GETTING_TRACK_INFO, trackInfoItem);
        outState.putString(SIS_KEY_LAST_BAD_7_HTML, lastBadPage);
        outState.putBoolean(SIS_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SIS_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SIS_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SIS_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SIS_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SIS_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SIS_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SIS_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SIS_KEY_START_PROGRESS_WHEN_ACTION_READY, progressRunning);
        outState.putBoolean(SIS_KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(SIS_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SIS_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The cache service is bound on every start and unbound in onStop, and each connection
        // reselects and merges the cache file.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound only when neither a binding nor a pending bind exists, which
        // prevents stacking duplicate connections on one activity.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent bindIntent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so there is exactly one registration per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            // This receiver takes state, position, now-playing text, track and error broadcasts
            // from the audio service.
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // This receiver takes the playlist manager's loaded, not-loaded, saved, expanded and
            // error broadcasts.
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93375.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93375.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93375.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // When the service is still bound from earlier, this brings the title, timer and buttons
        // up to date at once, without waiting for a broadcast.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(cacheConnection);
        cacheBound = false;
        // The playlist is saved on stop unless the manager is already saving or expanding, because
        // that work writes the file itself.
        if (playlistExpandable) {
            if (!Radio93375_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Stopping cancels any running cache sync task so its completion callback does not touch
        // views after the stop.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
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
        // progressUpdater reposts itself on the seek bar when one exists and on the time view
        // otherwise, so callbacks are removed from both.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        // A null trackTitleView makes the next refreshPlaybackUi rewrite the title. Dropping
        // seekBar makes the progress code fall back to the time view.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // A primary color of -1 means none was found. Otherwise it becomes the background of the
        // controls bar, and the accent is applied either way.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getAnalyticsEvent() {
        // Lowercases the activity type and appends "_event", which gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
     * three are empty, then appends the uri for remote items. Without a title it uses the uri
     * alone. The result is always passed through the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String songTitle = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasSomething = (hasArtist || hasAlbum || hasYear);

                // For example, title "Song", artist "A", no album and year "1999" give "Song (A,
                // 1999)". With only an album "B" the result is "Song (B)".
                if (hasSomething) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                songTitle = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    songTitle = item.uri;
            }
        }

        return getString(R.string.listening_to, songTitle);
    }

    /**
     * Handles the playback service binding. It adopts or shares playlists with the service and
     * consumes the pending autoplay requests.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            // The service comes from the binder's reference. The null checks below cover a
            // reference that yields nothing.
            audioService = (AudioService) audioBinder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            // A service found paused on this list stops the blinking time view.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.stop();
            }

            // If the service holds a non-empty list that is the same as this one, its instance is
            // adopted, so both sides share one current index and state. If it holds a different
            // non-empty list, nothing changes. If it holds none or an empty one, it is given this
            // list with autoplay off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the default autoplay of
                // track 0. Both flags are cleared here, so a later reconnect cannot start playback
                // a second time. As in the list refresh, autoplay only starts a stopped service or
                // one paused on another list.
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !same);
                if (autoPlayTrack >= 0) {
                    if (idle)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (idle)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops here, and audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            cacheBound = true;

            // Every connection, and so every onStart, selects the shared cache file and then
            // merges in this activity's own cache file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // On disconnect the bound flag drops and the cache session is forgotten.
            cacheSession = null;
        }
    };

    private void setTitleText(String titleText) {
        // statusText is recorded even when no view exists. It is saved with the instance state and
        // compared with no_track by the receiver.
        statusText = titleText;
        // The title view is looked up lazily, and a null field later forces refreshPlaybackUi to
        // rewrite the title.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void setTimeText(String timeText) {
        // The time view is looked up lazily, so calls made before the layout exists do nothing.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void playTrack(int position) {
        // The local current index moves even if the service is not bound, so the row highlight
        // follows the tap.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter recyclerAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (recyclerAdapter != null)
            item = recyclerAdapter.getItem(position);
        // The service is told to play only when the adapter has an item at this position and the
        // service is bound. Otherwise nothing is sent.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
            startService(i);

            // Clearing the title view makes refreshPlaybackUi take the new now-playing text. When
            // the service is not bound, the play intent itself is used to bind it.
            trackTitleView = null;
            if (serviceBound)
                refreshPlaybackUi();
            else {
                serviceBindPending = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Results may arrive on a background thread, so the state is cleared at once and all view and
     * dialog work is posted to the UI handler. ShoutcastInfo.empty() is compared by reference, so
     * only that exact instance counts as "no metadata".
     */
    private void showTrackInfo(AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final AudioItem itemReady = item;
            handler.post(new Runnable() {
                public void run() {
                    String location = itemReady.uri;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String description = "";
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // For example, item title "Station" and song title "Track" give "Station",
                        // two line separators, then "Track". An empty song title leaves just
                        // "Station".
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? (itemReady.title + newLine + newLine + info.getSongTitle())
                                : itemReady.title;

                        // A non-zero status selects the online label. Then the current and unique
                        // listeners, the peak, the maximum and the bitrate follow, each on its own
                        // line.
                        description = (getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        // Without stream info the title is the item's title, and the stats block
                        // stays empty.
                        trackInfoTitle = itemReady.title;
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year are the item's own: a file's tags, none for a stream.
                    trackInfoArtist = itemReady.artist;
                    trackInfoAlbum = itemReady.album;
                    trackInfoYear = itemReady.year;
                    trackInfoDescription = itemReady.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewPage(location);
                }
            });
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track. When the service holds no playlist, the new list is simply given to it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The carry-over runs only when the service's list differs from the activity's
                // list. If it is not the same list as the new one either, the service keeps its
                // own list and this method returns.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is searched in the new list, first as
                    // an item and then by uri. For example, if the uri sits at 4 in the old list
                    // and at 6 in the new one, the result is 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index the new list cannot hold, such as -1, leaves its current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied onto the new list before the service gets
                // it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void expandPlaylist() {
        Intent i = new Intent("com.pridetia.britishradio.Radio93375.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio93375_PlaylistManager.class);
        // Only a skeleton playlist is built here, holding the path, modes and owner. It is parked
        // as the manager's current playlist, and the manager fills it from the resource arrays
        // named in the extras.
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.path = STORAGE_KEY;
        exp.expandMode = Playlist.ExpandMode.AUTOMATIC;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = Playlist.RepeatMode.OFF;
        exp.ownerClassName = getClass().getName();
        Playlist pl = exp.build();
        Radio93375_PlaylistManager.setCurrentPlaylist(pl);
        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93375_track_files);
        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93375_track_titles);
        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93375_track_descriptions);
        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93375_track_types);
        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // save again.
        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The refresh spinner is started, or queued until the menu exists. PLAYLIST_EXPANDED or an
        // expansion error stops it.
        updateRefreshItem();
    }

    private void loadPlaylist(long maxPlaylistAgeMilliSecs) {
        Intent i = new Intent("com.pridetia.britishradio.Radio93375.PlaylistManager.action.LOAD", null, this,
                Radio93375_PlaylistManager.class);
        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand instead.
        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMilliSecs);
        startService(i);
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once. Later loads only swap its playlist, so the list keeps its
        // scroll and listeners.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93375));
        else {
            AudioListAdapter recyclerAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (recyclerAdapter != null)
                recyclerAdapter.setPlaylist(playlist);
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // The scroll position saved by savePlaybackState under "listIndex" is restored,
            // defaulting to row 0.
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay uses the same rule as onServiceConnected, and whichever of the two runs first
        // with both a playlist and a service consumes the flags. An explicit track always clears
        // the default request too.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending)
                    return;
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private boolean isNewPage(String newPage) {
        boolean result;
        // A location counts as new only when it is non-null and differs from lastBadPage.
        result = newPage != null && !newPage.equals(lastBadPage);
        return result;
    }

    private void setRingtoneFromTrack(int position, int ringtoneType) {
        // The checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and then the telephony condition. Each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds always pass. A ringtone passes only when
                        // isTelephonyAbsent() returns true, and otherwise the ringtone-on-wifi
                        // toast is shown.
                        if (isTelephonyAbsent() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist folder and the sound type go to
                            // SetRingtoneService, which reports through the RINGTONE_SET or ERROR
                            // broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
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

    private void requestWriteSettingsPermission(final int item, final int position) {
        // The request is stored first so onActivityResult can resume it after the system screen.
        // Cancel, the negative button or a back-out all clear it.
        permissionRequestCode = item;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The system write-settings screen is opened for this app's own
                                // package, and its result returns under REQUEST_CODE_SETTINGS.
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void requestSetAsSound(int item, final int position) {
        // The request is stored so onRequestPermissionsResult can finish it. The sound-type code
        // itself is used as the permission request code.
        permissionRequestCode = item;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first and OK then requests the
            // permission. Otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio93375.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, item);
            }
        }
        else {
            // With storage permission already granted, the sound is set at once, and the pending
            // state is cleared on this synchronous path.
            switch (item) {
                case RINGTONE_REQUEST_CODE:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_REQUEST_CODE:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_REQUEST_CODE:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                // Only the three RingtoneManager types have names, and callers here pass only
                // those.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void applyThemeColors(int accentColor) {
        ImageView iv;
        TextView tv;
        int themeId;
        // An accent of -1 means the toolbar theme's primary color is used. If that theme attribute
        // does not resolve, the field keeps its earlier value.
        if (accentColor == -1) {
            themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
                this.accentColor = accentColor;
            }
        }
        else {
            this.accentColor = accentColor;
        }

        // secondaryColor defaults to the accent and takes the theme's accent color when the
        // toolbar theme resolves.
        secondaryColor = this.accentColor;
        themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeId), this.accentColor);

        // The play, pause and stop icons are tinted with SRC_IN, and the title and time texts are
        // colored with the accent. Views not present in the layout are skipped.
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(this.accentColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(this.accentColor);

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null)
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for writing system settings, so the answer is
        // always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean isTelephonyAbsent() {
        // Returns false only when a telephony manager exists and reports PHONE_TYPE_NONE. A
        // missing manager or any other phone type gives true.
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;

        return result;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service plays this same list, and play shows in every other
        // case. For example, the service playing another list leaves play visible.
        boolean showPause = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat modes live in this named file. Scroll position and playback state use
        // getPreferences instead.
        SharedPreferences prefs = getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The mode is set on both the local and the service playlist, since they may be different
        // instances, and then persisted by name.
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        // A stored name wins. valueOf would throw for a name that is not a ShuffleMode constant,
        // and only setPlaylistMode writes this key.
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null)
            mode = Playlist.ShuffleMode.valueOf(storedMode);

        // Without a stored mode, the local playlist's mode is used, then the service's, and
        // finally SEQUENTIAL.
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service gets the mode through its own setter, and the local list gets it as a field.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The repeat mode is persisted, but the playlist receivers reset loaded lists to
                // OFF.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button constant. Back or an
        // outside tap calls the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            // A single Toast is created and reused with setText, so repeated taps update one
            // message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void refreshPlaybackUi() {
        // Nothing is updated while the service is on another list, so that list's state never
        // reaches these controls.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is rewritten only after the view reference was cleared, by onStop or
                // by playTrack.
                if (trackTitleView == null)
                    setTitleText(audioService.getNowPlayingText());
                int seekPos = audioService.getPosition();
                // A position of -1 shows "0:00".
                if (seekPos != -1)
                    setTimeText(TimeFormatter.format(seekPos));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the callback before posting keeps exactly one updater chain
                    // running, which ticks every 1000 ms.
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

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, as in an empty or unlaid-out
            // list, is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor prefEditor = pref.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", firstVisibleItem);
                    // The playback state name and current index are saved only when a playlist
                    // exists, and they are written with the scroll row in one commit.
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent i = new Intent("com.pridetia.britishradio.Radio93375.PlaylistManager.action.SAVE", null, this,
                Radio93375_PlaylistManager.class);
        i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the static current playlist, so it must be set before the service
        // starts.
        Radio93375_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void updateRefreshItem() {
        // If the refresh item exists, its action view is expanded. Otherwise progressRunning stays
        // true, which makes onCreateOptionsMenu start it later and is saved across recreation.
        boolean pending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        progressRunning = pending;
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The spinner flag is cleared even without a menu item, so a queued start is dropped.
        progressRunning = false;
    }

    /**
     * Reconciles the cache service's records with the playlist off the main thread and returns
     * whether anything changed. Its fields are read through owner.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio93375 owner;

        @Override
        protected void onCancelled() {
            return;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Boolean result = new Boolean(false);

            // Nothing happens without both a playlist and a bound cache service, and the result
            // stays false.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean currentTrackIsFromThisPlaylist = (owner.playlist.isSameAs(owner.audioService.getPlaylist()));
                    // When the service is on another list, the empty item is the comparison
                    // target, and PLAYING or STREAMING rows are then reset to STOPPED.
                    AudioItem currentTrack = currentTrackIsFromThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = owner.playlist.size();
                    // The loop checks isCancelled on every step, so a cancel from onStop ends it
                    // early.
                    for (int ix = 0; ix < playlistCount && isCancelled() == false; ix++) {
                        AudioItem track = owner.playlist.getItem(ix);
                        if (track != null) {
                            String url = track.uri;
                            boolean currentTrackMatches = track.isSameAs(currentTrack);
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem item = owner.cacheService.getItem(url);
                                if (item.cached) {
                                    boolean changed = false;
                                    // A cached item loses its flag when caching is disabled, its
                                    // file path is empty, or the file no longer exists.
                                    if (cacheEnabled == false) {
                                        changed = true;
                                    }
                                    else if (owner.cacheService == null || item.filePath == null || item.filePath.length() == 0
                                            || (new File(owner.cacheService.getFilePath(url)).exists() == false)) {
                                        changed = true;
                                    }
                                    if (changed) {
                                        owner.cacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item is reset to NONE when its file is gone or
                                    // caching is off, and otherwise marked cached. Either way it
                                    // counts as a change.
                                    boolean changed = false;
                                    if (cacheEnabled == false) {
                                        changed = true;
                                    }
                                    else if (owner.cacheService == null || item.filePath == null || item.filePath.length() == 0
                                            || (new File(owner.cacheService.getFilePath(url)).exists() == false)) {
                                        changed = true;
                                    }
                                    if (changed) {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        owner.cacheService.setItemFlag(url, true);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the track is downloadable and not a live stream.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && (track.type.isLiveStream() == false)) {
                                        owner.cacheService.downloadFile(track.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (currentTrackIsFromThisPlaylist == false || currentTrackMatches == false) {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's row gets STREAMING or PLAYING from the service
                            // while it plays, and PAUSED while it is paused.
                            if (currentTrackIsFromThisPlaylist && currentTrackMatches) {
                                if (owner.audioService.isPlaying()) {
                                    CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
                                    if (owner.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    owner.cacheService.setItemStatus(url, newState);
                                    result = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service, only the cached and downloaded flags are
                    // reconciled, and no playing states are touched.
                    int playlistCount = owner.playlist.size();
                    for (int ix = 0; ix < playlistCount && isCancelled() == false; ix++) {
                        AudioItem track = owner.playlist.getItem(ix);
                        if (track != null) {
                            String url = track.uri;
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem item = owner.cacheService.getItem(url);
                                if (item.cached) {
                                    boolean changed = false;
                                    if (cacheEnabled == false) {
                                        changed = true;
                                    }
                                    else if (owner.cacheService == null || item.filePath == null || item.filePath.length() == 0
                                            || (new File(owner.cacheService.getFilePath(url)).exists() == false)) {
                                        changed = true;
                                    }
                                    if (changed) {
                                        owner.cacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean changed = false;
                                    if (cacheEnabled == false) {
                                        changed = true;
                                    }
                                    else if (owner.cacheService == null || item.filePath == null || item.filePath.length() == 0
                                            || (new File(owner.cacheService.getFilePath(url)).exists() == false)) {
                                        changed = true;
                                    }
                                    if (changed) {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        owner.cacheService.setItemFlag(url, true);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // The rows are repainted only when the task was not cancelled and at least one record
            // changed.
            if (isCancelled() == false && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter recyclerAdapter = owner.recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
            }
            return;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
            }
            return;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another list, so this screen only
            // reflects its own playlist.
            if (isPlayingThisPlaylist() == false)
                return;

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum constant name and is parsed with valueOf.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(newState);
                switch (playbackState) {
                    // Preparing shows the now-playing title and the pause button, starts the
                    // blink, and resets the seek bar and timer.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Stopped resets the progress and shows play. The title is cleared unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes the title and timer, which also restarts the progress
                        // updater, and then starts the blink.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused shows play and stops the blink, leaving the time view in whatever
                        // visibility it had.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.stop();
                        break;

                    default:
                        break;
                }

                // Rows reflect the playback state, so the list is repainted after every state
                // change.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and the timer follow the reported position, and only the timer
                // updates when there is no seek bar.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    int seekPos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, incoming text is blanked unless the
                // status already reads no_track, so a stale title does not come back.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && (statusText.equals(getString(R.string.no_track)) == false))
                        text = "";
                }
                setTitleText(text);
            }
            else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A non-null error message replaces the title line.
                    setTitleText(errorMessage);
                }
            }
            return;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThis is computed before the swap: it is true when the service has no list
            // or holds the one being replaced. The loaded list gets repeat OFF and the stored
            // shuffle mode.
            if ("com.pridetia.britishradio.Radio93375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist pl = null;
                boolean isPlayingThis = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlayingThis = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }
                Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();

                pl = Radio93375_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    // The loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // After the swap, a service paused on this list stops the blink, as on
                    // reconnect.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.stop();
                    }
                }
            }
            else if ("com.pridetia.britishradio.Radio93375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.pridetia.britishradio.Radio93375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the load path, except that there is no save here (the manager was asked
                // to save after expanding). The spinner is hidden even when no playlist came back.
                Playlist pl = null;
                boolean isPlayingThis = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlayingThis = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }
                Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();

                pl = Radio93375_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.pridetia.britishradio.Radio93375.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pridetia.britishradio.Radio93375.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // The status arrives as a constant name. Only expansion errors stop the
                    // spinner, and save and load errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
        }
    }

    /**
     * The playlist file name is shared by load, save, expand and the reload intent attached to
     * download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio93375_playlist.json";
    private static final String CACHE_FILENAME = "Radio93375_cache.dat";
    private static final String STORAGE_KEY = "Radio93375/radio_playlist_461289_504518_93375";

    /**
     * Codes 1 to 3 are both the sound-type selectors in requestSetAsSound and the permission
     * request codes. 50 only tags the return from the write-settings screen.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    private static final int REQUEST_CODE_SETTINGS = 50;
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Dialog ids are passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SIS_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SIS_KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SIS_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SIS_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SIS_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SIS_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SIS_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SIS_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SIS_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SIS_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SIS_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SIS_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SIS_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SIS_KEY_STATUS_TEXT = "StatusText";

    /**
     * These flags gate the context menu entries and the matching actions in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;

    private boolean showShareAction = true;
    private static boolean enabled = true;

    /**
     * This is the running metadata task, non-null only while a fetch is in flight. It is cancelled
     * by cancelling the progress dialog or by onDestroy, and cleared when a result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * Set from metadata callbacks, cleared after file tags load, and saved across recreation.
     */
    volatile String lastBadPage;
    /**
     * Set when the info dialog is shown and cleared by its OK and cancel handlers. Saved state
     * uses it to decide whether to read the scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null only between the request and the
     * result.
     */
    AudioItem trackInfoItem;

    private boolean playlistExpandable;
    /**
     * True while the default autoplay of track 0 is still waiting for both a playlist and a bound
     * service.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the options menu exists, or when the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner start is queued because the menu item did not exist yet.
     */
    private boolean progressRunning;
    private boolean refreshNeeded;
    /**
     * May be the manager's instance or the service's own instance, after adoption in
     * onServiceConnected.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * Both service references are null until their connection callbacks run.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private CacheSyncTask cacheTask;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    int appIndex = -1;
    private int toolbarColor;
    /**
     * -1 in both fields means no set-as-sound request is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Mirrors the title line, survives recreation, and is compared with no_track by the receivers.
     */
    private String statusText;
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean cacheBound;
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    /**
     * serviceBindPending blocks a second bind while one is outstanding, and onStop clears both
     * flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Holds the blink phase, flipped on every tick of blinker.
     */
    private boolean titleShown = false;
    /**
     * Created with the activity on the main thread, so posted runnables run there. It is used to
     * move task results onto the UI.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 means no explicit track was requested by the launching intent.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs every 1000 ms while the service is playing. It moves the seek bar and timer and reposts
     * itself on the seek bar when present, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService != null) {
                String text = "0:00";

                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A known position updates both the seek bar and the timer text. Otherwise the
                    // text stays "0:00".
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        text = TimeFormatter.format(seekPos);
                    }
                    else {
                        seekBar.setProgress(seekPos);
                    }
                    setTimeText(text);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    String timeText = "0:00";
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        text = TimeFormatter.format(seekPos);
                    }
                    else {
                        text = timeText;
                    }
                    setTimeText(text);
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick toggles the time view between visible and invisible, and the timer is started and
     * stopped by the playback state broadcasts.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(titleShown ? View.VISIBLE : View.INVISIBLE);
                        titleShown = !titleShown;
                    }
                }
            });
}
