/*
 * Checks Radio93253_PlaylistManager's load, expand, save, cancel and error handling, both when
 * driven directly and when driven by the Radio93253 screen. handle() runs an intent through
 * onHandleIntent on the test thread, records the manager's status and then runs the main looper,
 * so broadcasts and statuses line up one per handled intent. The screen tests drain the service
 * starts the screen queued and pass only the manager's intents to handle. The current playlist is
 * kept in a static slot on the manager class, so setUp and several tests clear it before acting. A
 * Host built in setUp serves the remote playlists and holds the bound AudioService that two of the
 * tests inspect.
 */
package com.pridetia.britishradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Radio93253's playlist service as its screen drives it: LOAD the saved file, else EXPAND the
 * station's arrays (remote m3u playlists on the stand-in server) and SAVE the result, then LOAD it
 * again; with the age rule, cancel and the error paths. The test runs the intents the screen starts.
 * The expanded list keeps the screen's class name as its id, so the player's notification reopens it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts carry this station-specific prefix, while the extras use the shared
     * EXTRA prefix.
     */
    private static final String PREFIX = "com.pridetia.britishradio.Radio93253.PlaylistManager.";
    private static final String EXTRA = "com.pridetia.britishradio.PlaylistManager.extra.";
    /**
     * Saved in the app's files directory, where file() looks for it.
     */
    private static final String FILENAME = "Radio93253_playlist.json";
    /**
     * Same key form as the one the Radio93253 screen gives its expander.
     */
    private static final String KEY = "Radio93253/radio_playlist_461289_504518_93253";
    /**
     * Becomes the expanded playlist's id, which the notification's content intent then names.
     */
    private static final String OWNER = "com.pridetia.britishradio.Radio93253";

    private Host host;
    private Application app;
    private ServiceController<Radio93253_PlaylistManager> controller;
    private Radio93253_PlaylistManager service;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One status per handled intent, read right after onHandleIntent returns.
     */
    private final List<PlaylistStatus> statuses = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        // Built first: its constructor binds AudioService and the cache service, and its server
        // must be up before anything fetches the remote playlists.
        host = new Host();
        app = host.app;
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(Radio93253_PlaylistManager.class).create();
        service = controller.get();
        // The slot is static and outlives the service instance, so an earlier test's playlist
        // could otherwise still be in it.
        Radio93253_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        host.stop();
    }

    private void handle(Intent intent) {
        // Runs on the calling thread, so the work has finished when the status is read; idle()
        // then runs what it posted to the main looper before the test reads broadcasts.
        service.onHandleIntent(intent);
        statuses.add(Radio93253_PlaylistManager.readStatus(service));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent load(long maxAgeMillis) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Radio93253_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    /** What the screen's expandPlaylist sends: an empty keyed playlist in the slot, then EXPAND. */
    private Intent expand() {
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
        base.path = KEY;
        base.ownerClassName = OWNER;
        // EXPAND builds on the playlist in the slot; errorPaths clears the slot after this call to
        // make the expansion fail.
        Radio93253_PlaylistManager.setCurrentPlaylist(base.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Radio93253_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio93253_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio93253_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio93253_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio93253_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        // Makes the manager also write the expanded list to FILENAME, which produces the
        // PLAYLIST_SAVED broadcast.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Drops the prefix so assertions compare short names; every recorded action has it,
            // because the filter registers only prefixed actions.
            actions.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
        }
        return actions;
    }

    private File file() {
        return new File(app.getFilesDir(), FILENAME);
    }

    /** Runs the playlist-service intents the screen started, in order, as the system would. */
    private void runStartedServices() {
        Intent intent;
        // Drains the started-service queue in start order; intents for other services are removed
        // and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (Radio93253_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                handle(intent);
            }
        }
    }

    private static int listed(Radio93253 screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void screenExpandsAndSavesItsListThenLoadsItFresh() {
        // First start: there is no saved file, so the list is expanded from the remote playlists and saved.
        ActivityController<Radio93253> first = Robolectric.buildActivity(Radio93253.class).setup();
        runStartedServices();
        // The missing file gives PLAYLIST_NOT_LOADED, after which the screen asks for an expansion
        // that is saved.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertTrue(file().exists());
        // Each of the two remote playlists lists two live streams, which replace it.
        assertEquals(4, listed(first.get()));
        Playlist expanded = Radio93253_PlaylistManager.getCurrentPlaylist();
        assertEquals(OWNER, expanded.id);
        // Index 0 is the first remote playlist's first stream and index 3 the second playlist's
        // second stream.
        assertEquals("http://localhost:8765/live/radio93253-news", expanded.getUrl(0));
        assertEquals("http://localhost:8765/live/radio93253-music-2", expanded.getUrl(3));
        assertTrue(expanded.getItem(0).type.isLiveStream());
        assertEquals("News and talk", expanded.getItem(1).description);
        first.pause().stop().destroy();
        // Handles whatever the screen started while it was shutting down.
        runStartedServices();

        // Next start: the saved list is a day old at most, so it is loaded.
        broadcasts.clear();
        statuses.clear();
        // Cleared so the second screen must fill the slot from the saved file.
        Radio93253_PlaylistManager.setCurrentPlaylist(null);
        ActivityController<Radio93253> second = Robolectric.buildActivity(Radio93253.class).setup();
        runStartedServices();
        assertEquals("PLAYLIST_LOADED", actions().get(0));
        assertEquals(OWNER, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, statuses.get(0));
        assertEquals(4, listed(second.get()));
        assertTrue(Radio93253_PlaylistManager.getCurrentPlaylist().isSameAs(expanded));

        // The refresh item expands the list again.
        broadcasts.clear();
        shadowOf(second.get()).clickMenuItem(R.id.refresh);
        // The refresh empties the slot's list at once, before the expansion it starts has run.
        assertEquals(0, Radio93253_PlaylistManager.getCurrentPlaylist().size());
        runStartedServices();
        assertEquals("PLAYLIST_EXPANDED", actions().get(0));
        assertEquals(4, listed(second.get()));
        second.pause().stop().destroy();
    }

    @Test
    public void expandedStationsNotificationReopensIt() throws Exception {
        StationListActivity launcher = Robolectric.setupActivity(StationListActivity.class);
        ListView list = (ListView) launcher.findViewById(R.id.station_list);
        Intent intent = null;
        // Clicks each row in turn until the launched activity is the Radio93253 screen.
        for (int i = 0; (intent == null) || !OWNER.equals(intent.getComponent().getClassName()); i++) {
            list.performItemClick(null, i, i);
            intent = shadowOf(launcher).getNextStartedActivity();
        }
        ActivityController<Radio93253> screen = Robolectric.buildActivity(Radio93253.class, intent).setup();
        // The screen plays its first entry once its playlist service has expanded the list.
        AudioService audio = host.service(AudioService.class);
        // Up to 100 rounds of 100 ms each on the host, stopping as soon as audio plays.
        for (int t = 0; (t < 100) && !audio.isPlaying(); t++) {
            host.run(100);
        }
        assertTrue(audio.isPlaying());
        assertEquals(4, audio.getPlaylist().size());
        PendingIntent content = shadowOf(audio).getLastForegroundNotification().contentIntent;
        assertNotNull(content);
        Intent open = shadowOf(content).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        screen.pause().stop().destroy();
    }

    @Test
    public void fileOlderThanMaxAgeIsStaleUnlessAgeIsOff() throws Exception {
        handle(expand());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
        // Backdates the saved timestamp by two days; 86400000 ms is one day.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        broadcasts.clear();
        Radio93253_PlaylistManager.setCurrentPlaylist(null);
        // With a one-day limit the two-day-old file is STALE and the slot stays empty.
        handle(load(86400000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), actions());
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(Radio93253_PlaylistManager.getCurrentPlaylist());

        // The load intent the screens give the audio service accepts any age.
        broadcasts.clear();
        handle(Radio93253_PlaylistManager.createLoadIntent(app, FILENAME));
        assertEquals(List.of("PLAYLIST_LOADED"), actions());
        assertEquals(PlaylistStatus.FRESH, Radio93253_PlaylistManager.readStatus(service));
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        Intent cancel = new Intent(PREFIX + "action.CANCEL", null, app, Radio93253_PlaylistManager.class);
        // Delivered through startCommand rather than handle; the cancellation then holds for both
        // intents that follow.
        controller.withIntent(cancel).startCommand(0, 1);

        handle(expand());
        assertEquals(List.of("ERROR"), actions());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, statuses.get(0));
        assertFalse(actions().contains("PLAYLIST_EXPANDED"));
        // The cancelled expansion writes no file, even though SAVE_AFTER_EXPANDING is set.
        assertFalse(file().exists());

        broadcasts.clear();
        handle(load(0L));
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void playerWaitingForAnEntryOfTheListGetsItOnceExpanded() {
        // a cache-and-play of the fourth entry, asked for before the list is there
        AudioService audio = host.service(AudioService.class);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, OWNER);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 3);
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, load(0L), 0));
        // Sent before any list exists: the PLAY names the playlist by OWNER, asks for index 3 and
        // carries a PendingIntent that loads the list.
        audio.onStartCommand(play, 0, 1);

        handle(expand());
        // Once the expansion is handled, the player holds the four-entry list at the requested
        // index.
        assertEquals(4, audio.getPlaylist().size());
        assertEquals(3, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void errorPaths() throws Exception {
        Intent emptyName = load(0L);
        // An empty file name ends in ERROR with status ERROR_LOADING.
        emptyName.putExtra(EXTRA + "FILENAME", "");
        handle(emptyName);
        assertEquals(List.of("ERROR"), actions());
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio93253_PlaylistManager.readStatus(service));

        // A file that is not a saved playlist cannot be loaded.
        broadcasts.clear();
        // Unparsable content is reported as PLAYLIST_NOT_LOADED with status ERROR_LOADING.
        Files.write(file().toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        handle(load(0L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), actions());
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // Expanding without a playlist to build on fails.
        broadcasts.clear();
        Intent expand = expand();
        // Cleared after expand() has filled the slot, so EXPAND finds nothing to build on.
        Radio93253_PlaylistManager.setCurrentPlaylist(null);
        handle(expand);
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
