/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives a bound
 * AudioService by sending it start-service intents while following its state through local
 * broadcasts. The playlist is either built at once from resource arrays or, when it can be
 * expanded, loaded and expanded by the Radio93463_PlaylistManager service, which hands the result
 * back through a static slot and a broadcast handled by PlaylistManagerReceiver. onStart binds the
 * audio and cache services and registers the receivers, and onStop undoes all of that, saves the
 * playlist and stops the time updates. The context menu shows track info, fetched by background
 * tasks while progress dialog 3 is shown and then displayed in dialog 2. It also sets a track as a
 * ringtone, notification or alarm sound after permission checks, shares a track, and runs cache
 * download actions. Shuffle and repeat choices are kept in shared preferences and applied to both
 * this activity's list and the service's list.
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

public class Radio93463 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Group id of the "track info" context menu item. onCreateContextMenu stores the action in the
     * group id and the playlist position in the item id, and onContextItemSelected switches on the
     * group. Groups 1 to 4 mean ringtone, notification sound, alarm sound and share.
     */
    private static final int MENU_CATEGORY_TRACK_INFO = 6;

    /**
     * Preference key in this activity's private preferences. savePlaybackState writes the first
     * fully visible row here, and refreshList scrolls back to it.
     */
    private static final String LISTINDEX_SETTING = "listIndex";

    /**
     * Receives the audio service's local broadcasts, which onStart registers for five actions.
     * Every action is ignored unless the service holds a playlist that isSameAs this activity's
     * playlist, so playback of another list never changes the controls shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

                // valueOf needs the extra to name a PlaybackState constant exactly. A missing or
                // unknown name throws instead of reaching the default branch.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                // Preparing resets the seek bar and the time to 0:00 and shows the pause button
                // before audio starts. The blinker is stopped and the time made visible, because a
                // pause just before may have left the time view hidden mid-blink.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeView != null) {
                        blinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                // refreshPlaybackUi restarts the once-a-second position updates that stopped when
                // playback paused or stopped.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeView != null) {
                        blinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // While paused, the blinker toggles the time view's visibility. Preparing,
                // Playing, Stopped and onStop all stop it again and force the view visible.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                // seekBar is cleared in onStop, so it is looked up again here. The title is
                // blanked only when it does not already show the no_track text, and
                // NOW_PLAYING_TEXT_CHANGED keeps the same rule for a stopped service.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && timeView != null) {
                        blinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Every state change redraws the rows so the playing, paused or stopped marker
                // follows the service. This relies on recyclerView, which onCreate always assigns.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The position extra is in the units TimeFormatter.format takes, and a missing extra
            // counts as 0. With no seek bar only the time text moves.
            if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

                return;
            }

            // An empty or missing text shows the no_track string. A real text is blanked instead
            // when the service is stopped and the title is not already no_track, which matches the
            // Stopped branch above so a stopped player does not show a stale title.
            if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
                return;
            }

            if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // An error message replaces the track title. A broadcast without a message leaves the
            // title as it is.
            if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles replies to the load, expand and save requests sent by loadPlaylist, expandPlaylist
     * and savePlaylistFile. The playlist itself is not in the intent: it is read from
     * Radio93463_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.britishradio.Radio93463.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced. The service adopts the new
                // list only if it has none, or if it holds a list that isSameAs the old one, so a
                // service playing some other list is left alone.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Get the loaded playlist and apply the current shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes are read before playlist is reassigned, because getRepeatMode reads
                // the current playlist field. The loaded list therefore takes over the modes that
                // were in effect.
                Playlist.ShuffleMode shuffleMode = Radio93463.this.getShuffleMode();
                Playlist loadedPlaylist = Radio93463_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order of these steps matters. applyLoadedPlaylist lines the service's
                    // current track and state up with the new list, refreshList redraws and may
                    // auto-play, and savePlaylistFile writes the list back through the manager.
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    savePlaylistFile();

                    if (updateService) {
                        // Apply new list to service retaining shuffle and repeat modes
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

                return;
            }

            // When loading gave no playlist, the list is rebuilt by expanding the resource arrays.
            // The answer then arrives as PLAYLIST_EXPANDED.
            if ("com.pridetia.britishradio.Radio93463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Does the same as PLAYLIST_LOADED but does not save, because expandPlaylist already
            // asks the manager to save after expanding. It also collapses the refresh progress
            // that expandPlaylist started.
            if ("com.pridetia.britishradio.Radio93463.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Get the expanded playlist and apply the current shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio93463.this.getShuffleMode();
                Playlist loadedPlaylist = Radio93463_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();

                    if (updateService) {
                        // Apply new list to service retaining shuffle and repeat modes
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();

                return;
            }

            if ("com.pridetia.britishradio.Radio93463.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // The STATUS extra names a PlaylistStatus constant. Only an expand error collapses the
            // refresh progress; load and save errors leave the screen unchanged.
            if ("com.pridetia.britishradio.Radio93463.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        return;

                    case ERROR_EXPANDING:
                        // Give up
                        hideRefreshAction();
                        return;

                    default:
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Set up by onStart and by playTrack. On connect, it takes the service from the binder and
     * then reconciles this activity's playlist with the service's list before any auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // The reconciliation below needs both a playlist and a service. Without either,
            // auto-play waits for refreshList, which checks the same flags once both exist.
            if (playlist == null || audioService == null) {
                return;
            }

            Playlist audioServicePlaylist = audioService.getPlaylist();
            // If the service holds a non-empty list that isSameAs ours, its instance replaces ours
            // so the current index and state are shared. If its list is a different one, nothing
            // is changed. Only an empty or missing service list is replaced with this activity's
            // list.
            if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                if (playlist.isSameAs(audioServicePlaylist)) {
                    // Service's playlist matches, take over its state
                    playlist = audioServicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
            }
            else {
                // Service has no playlist, give it this one
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }

            // An explicit track from the launching intent wins over plain auto-play; both flags
            // are cleared so a later reconnect does not play again. As in the list refresh, it
            // only starts when the service is stopped, or paused on another list.
            boolean playlistsAreTheSame =
                    playlist.isSameAs(audioService.getPlaylist());
            // Example: the service is paused on this same list, so canAutoPlay is false and
            // reopening the screen does not restart it. If it is paused on another list, or
            // stopped, the requested track plays.
            boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlistsAreTheSame);
            if (autoPlayTrackIndex >= 0) {
                if (canAutoPlay) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnLoad = false;
            }
            else if (autoPlayOnLoad) {
                if (canAutoPlay) {
                    playTrack(0);
                }
                autoPlayOnLoad = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * A background pass over the playlist that brings the cache service's per-URI records in line
     * with the files on disk and with the player state. It returns whether anything changed so
     * onPostExecute can redraw the list. It reads everything through the activity field, which
     * must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio93463 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean refresh = false;

            if (activity.playlist != null &&
                    activity.audioCacheService != null) {

                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autodownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a bound audio service the pass also corrects the PLAYING, STREAMING and
                // PAUSED markers. Without one, only the file checks in the else branch run.
                if (activity.audioService != null) {
                    boolean currentPlaylistIs = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another list, AudioItem.empty() stands for the
                    // current item, so no track here counts as current.
                    AudioItem currentAudioItem =
                            currentPlaylistIs ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean currentTrack = item.isSameAs(currentAudioItem);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // An entry flagged as cached loses the flag when caching is disabled
                            // or its file is gone. An entry that still has its file is left
                            // unchanged.
                            if (cacheItem.cached) {
                                // A stream-only entry is kept only while caching is enabled and its file exists
                                boolean exists = cacheEnabled && activity.cachedFileExists(uri);

                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(uri, false);

                                    refresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = cacheEnabled && activity.cachedFileExists(uri);

                                if (exists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                refresh = true;
                            }

                            // This is the state read at the top of the loop, before the updates
                            // above. Auto-download restarts QUEUED entries only for downloadable
                            // tracks that are not live streams.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (autodownloadEnabled &&
                                    (cacheState == CacheItem.CacheState.QUEUED)) {
                                // Restart queued downloads of downloadable tracks
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // Only the current track of the current playlist may be playing
                                if (currentPlaylistIs && currentTrack) {
                                    // Nothing to fix
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);

                                    refresh = true;
                                }
                            }
                        }

                        // The current track's marker is set from the service. It becomes STREAMING
                        // or PLAYING while playing and PAUSED while paused; a stopped service
                        // leaves it as it is.
                        if (currentPlaylistIs && currentTrack) {
                            // Set the cache state from the player state
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                    refresh = true;
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                    refresh = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                }
                else {
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.cached) {
                                boolean exists = cacheEnabled && activity.cachedFileExists(uri);

                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(uri, false);

                                    refresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = cacheEnabled && activity.cachedFileExists(uri);

                                if (exists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                refresh = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(refresh);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task, for example one cancelled in onStop, never redraws. A run with no
            // changes skips the redraw.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binds the cache service. selectFile runs first so that mergeAndDelete folds this activity's
     * older cache file into the shared audio_cache.dat.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93463_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    // blinker is a runnable that blinks the time elapsed when the audio is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
            // Each tick flips the time view between visible and invisible; BlinkTimer decides the
            // timing. Callers that stop it also set the view VISIBLE, so the time is never left
            // hidden.
            @Override
            public void run() {
                if (timeView != null) {
                    timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
       });

    /**
     * Polls the service's position, shows it, and posts itself again one second later while the
     * service is playing. The chain ends on its own after a pause or stop. A position of -1 means
     * the service has none, and the time shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * "Radio".toLowerCase() is "radio", so this returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Play gives the service the whole playlist and the current index. Pause and stop send the
     * matching service actions. Prev and next go to the service only while it plays this list;
     * otherwise they only move this list's selection and redraw, without starting audio.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // setPlaylist runs before the intent so the service plays this list. The track index is
        // the playlist's current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(intent);

                String event = getAnalyticsEventName();
                String activityName = getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }

        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }

        else if (id == R.id.indicator_shuffle) {
            // Shuffle flips between SEQUENTIAL and SHUFFLE. Repeat cycles OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF, and each change shows its status in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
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

            return;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
     * are ignored. Any other position is played at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String event = getAnalyticsEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id carries the action and the item id
     * carries the row, so onContextItemSelected can find the track. An invalid index adds nothing,
     * and the ringtone item needs a device with telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int contextPosition) {
        if (playlist != null && playlist.isValidIndex(contextPosition)) {
            AudioItem audioItem = playlist.getItem(contextPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_CATEGORY_TRACK_INFO, contextPosition, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, contextPosition, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, contextPosition, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, contextPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, contextPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist position, so -1 marks an item from some other menu. Groups 6 and
     * 1 to 4 come from onCreateContextMenu, and 11 to 19 are cache and playback actions that are
     * also handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int playlistPosition = item.getItemId();
        if (playlistPosition == -1) {
            // Not an Audio Activity item
            return super.onContextItemSelected(item);
        }
        String event;
        String activityName;

        switch (item.getGroupId()) {
        // Track info only remembers the item and shows progress dialog 3. onPrepareDialog then
        // starts the fetch, and showTrackInfo replaces dialog 3 with dialog 2.
        case MENU_CATEGORY_TRACK_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(playlistPosition);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        // The sound groups first need the system write-settings permission. Without it,
        // requestWriteSettingsPermission keeps the type and row so onActivityResult can come back
        // to setSoundWithPermission.
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setSoundWithPermission(1, playlistPosition);
                } else {
                    requestWriteSettingsPermission(1, playlistPosition);
                }
            }
            break;

        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, playlistPosition);
                } else {
                    requestWriteSettingsPermission(2, playlistPosition);
                }
            }
            break;

        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, playlistPosition);
                }
                else {
                    requestWriteSettingsPermission(3, playlistPosition);
                }
            }
            break;

        // Share sends plain text built from the row's tags and URI through ACTION_SEND. A missing
        // playlist or item shows an error toast instead.
        case 4:
            if (shareAllowed) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(playlistPosition);
                    if (selectedItem != null) {

                        String nowPlaying = "";
                        if (nowPlaying == null || nowPlaying.length() == 0) {
                            nowPlaying = buildNowPlayingText(selectedItem);
                        }

                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to,
                                    ThemeColors.getColorName(this, themeColor));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");

                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        // Downloads the track through the cache service and passes it a PendingIntent that plays
        // this row when the download is ready. Inside that intent is a second PendingIntent that
        // reloads the saved playlist file. Each one gets its own RequestCodes.next() value,
        // because PendingIntent matching ignores extras.
        case 11:
            // Download the track and play it when the download is ready
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(playlistPosition);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Need a unique request code for both PendingIntent objects
                    int playRequestCode = RequestCodes.next();

                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;

                    Intent playTrackIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this,
                            AudioService.class);
                    playTrackIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlistPosition);
                    playTrackIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

                    if (currentPlaylist != null) {
                        playTrackIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    playTrackIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio93463_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playTrackIntent.putExtra("com.pridetia.britishradio.extra.TITLE",
                                title);
                    }

                    Intent loadIntent = Radio93463_PlaylistManager.createLoadIntent(this, "Radio93463_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent
                            .getService(this, RequestCodes.next(), loadIntent, 0);

                    playTrackIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                            loadPendingIntent);

                    PendingIntent playTrackPendingIntent = PendingIntent
                            .getService(this, playRequestCode, playTrackIntent, 0);

                    // Without a PendingIntent there is nothing to fire after the download, so an
                    // error toast is shown and no download starts.
                    if (playTrackPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        break;
                    }

                    // A bound cache service is called directly. Otherwise the service is started
                    // with a DOWNLOAD intent that carries the same URI, auto-play flag and
                    // PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.uri, false, true, playTrackPendingIntent);
                    } else {
                        Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                        intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
                                playTrackPendingIntent);
                        startService(intent);
                    }

                    event = getAnalyticsEventName();
                    activityName = getActivityTitleForAnalytics();
                }
            }

            break;

        // A plain download without auto-play, only for downloadable tracks that are not live
        // streams.
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(playlistPosition);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    break;
                }
            }
            break;

        // Cancelling needs a bound cache service. Without one the menu choice does nothing.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(playlistPosition);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                    break;
                }
            }
            break;

        case 14:
        case 15:
            playTrack(playlistPosition);

            event = getAnalyticsEventName();
            activityName = getActivityTitleForAnalytics();
            break;

        // Pause and stop act only when the row is the current track of the list the service is
        // playing. For any other row they do nothing.
        case 16:
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(playlistPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    break;
                }
            }
            break;

        case 17:
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(playlistPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    break;
                }
            }
            break;

        // Stops the service when the row is its current track, and resets the row's stored cache
        // progress to 0. For any other row only the progress is reset, and the list is redrawn
        // only when something was reset.
        case 18:
            boolean stopped = false;
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(playlistPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(playlistPosition), 0);
                    }
                    stopped = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUrl(playlistPosition), 0);
                    stopped = true;
                }
                if (stopped) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the cached file through the bound service, or through a DELETE intent to the
        // cache service when it is not bound.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(playlistPosition);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                    break;
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Runs in this order: inflate the controls stub, wire the buttons and the list, restore the
     * saved state, work out the auto-play request, then get the playlist. The playlist either
     * comes from the playlist manager's asynchronous load or is built from resource arrays. Theme
     * colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93463_activity_title);

        // The stub is replaced by the radio_controls layout. With an inflated id of NO_ID, the
        // inflated view keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no theme color has been chosen yet, so the accent color is used.
        if (themeColor == -1) {
            themeColor = ThemeColors.getAccentColor(this);
        }

        // Set when track info was shown or being fetched before the activity was recreated
        boolean trackInfoRequested;

        // Reads back what onSaveInstanceState stored, so an open track info dialog, a fetch in
        // progress, the title text and the refresh progress survive recreation.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
            showingTrackInfo = trackInfoRequested;

            lastHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE);

            // A fetch that was still running when the activity was recreated counts as a track
            // info request too, and it changes the playlist max age used below.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_READY_STATE);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STATE);
        }
        else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        boolean loadedFromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh launch. After recreation it
            // becomes -1, so the track is not started again.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            loadedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track happens only on a fresh launch that did not come from the
        // notification. refreshList or onServiceConnected consumes it, whichever first has both a
        // playlist and a service.
        autoPlayOnLoad =
                (savedInstanceState == null && !loadedFromNotification);

        // If the manager is idle, an expandable playlist is loaded from its saved file, and the
        // reply comes as a broadcast. A non-expandable one is built here at once from the four
        // resource arrays. 86400000 ms is 24 hours.
        if (!Radio93463_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93463_track_types,
                    R.array.Radio93463_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist up to a day old is accepted unless track info is involved
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            }

            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio93463/radio_playlist_461289_504518_93463";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.withResources(this,
                        R.array.Radio93463_track_files,
                        R.array.Radio93463_track_titles,
                        R.array.Radio93463_track_descriptions,
                        R.array.Radio93463_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();

                playlist = tracksExpander.build();
                refreshList();
            }
        }

        else {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio93463_track_types,
                                R.array.Radio93463_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio93463_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys change music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info. Its view is kept in trackInfoView for onPrepareDialog, and OK or
     * cancel clears showingTrackInfo so it is not shown again after recreation. Dialog 3 is the
     * fetch progress; cancelling it cancels the task and removes the dialog so the next request
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_note_dark)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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

        case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingMetadataTask != null) {
                            pendingMetadataTask.cancel(true);
                            pendingMetadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * The refresh item stays only when needRefreshAction is set. If progress was asked for before
     * the menu existed, startProgressWhenReady is set and the progress is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a pending track info fetch and drops the service reference before the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        if (pendingMetadataTask != null) {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle items leave handled false, so they are also passed to the superclass after the
     * mode changes. Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                startService(stopIntent);
            }
            handled = true;
            break;

        // Refresh saves the scroll position and playback state first, because expandPlaylist
        // replaces the list when the manager replies.
        case R.id.refresh:
            savePlaybackState();

            expandPlaylist();

            String event = getAnalyticsEventName();
            String activityName = getActivityTitleForAnalytics();
            handled = true;
            break;

        // Share uses the service's now-playing text, plus the URI for a remote item, while the
        // service has a current track. Otherwise it uses the playlist's current item, and with
        // nothing else it falls back to the "listening to" text with the theme color's name.
        case R.id.share:
            String nowPlaying = "";

            // Use the current Now Playing text if the audio service has an active track.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track)) ) {
                    nowPlaying = getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem selectedItem = playlist.getCurrentItem();
                nowPlaying = buildNowPlayingText(selectedItem);
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);

            handled = true;
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Creates the adapter on the first call and afterwards only gives it the new playlist. Then it
     * scrolls back to the saved row and consumes any pending auto-play. A track starts only when
     * the service is stopped or paused on another list. Both flags are cleared either way, so a
     * later call does not play again.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            Context context = this;
            AudioListAdapter.ItemClickListener itemClickListener = this;
            AudioListAdapter.ContextMenuListener contextMenuListener = this;
            AudioListAdapter adapter = new AudioListAdapter(context, itemClickListener,
                    contextMenuListener, playlist,
                    R.layout.audio_list_row_radio93463);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(LISTINDEX_SETTING, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistsAreTheSame =
                        playlist.isSameAs(audioService.getPlaylist());
                if (!audioService.isStopped()) {
                    if (audioService.isPaused() && !playlistsAreTheSame) {
                        playTrack(autoPlayTrackIndex);
                    }
                }
                else {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnLoad = false;
            }
            else if (autoPlayOnLoad) {
                boolean playlistsAreTheSame =
                        playlist.isSameAs(audioService.getPlaylist());
                if (!audioService.isStopped()) {
                    if (audioService.isPaused() && !playlistsAreTheSame) {
                        playTrack(0);
                    }
                }
                else {
                    playTrack(0);
                }
                autoPlayOnLoad = false;
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and 0 is
     * stored then. The playlist's state and current index are stored under PLAYER_STATE and
     * CURRENT_TRACK, and commit writes them at once.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefEditor = settings.edit();
                if (prefEditor != null) {
                    prefEditor.putInt(LISTINDEX_SETTING, listIndex);

                    if (playlist != null) {
                        prefEditor.putString(PLAYER_STATE, playlist.playbackState.name());
                        prefEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Saves the scroll position and state each time the screen leaves the foreground.
     * retainingConfig is set again by onRetainCustomNonConfigurationInstance during a
     * configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * For dialog 2, it fills each field from the trackInfo values. An empty field hides its
     * heading, its divider line and its text together. For dialog 3, it starts the fetch that ends
     * in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            // Prepare track info dialog

            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView trackTitleLabel = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (trackTitleLabel != null) {
                trackTitleLabel.setText((trackInfoTitle != null &&
                        trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                    getString(R.string.track_has_no_title));
            }

            View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
            View line2View = trackInfoView.findViewById(R.id.artist_line);
            TextView trackArtistLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistLabelView != null) {
                    artistLabelView.setVisibility(View.VISIBLE);
                }
                if (line2View != null) {
                    line2View.setVisibility(View.VISIBLE);
                }
                if (trackArtistLabel != null) {
                    trackArtistLabel.setText(trackInfoArtist);
                    trackArtistLabel.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistLabelView != null) {
                    artistLabelView.setVisibility(View.GONE);
                }
                if (line2View != null) {
                    line2View.setVisibility(View.GONE);
                }
                if (trackArtistLabel != null) {
                    trackArtistLabel.setVisibility(View.GONE);
                }
            }

            View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
            View line3View = trackInfoView.findViewById(R.id.album_line);
            TextView trackAlbumLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumLabelView != null) {
                    albumLabelView.setVisibility(View.VISIBLE);
                }
                if (line3View != null) {
                    line3View.setVisibility(View.VISIBLE);
                }
                if (trackAlbumLabel != null) {
                    trackAlbumLabel.setText(trackInfoAlbum);
                    trackAlbumLabel.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumLabelView != null) {
                    albumLabelView.setVisibility(View.GONE);
                }
                if (line3View != null) {
                    line3View.setVisibility(View.GONE);
                }
                if (trackAlbumLabel != null) {
                    trackAlbumLabel.setVisibility(View.GONE);
                }
            }

            View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
            View line4View = trackInfoView.findViewById(R.id.year_line);
            TextView trackYearLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearLabelView != null) {
                    yearLabelView.setVisibility(View.VISIBLE);
                }
                if (line4View != null) {
                    line4View.setVisibility(View.VISIBLE);
                }
                if (trackYearLabel != null) {
                    trackYearLabel.setText(trackInfoYear);
                    trackYearLabel.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearLabelView != null) {
                    yearLabelView.setVisibility(View.GONE);
                }
                if (line4View != null) {
                    line4View.setVisibility(View.GONE);
                }
                if (trackYearLabel != null) {
                    trackYearLabel.setVisibility(View.GONE);
                }
            }

            View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View line5View = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastLabelView != null) {
                    shoutcastLabelView.setVisibility(View.VISIBLE);
                }
                if (line5View != null) {
                    line5View.setVisibility(View.VISIBLE);
                }
                if (shoutcastLabel != null) {
                    shoutcastLabel.setText(trackInfoShoutcast);
                    shoutcastLabel.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastLabelView != null) {
                    shoutcastLabelView.setVisibility(View.GONE);
                }
                if (line5View != null) {
                    line5View.setVisibility(View.GONE);
                }
                if (shoutcastLabel != null) {
                    shoutcastLabel.setVisibility(View.GONE);
                }
            }

            View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
            View line6View = trackInfoView.findViewById(R.id.description_line);
            TextView trackDescriptionLabel =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionLabelView != null) {
                    descriptionLabelView.setVisibility(View.VISIBLE);
                }
                if (line6View != null) {
                    line6View.setVisibility(View.VISIBLE);
                }
                if (trackDescriptionLabel != null) {
                    trackDescriptionLabel.setText(trackInfoDescription);
                    trackDescriptionLabel.setVisibility(View.VISIBLE);

                    // The scroll position is set in a posted runnable, after the dialog has been
                    // laid out, so it restores the position saved in onSaveInstanceState.
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                if (descriptionLabelView != null) {
                    descriptionLabelView.setVisibility(View.GONE);
                }
                if (line6View != null) {
                    line6View.setVisibility(View.GONE);
                }
                if (trackDescriptionLabel != null) {
                    trackDescriptionLabel.setVisibility(View.GONE);
                }
            }
        }

        else if (dialogId == 3) {
            // Start fetching the track info while the progress dialog is shown
            final AudioItem trackItem = pendingTrackItem;

            // A live stream is fetched with StreamMetadataTask unless its URI equals lastHtml; in
            // that case empty Shoutcast info is shown at once. Files and assets are fetched with
            // TrackInfoTask types that read their tags.
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Stream
                    if (isNewHtml(trackItem.uri)) {
                        StreamMetadataTask.Listener completionListener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(final ShoutcastInfo result, final String badHtml) {
                                if (badHtml != null) {
                                    lastHtml = badHtml;
                                }
                                showTrackInfo(trackItem, result, null);
                            }
                        };

                        StreamMetadataTask streamInfoTask = new StreamMetadataTask(completionListener);
                        pendingMetadataTask = streamInfoTask;

                        streamInfoTask.execute(trackItem.uri);
                    }
                    else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty(), null);
                    }
                }

                else {
                    TrackInfoTask.Listener completionListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final AudioItem tags) {
                            // Files have no status page: the item's own title and description are shown,
                            // with the tags' artist, album and year.
                            final ShoutcastInfo result = ShoutcastInfo.empty();
                            showTrackInfo(trackItem, result, tags);
                        }
                    };

                    // The asset path is relative to the playlist folder. With folder "music" and
                    // URI "a.mp3", it opens "music/a.mp3".
                    if (trackItem.isAsset()) {
                        // Asset
                        AssetInfoTask assetInfoTask = new AssetInfoTask(completionListener);
                        pendingMetadataTask = assetInfoTask;

                        try {
                            String filename = trackItem.uri;

                            String baseFolder = (playlist != null) ? playlist.folder : null;
                            if (baseFolder != null && !"".equals(baseFolder)) {
                                filename = baseFolder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetInfoTask.execute(afd);

                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingMetadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String path = trackItem.uri;

                                        Toast toast = Toast.makeText(Radio93463.this,
                                                getString(R.string.asset_info_unavailable, path),
                                                Toast.LENGTH_LONG);
                                        if (toast != null) {
                                            toast.show();
                                        }
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    else {
                        StreamInfoTask fileInfoTask = new StreamInfoTask(completionListener);
                        pendingMetadataTask = fileInfoTask;

                        fileInfoTask.execute(trackItem.uri);
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(Radio93463.this,
                                    R.string.track_information_unavailable,
                                    Toast.LENGTH_LONG);
                            if (toast != null) {
                                toast.show();
                            }
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Syncs with the playlist manager when an expandable screen is shown again. EXPANDED status
     * expands again, and SAVED status reloads the file if it is at most 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio93463_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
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

    /**
     * Set when the activity is being recreated for a configuration change. onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate reads back. The dialog's scroll position is read from the live view
     * only while the track info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML_STATE, lastHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewView != null) {
                trackInfoScrollY = scrollViewView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(PROGRESS_WHEN_READY_STATE, startProgressWhenReady);

        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_STATE, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_STATE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT_STATE, statusText);
    }

    /**
     * Binds the audio service at most once: serviceBinding blocks a second bind while one is
     * pending. The cache service is bound on every start, matching the unbind in every onStop.
     * Each receiver is registered only while its field is null, and onStop clears the fields.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Audio service setup
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.pridetia.britishradio.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.pridetia.britishradio.Radio93463.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93463.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93463.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is still saving or expanding it. Then it cancels the
     * cache sync, unbinds both services and unregisters the three receivers, in the reverse of
     * onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (Radio93463_PlaylistManager.isSavingOrExpanding(this)) {
                // The playlist manager is still working on the playlist
            }
            else {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(this.cacheServiceConnection);
        this.cacheServiceBound = false;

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

        // The updates restart through refreshPlaybackUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped so the next setTrackTitle and refreshPlaybackUi look them up
        // again, and the next refreshPlaybackUi title write reads the service's text afresh.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * -1 means no toolbar color was found, so only the theme colors are applied. Otherwise the
     * controls bar takes the toolbar color as its background.
     */
    @Override
    protected void onToolbarSwatchReady(int newColor, int newThemeColor) {
        if (newColor != -1) {
            toolbarColor = newColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(newThemeColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93463_activity_title);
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker whether the parent screen can be reached, passing the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        boolean found = parentChecker.isReachable(this, "material");
        return found;
    }

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_STATE = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String PROGRESS_WHEN_READY_STATE = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_STATE = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_STATE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_STATE = "StatusText";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    private static boolean firstLaunch = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Display rotation recorded in onCreate; -1 until a display is found.
     */
    private int rotation = -1;

    /**
     * Last text given to setTrackTitle, saved across recreation and compared with the no_track
     * string by the receivers.
     */
    private String statusText;

    /**
     * Row to play once a playlist and service exist; -1 means none.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayOnLoad;
    private boolean retainingConfig;

    private Playlist playlist;
    private boolean playlistExpandable;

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
     * The item whose info is being fetched. It is set by the track info menu item, cleared by
     * showTrackInfo, by a cancel or by a failure, and saved across recreation so the fetch
     * restarts.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingMetadataTask;
    /**
     * Volatile so a value written from the fetch task's callback is seen by later reads in
     * isNewHtml.
     */
    volatile String lastHtml;

    private int toolbarColor;
    int themeColor = -1;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private LocalBroadcastManager localBroadcastManager;

    private boolean cacheServiceBound;

    private CacheSession pendingLoader;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Sound type (1 to 3) and row kept while permission dialogs are open; -1 means nothing is
     * pending. Every cancel path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceBinding is true from
     * bindService until onStop, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    private boolean blinkVisible = false; // Toggle for blinking time tracker when paused
    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * May be called from a fetch task's callback, so all UI work is posted to the handler. It
     * clears the pending fetch, closes dialog 3, stores the fields that onPrepareDialog shows,
     * resets the scroll and opens dialog 2.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo playInfo, final AudioItem tags) {
        pendingMetadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String nowPlaying = "";

                    removeDialog(3);

                    if (playInfo == null || playInfo == ShoutcastInfo.empty()) {
                        String title = trackItem.title;
                        trackInfoTitle = title;
                    }
                    else {
                        // For a stream with a song title, the title becomes the item title, two
                        // line separators and the song title. For example, "Station" and "Song"
                        // give "Station", a blank line, then "Song".
                        String title = trackItem.title;

                        String lineSeparator = System.getProperty("line.separator");
                        String trackTitle =
                                playInfo.getSongTitle().length() > 0 ?
                                        playInfo.getSongTitle() :
                                            null;
                        if (trackTitle != null) {
                            String sep = lineSeparator + lineSeparator;
                            title += sep + trackTitle;
                        }

                        trackInfoTitle = title;

                        // The Shoutcast text has five lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        nowPlaying += playInfo.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline);
                        nowPlaying += lineSeparator;

                        nowPlaying += getString(R.string.metadata_current_listeners,
                                playInfo.currentListeners, playInfo.uniqueListeners);
                        nowPlaying += lineSeparator;

                        nowPlaying += getString(R.string.metadata_peak_listeners, playInfo.peakListeners);
                        nowPlaying += lineSeparator;

                        nowPlaying += getString(R.string.metadata_max_listeners, playInfo.maxListeners);
                        nowPlaying += lineSeparator;

                        nowPlaying += getString(R.string.metadata_bitrate, playInfo.bitrate);
                    }

                    trackInfoShoutcast = nowPlaying;
                    // Artist, album and year come only from file tags. For streams they are empty,
                    // so their rows are hidden.
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastHtml. A null URI gives false, so a stream
     * without a URI shows empty info without a fetch.
     */
    private boolean isNewHtml(String uri) {
        if (uri != null && !uri.equals(lastHtml)) {
            return true;
        }
        return false;
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * the file at the path the cache service gives for that URI.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Hands a freshly loaded list to the service while keeping its current track and state.
     * Callers assign the loaded list to playlist first, so the matches check compares against it.
     * If the service's list neither matches it nor isSameAs it, the service is left untouched.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService == null || loadedPlaylist == null) {
            return;
        }

        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            Playlist.prepare();

            if (!audioPlaylist.matches(playlist)) {
                if (!audioPlaylist.isSameAs(loadedPlaylist)) {
                    return;
                }

                // The service's current item is found in the loaded list by item, then by URI. An
                // index that is not valid leaves the loaded list's own current index.
                int loadedTrackIndex = audioPlaylist.getCurrentIndex();

                if (loadedTrackIndex == -1 ||
                        !AudioItem.areSame(audioPlaylist.getItem(loadedTrackIndex),
                                audioService.getCurrentItem())) {
                    // Find the service's current track in the loaded playlist
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        loadedTrackIndex = loadedPlaylist.indexOf(audioItem);
                        if (loadedTrackIndex == -1) {
                            // Hope to find it using the URI
                            loadedTrackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                        }
                    }
                    else {
                        loadedTrackIndex = -1;
                    }
                }

                if (loadedPlaylist.isValidIndex(loadedTrackIndex)) {
                    loadedPlaylist.setCurrentIndex(loadedTrackIndex);
                }
            }

            // Keep the playback state of the running service
            loadedPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(loadedPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Checks the storage permission. If a rationale is needed it asks through a confirm dialog,
     * and otherwise it requests directly with the sound type as request code, so
     * onRequestPermissionsResult knows the type. Types 1, 2 and 3 map to ringtone types 1, 2 and
     * 4, the values getSoundTypeName switches on.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio93463.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this, new String[]
                        { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            int ringtoneType;

            switch (type) {
            case 1:
                ringtoneType = 1;
                setAsRingtone(trackIndex, ringtoneType);
                break;

            case 2:
                ringtoneType = 2;
                setAsRingtone(trackIndex, ringtoneType);
                break;

            case 3:
                ringtoneType = 4;
                setAsRingtone(trackIndex, ringtoneType);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound types sent by setSoundWithPermission, and the row comes
     * from pendingTrackIndex. The pending pair is cleared on every path, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ringtoneType;

        switch (requestCode) {
        case 1: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ringtoneType = 1;
                setAsRingtone(pendingTrackIndex, ringtoneType);
            }
            break;
        }

        case 2: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ringtoneType = 2;
                setAsRingtone(pendingTrackIndex, ringtoneType);
            }
            break;
        }

        case 3: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ringtoneType = 4;
                setAsRingtone(pendingTrackIndex, ringtoneType);
            }
            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the type and row, then asks whether to open the system write-settings page for this
     * package. The page's result comes back to onActivityResult as request code 50.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;

                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                cancelListener);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        // The result code is not used; the permission is checked again. With permission and a
        // pending type and row, setSoundWithPermission continues with the storage check.
        if (requestCode == 50) {
            boolean hasPermission = canWriteSettings();

            if (hasPermission == true) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before Android M (API 23) write-settings is granted with the app, so this is true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * Defaults to true when there is no TelephonyManager. PHONE_TYPE_NONE, as on a device with no
     * phone radio, gives false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * With the refresh item present, its action view is expanded at once. Before the menu exists,
     * startProgressWhenReady is set so onCreateOptionsMenu expands it later; the flag is also
     * saved across recreation.
     */
    private void showRefreshAction() {
        boolean showProgressNow;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showProgressNow = false;
        }
        else {
            showProgressNow = true;
        }

        startProgressWhenReady = showProgressNow;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved file if it is no older than maxAgeMillis. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Kick off an intent service to load the playlist
        Intent intent = new Intent("com.pridetia.britishradio.Radio93463.PlaylistManager.action.LOAD", null, this,
                Radio93463_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
                "Radio93463_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // Kick off an intent service to expand the playlist

        Intent intent = new Intent("com.pridetia.britishradio.Radio93463.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93463_PlaylistManager.class);

        // The manager's current playlist is set to a list that carries only the path, modes and
        // owner, with no tracks. The manager gets the track resource ids through the extras,
        // expands them, saves the file and broadcasts PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio93463/radio_playlist_461289_504518_93463";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();

        Radio93463_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93463_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93463_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93463_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93463_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
                "Radio93463_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Looks the time view up on first use, and again after onStop has cleared it. A layout without
     * it is ignored.
     */
    private void setTimeText(String timeStr) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(timeStr);
        }
    }

    /**
     * statusText is updated even when the title view is missing, because it is saved across
     * recreation and compared by the receivers.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Needs mounted external storage and a valid row that is not a live stream, and for a ringtone
     * also a device with telephony. Each failure shows a toast naming the sound type. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int track, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws for any other value. Callers pass
     * only 1, 2 or 4.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Sets the current index, then asks the adapter for the item, so a missing adapter or a bad
     * row leaves the service untouched. trackTitleView is dropped so the next refreshPlaybackUi
     * writes the service's now-playing title. When not bound, the same intent is used to bind
     * again.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        AudioItem item;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(track) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            audioIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", track);
            startService(audioIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A named preferences file for PLAYLIST_MODE and REPEAT_MODE, separate from the activity's own
     * preferences used for the scroll row.
     */
    private SharedPreferences getPlayerPreferences() {
        // mode private: file creation only granted to invoking app
        SharedPreferences prefs =
                getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The playlist's mode, else OFF.
        Playlist.RepeatMode repeatMode = null;

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }

            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;

        // The saved value is a constant name written by setShuffleMode, and valueOf turns it back
        // into the mode.
        SharedPreferences prefs = getPlayerPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }

            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }

            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The service's list may be a different object from ours, so both get the mode. It is then
     * saved so getShuffleMode finds it after restarts, and a non-empty status is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        if (audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                serviceList.shuffleMode = shuffleMode;
            }
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * The repeat mode goes to the service through its setter, to this activity's list and to
     * preferences. A null or empty status shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text rather than queue several toasts.
     */
    private void showToast(String status) {
        if (status == null || status.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(status);
            toast.show();
        }
    }

    /**
     * Builds the title with its tags in brackets, then the URI for remote items, and wraps it in
     * the listening_to string. For example, title "Song", artist "A" and year "1999" give "Song
     * (A, 1999)". An item without a title uses its URI, and a null item gives listening_to with an
     * empty value.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                String appendent = "";

                boolean hasArtist = artist != null && artist.length() > 0 ? true : false;
                boolean hasAlbum = album != null && album.length() > 0 ? true : false;
                boolean hasYear = year != null && year.length() > 0 ? true : false;

                if (hasArtist || hasAlbum || hasYear) {
                    appendent += title + " (";
                    if (hasArtist) {
                        appendent += artist;

                        if (hasAlbum) {
                            appendent += ", ";
                            appendent += album;
                        }

                        if (hasYear) {
                            appendent += ", ";
                            appendent += year;
                        }
                    }

                    else if (hasAlbum) {
                        appendent += album;

                        if (hasYear) {
                            appendent += ", ";
                            appendent += year;
                        }
                    }

                    else if (hasYear) {
                        appendent += year;
                    }

                    appendent += ")";
                }

                else {
                    appendent = title;
                }

                if (audioItem.isRemote()) {
                    if (appendent.length() > 0) {
                        appendent += " ";
                    }
                    appendent += audioItem.uri;
                }

                nowPlaying = appendent;
            }

            else {
                // Item has no title, use the URI
                String uriPath = audioItem.uri;
                if (uriPath != null && uriPath.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * False while the service is not connected or there is no playlist; otherwise it compares the
     * two lists with isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The pause button shows only while playing this list; otherwise play shows. Exactly one of
     * the two is visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause =
                isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service plays this list. The title is written only when
     * trackTitleView is null, so after onStop or playTrack it takes the service's text. While
     * playing, a pending update is removed and a new one is posted.
     */
    private void refreshPlaybackUi() {
        if (audioService == null) {
            return;
        }

        // Only update when the service is playing this playlist
        if (isPlayingThisPlaylist()) {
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

                if (audioService.isPlaying() && timeView != null) {
                    // A pending update is removed first, so only one chain of updates runs.
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * -1 asks for the primary color of the toolbar theme. When that theme attribute does not
     * resolve, the previous primaryColor stays. The play, pause and stop icons and both text views
     * are tinted with it.
     */
    private void applyThemeColors(int newThemeColor) {
        if (newThemeColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                newThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
                primaryColor = newThemeColor;
            }
        }
        else {
            primaryColor = newThemeColor;
        }
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeId), primaryColor);
        }

        ImageView view;

        view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions; both are received and nothing
     * else is done.
     */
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

    /**
     * The intent carries only the file name, so the list is handed over through the manager's
     * static slot before the service starts. The reply comes as PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93463.PlaylistManager.action.SAVE", null, this,
                Radio93463_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
                "Radio93463_playlist.json");
        Radio93463_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
