/*
 * Checks AudioService's playback, notification buttons, repeat and shuffle handling, error
 * reporting and its use by the Radio93431 screen. setUp registers a local receiver that appends
 * every player broadcast to broadcasts, and the helpers read states, extras and track starts back
 * from that list. Most tests first call bindAndHandOver, then send intents through the one
 * ServiceController and move the main looper's clock so that posted work and the shadow player's
 * preparation and completion run. The last two tests build a Host instead, which binds its own
 * service instances and serves media, so there service is taken from the host.
 */
package com.pridetia.britishradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * AudioService driven as the station screens drive it: bound with START, handed the station's
 * playlist, then sent the action intents. The host's MediaPlayer is Robolectric's shadow, given the
 * media info of the station's addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every action, broadcast and extra name is built from this prefix, e.g. PREFIX + "broadcast."
     * + "ERROR".
     */
    private static final String PREFIX = "com.pridetia.britishradio.";
    /**
     * The three entries of the Radio93431 playlist by index, 0 to 2, as the currentUri assertions
     * show; each must match a media info added in setUp for the shadow player to play it.
     */
    private static final String LIVE = "http://localhost:8765/live/radio93431";
    private static final String EXTRA = "http://localhost:8766/live/radio93431-extra";
    private static final String JINGLE = "http://localhost:8765/files/radio93431-jingle.mp3";
    /**
     * Tests idle for JINGLE_MILLIS + 100 to carry playback past the jingle's end, so its
     * completion fires.
     */
    private static final int JINGLE_MILLIS = 2000;

    private Application app;
    /**
     * Kept in arrival order, so the last element is the most recent broadcast and lastState reads
     * the newest state.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Raised by send before each startCommand, giving ids 1, 2, 3 and so on.
     */
    private int startId;
    /**
     * Stays null in tests that do not build a Host; tearDown stops it only when it is set.
     */
    private Host host;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Broadcasts with any other action are never recorded, so received() returns an empty list
        // for them.
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // Adds the default category to the filter, so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // MediaInfo takes a duration and a preparation delay: the streams last an hour so they
        // never end during a test, and the 50 ms delay is what prepare() waits out.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new MediaInfo(3600000, 50));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EXTRA), new MediaInfo(3600000, 50));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(JINGLE), new MediaInfo(JINGLE_MILLIS, 50));

        // Created once per test; bindAndHandOver and every send act on this same instance.
        controller = Robolectric.buildService(AudioService.class).create();
    }

    /** As onStart of a station screen: binds with START, then hands over the playlist. */
    private void bindAndHandOver() {
        // Calls onBind directly instead of going through bindService, and takes the service from
        // the returned binder; the cast fails if onBind returns another binder type.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(startIntent())).serviceRef.get();
        playlist = stationPlaylist(R.array.Radio93431_track_files, R.array.Radio93431_track_titles,
                R.array.Radio93431_track_descriptions, R.array.Radio93431_track_types, "93431");
        service.setPlaylist(playlist);
        // Same player type as the PLAYER_TYPE extra carried by startIntent and play().
        service.playerType = 3;
        // With auto-play off, playback starts only when a test sends its own PLAY intent, so the
        // first state broadcast comes from that intent.
        service.setAutoPlay(false);
    }

    private Intent startIntent() {
        Intent start = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        start.putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
        return start;
    }

    @After
    public void tearDown() {
        // The receiver is removed before the service is destroyed, so broadcasts sent during
        // destroy are not recorded.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        if (host != null) {
            host.stop();
        }
    }

    /** A station's playlist, built as its screen builds it. */
    private Playlist stationPlaylist(int files, int titles, int descriptions, int types, String station) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The same key form the station screen uses, with the station number appended twice.
        expander.path = "Radio" + station + "/radio_playlist_461289_504518_" + station;
        // withResources returns the expander to use from then on, so the result is assigned back.
        expander = expander.withResources(app, files, titles, descriptions, types);
        // This class name becomes the playlist's owner; the first test checks that the
        // notification's content intent opens it.
        expander.ownerClassName = "com.pridetia.britishradio.Radio" + station;
        return expander.build();
    }

    private void send(Intent intent) {
        // Flags 0 and a fresh start id, then idle() runs whatever the command posted to the main
        // looper.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private void send(String action) {
        send(new Intent(action, null, app, AudioService.class));
    }

    private void play(int index) {
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
        send(intent);
    }

    private void idle() {
        // idle() runs only tasks already due and does not move the clock, so a freshly sent PLAY
        // is still in Preparing afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the prepared player start (preparation takes 50 ms on the shadow player). */
    private void prepare() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private List<String> received(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((PREFIX + "broadcast." + action).equals(intent.getAction())) {
                // Adds one value per matching broadcast, in order, and null where that broadcast
                // lacks the extra.
                values.add(intent.getStringExtra(PREFIX + "extra." + extra));
            }
        }
        return values;
    }

    private int tracksStarted() {
        // Each TRACK_CHANGED counts as one track start, so resuming a paused track must leave this
        // count unchanged.
        return received("TRACK_CHANGED", "STATE").size();
    }

    private List<String> states() {
        return received("STATE_CHANGED", "STATE");
    }

    private String lastState() {
        List<String> states = states();
        // Null when no state has been broadcast yet.
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    private String currentUri() {
        return service.getCurrentItem().uri;
    }

    private Notification.Action notificationAction(String title) {
        // Looks the button up by its title in the last foreground notification, and throws an
        // AssertionError, failing the test, when none matches.
        for (Notification.Action action : shadowOf(service).getLastForegroundNotification().actions) {
            if (title.equals(action.title.toString())) {
                return action;
            }
        }
        throw new AssertionError("no notification action " + title);
    }

    private void press(String title) {
        // Replays the intent saved in the button's PendingIntent through send, as the system would
        // deliver a tap.
        send(shadowOf(notificationAction(title).actionIntent).getSavedIntent());
    }

    @Test
    public void playIntentPlaysThatEntryAndKeepsPlayingAfterUnbind() {
        bindAndHandOver();
        play(1);
        // The clock has not moved since play, so preparation is not yet done and the position
        // reads -1.
        assertEquals(AudioService.PlaybackState.Preparing.name(), lastState());
        assertEquals("Extra", service.getNowPlayingText());
        assertEquals(-1, service.getPosition());

        prepare();
        assertEquals(AudioService.PlaybackState.Playing.name(), lastState());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertTrue(service.hasCurrentTrack());
        assertEquals(EXTRA, currentUri());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(1, tracksStarted());
        assertTrue(received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").contains("Extra"));

        // Three seconds on the clock: the position passes 2000 ms and the newest broadcast is a
        // position update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(service.getPosition() >= 2000);
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "broadcast.POSITION_CHANGED", last.getAction());
        assertTrue(last.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1) >= 2000);

        // The foreground notification reopens the owning screen, marked as coming from it.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.pridetia.britishradio.Radio93431", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Unbinding the screen must leave playback running.
        controller.unbind();
        idle();
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseResumeAndStopFromScreenAndNotification() {
        bindAndHandOver();
        play(0);
        prepare();
        // Playing for 1.5 s before pausing, so the paused position is past zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        send(service.getPauseAction());
        assertEquals(AudioService.PlaybackState.Paused.name(), lastState());
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();
        // The clock moves 2 s while paused, yet the position must not change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(pausedAt, service.getPosition());

        // The play button sends PLAY with the current index: the paused track goes on.
        play(playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing.name(), lastState());
        // Still one track start: resuming continued the same track and did not restart it.
        assertEquals(1, tracksStarted());
        assertTrue(service.getPosition() >= pausedAt);

        press("Pause");
        assertTrue(service.isPaused());
        press("Play");
        assertTrue(service.isPlaying());
        assertEquals(1, tracksStarted());

        press("Stop");
        assertEquals(AudioService.PlaybackState.Stopped.name(), lastState());
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getPosition());
        // Stop also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second STOP while already stopped must not block a later play.
        send(service.getStopAction());
        play(2);
        prepare();
        assertEquals(JINGLE, currentUri());
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        bindAndHandOver();
        play(0);
        prepare();
        // Next from index 0 goes to 1 (EXTRA), then the notification's Next goes to 2 (JINGLE).
        send(service.getNextAction());
        prepare();
        assertEquals(EXTRA, currentUri());
        assertTrue(service.isPlaying());
        press("Next");
        prepare();
        assertEquals(JINGLE, currentUri());

        // Repeat off: no track after the last one, and none before the first.
        send(service.getNextAction());
        assertEquals(JINGLE, currentUri());
        assertTrue(service.isPlaying());
        // Two steps back from index 2, first by the notification button and then by the intent,
        // reach 0 (LIVE).
        press("Previous");
        send(service.getPrevAction());
        prepare();
        assertEquals(LIVE, currentUri());
        send(service.getPrevAction());
        assertEquals(LIVE, currentUri());

        // ALL_TRACKS wraps around: Previous from 0 goes to the last index 2 (JINGLE), then Next
        // from 2 goes to 0 (LIVE).
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPrevAction());
        prepare();
        assertEquals(JINGLE, currentUri());
        send(service.getNextAction());
        prepare();
        assertEquals(LIVE, currentUri());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aFinishedTrackIsFollowedAsTheRepeatModeSays() {
        bindAndHandOver();
        play(2);
        prepare();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(JINGLE_MILLIS + 100));
        // The last track ended with repeat off: playback stops.
        assertEquals(AudioService.PlaybackState.Stopped.name(), lastState());

        // ONE_TRACK replays the finished jingle, which adds exactly one track start on the same
        // address.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        prepare();
        int tracks = tracksStarted();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(JINGLE_MILLIS + 100));
        assertEquals(tracks + 1, tracksStarted());
        assertEquals(JINGLE, currentUri());
        assertTrue(service.isPlaying());

        // Switched while the jingle plays, so at its end playback wraps from the last index to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(JINGLE_MILLIS + 100));
        assertEquals(LIVE, currentUri());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleNextPlaysEveryOtherTrackOnce() {
        bindAndHandOver();
        play(1);
        prepare();
        // The screen switches shuffle on the service's own playlist object.
        service.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // Three distinct addresses from the start track and two shuffled Next steps: the shuffle
        // never repeats a played track while others remain.
        Set<String> played = new HashSet<>();
        played.add(currentUri());
        send(service.getNextAction());
        prepare();
        played.add(currentUri());
        send(service.getNextAction());
        prepare();
        played.add(currentUri());
        assertEquals(3, played.size());
        assertTrue(service.isPlaying());
    }

    @Test
    public void anEntryThatCannotBePlayedEndsInTheErrorBroadcast() {
        bindAndHandOver();
        // From here on, setting EXTRA as the data source throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EXTRA), new IOException("unreachable"));
        play(0);
        prepare();
        // Changing to the failing entry while index 0 plays: the service stops, drops its track
        // and sends exactly one error message.
        play(1);

        assertEquals(AudioService.PlaybackState.Stopped.name(), lastState());
        assertFalse(service.hasCurrentTrack());
        assertEquals(List.of("Unable to play Extra"), received("ERROR", "ERROR_MESSAGE"));

        // The next entry still plays.
        play(2);
        prepare();
        assertTrue(service.isPlaying());
    }

    @Test
    public void stationScreenPlaysThroughTheService() throws InterruptedException {
        // Built before the screen, so the screen's bind and start intents reach the host's service
        // instances.
        host = new Host();
        service = host.service(AudioService.class);
        ActivityController<Radio93431> screen = Robolectric.buildActivity(Radio93431.class).setup();
        // A plain launch plays the first entry.
        host.run(200);
        assertTrue(service.isPlaying());
        assertEquals(LIVE, currentUri());
        TextView title = (TextView) screen.get().findViewById(R.id.track_title);
        assertEquals("Live", title.getText().toString());
        // While playing, the screen shows pause and hides play.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.get().findViewById(R.id.play).getVisibility());

        screen.get().onItemClick(2);
        host.run(200);
        assertEquals(JINGLE, currentUri());
        assertEquals("Jingle", title.getText().toString());

        screen.get().findViewById(R.id.pause).performClick();
        // One 20 ms step is enough for the pause intent to be delivered and handled.
        host.run(20);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());

        // Playback outlives the screen; reopened from the notification it is not restarted.
        screen.get().findViewById(R.id.play).performClick();
        host.run(20);
        // After the screen is destroyed, only the service is left holding playback.
        screen.pause().stop().destroy();
        idle();
        assertTrue(service.isPlaying());
        // Recorded before reopening; an unchanged count afterwards shows the reopened screen did
        // not start a new track.
        int tracks = tracksStarted();
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        ActivityController<Radio93431> reopened = Robolectric.buildActivity(Radio93431.class, open).setup();
        host.run(200);
        assertEquals(tracks, tracksStarted());
        assertTrue(service.isPlaying());
        assertEquals("Jingle", ((TextView) reopened.get().findViewById(R.id.track_title)).getText().toString());
        reopened.pause().stop().destroy();
    }

    @Test
    public void cacheAndPlayFromTheScreenLoadsThePlaylistThenPlaysTheEntry() throws Exception {
        host = new Host();
        service = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        Radio93431 screen = Robolectric.buildActivity(Radio93431.class).setup().get();
        assertTrue(StationScreensTest.await(host, service::isPlaying));
        Playlist station = service.getPlaylist();
        // Meanwhile the service holds another station's list.
        service.setPlaylist(stationPlaylist(R.array.Radio93253_track_files, R.array.Radio93253_track_titles,
                R.array.Radio93253_track_descriptions, R.array.Radio93253_track_types, "93253"));
        // Item id 2 picks the third entry, Jingle; group 11 is the cache-and-play action and group
        // 19 the delete action of the screen's context menu.
        RoboMenuItem cacheAndPlay = new RoboMenuItem(2);
        cacheAndPlay.setGroupId(11);
        RoboMenuItem delete = new RoboMenuItem(2);
        delete.setGroupId(19);

        // With no saved playlist the request ends in the error broadcast.
        screen.onContextItemSelected(cacheAndPlay);
        assertTrue(StationScreensTest.await(host, () -> !received("ERROR", "ERROR_MESSAGE").isEmpty()));
        assertEquals(List.of("Unable to load the playlist for Jingle"), received("ERROR", "ERROR_MESSAGE"));
        // The failed load leaves the player stopped.
        assertTrue(service.isStopped());

        // Saved as the playlist service saves it, and the cached file deleted, the request plays the entry.
        new Playlist.PlaylistLoader(station).save(app, "Radio93431_playlist.json");
        screen.onContextItemSelected(delete);
        // The jingle is removed from the cache first, so the assertion that it is cached again
        // shows this request cached it.
        assertTrue(StationScreensTest.await(host, () -> !cache.isCached(JINGLE)));
        screen.onContextItemSelected(cacheAndPlay);
        assertTrue(StationScreensTest.await(host, () -> service.isPlaying() && JINGLE.equals(currentUri())));
        assertTrue(cache.isCached(JINGLE));
        // The service ends up with Radio93431's list, not the 93253 list it held before the
        // request.
        assertEquals(station.id, service.getPlaylist().id);
    }
}
