/*
 * Tests the track info path for live and file entries against StreamServer on this machine: the
 * status page fetch and its parsing, the progress and result dialogs a screen shows, and the tags
 * read from served MP3 files. Screens are opened in a Host whose server is kept in the server
 * field, or the server is started directly on free ports. stopServer ends open listener
 * connections, the server and the port property after each test. Background tasks are driven by
 * waiting on them and then idling the main looper, which delivers their results to listeners that
 * fill the loaded fields.
 */
package com.pridetia.britishradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Set by openScreen from the Host or by startOnFreePorts; stays null in tests that start
     * neither.
     */
    private StreamServer server;
    /**
     * Open stream connections, kept so the server counts them as listeners until stopServer
     * disconnects them.
     */
    private final List<HttpURLConnection> listeners = new ArrayList<>();
    private ShoutcastInfo loadedInfo;
    private String loadedBadHtml;
    private AudioItem loadedTags;
    /**
     * A separate flag, because a listener given a null result leaves loadedTags null just as if it
     * had never been called.
     */
    private boolean tagsLoaded;

    /** The stand-in on a free pair of ports, so that other test runs on this machine don't collide. */
    private void startOnFreePorts() throws IOException {
        // ServerSocket(0) gives a port free at probe time, but the server also binds the next port
        // and either can be taken before it binds, so failed starts retry with a new probe; the
        // twelfth failure is rethrown.
        for (int attempt = 0; server == null; attempt++) {
            int port;
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            }
            // StreamServer.start reads its port from this property.
            System.setProperty("streamserver.port", String.valueOf(port));
            try {
                server = StreamServer.start();
            } catch (IllegalStateException e) {
                if (attempt > 10) {
                    throw e;
                }
            }
        }
    }

    @After
    public void stopServer() {
        // Listeners are disconnected first, so their streams end and stop being counted before the
        // server goes.
        for (HttpURLConnection connection : listeners) {
            connection.disconnect();
        }
        if (server != null) {
            server.stop();
        }
        // Later tests then fall back to the default port.
        System.clearProperty("streamserver.port");
    }

    private String live(int port, String name) {
        return "http://localhost:" + port + "/live/" + name;
    }

    private void listen(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        InputStream in = connection.getInputStream();
        // Reading the first bytes waits until the server's stream handler has run and counted this
        // connection, which it does before sending any data.
        assertTrue(in.read(new byte[512]) > 0);
        listeners.add(connection);
    }

    private void fetchStatus(String streamAddress) throws Exception {
        StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.Listener() {
            @Override
            public void onMetadataLoaded(ShoutcastInfo shoutcastInfo, String badHtml) {
                loadedInfo = shoutcastInfo;
                loadedBadHtml = badHtml;
            }
        });
        // The listener is the only place the results land, so they are read from the fields once
        // finish returns.
        finish(task.execute(streamAddress));
    }

    private void fetchTags(String fileAddress) throws Exception {
        StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfoLoaded(AudioItem trackInfo) {
                loadedTags = trackInfo;
                tagsLoaded = true;
            }
        });
        finish(task.execute(fileAddress));
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits up to 20 seconds for the background work; the result reaches the listener
        // through the main looper, which idle then runs.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen in its host: the stand-in server on the station ports, the services bound. */
    private <T extends Activity> T openScreen(Class<T> station) {
        // Keeping the Host's server here lets a test set its song title or stop it, and lets
        // stopServer stop it.
        server = new Host().server;
        return Robolectric.buildActivity(station).setup().get();
    }

    /** Chooses "track info" in the context menu of the screen's entry. */
    private static void askTrackInfo(Activity screen, int entry) {
        // The item goes straight to the screen's handler without a long press, with the entry as
        // item id and group id 6.
        RoboMenuItem item = new RoboMenuItem(entry);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    /** Runs the main looper until the fetch ends and the track info dialog shows. */
    private static Dialog awaitTrackInfoDialog() throws InterruptedException {
        // Up to 500 rounds of idling and a 20 ms sleep, about ten seconds plus idle time; the
        // ProgressDialog that shows first while the fetch runs is skipped.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if ((dialog != null) && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOnALiveEntryShowsItsServersStatus() throws Exception {
        Radio93431 screen = openScreen(Radio93431.class);
        // Two connections from one host: the server counts current 2 and peak 2 but, keying by
        // remote host, 1 unique, so its status line reads 2,1,2,32,1,128 followed by the song
        // title.
        listen("http://localhost:8765/live/radio93431");
        listen("http://localhost:8765/live/radio93431");
        // a song title may hold commas: it is the page's last value, taken whole
        server.setSongTitle("Band, The - Song, live");

        askTrackInfo(screen, 0);

        // The progress dialog is already showing when the handler returns, before any looper
        // idling.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        Dialog dialog = awaitTrackInfoDialog();
        // Multi-line dialog texts are joined with the platform line separator.
        String eol = System.getProperty("line.separator");
        assertEquals("Live" + eol + eol + "Band, The - Song, live", text(dialog, R.id.title_text));
        // Max 32 is the server's default for the streamserver.max property, and 128 its fixed
        // bitrate.
        assertEquals("Status: on air" + eol + "Listeners: 2 (1 unique)" + eol + "Peak listeners: 2" + eol
                + "Max listeners: 32" + eol + "Bitrate: 128 kbit/s", text(dialog, R.id.shoutcast_text));
        assertEquals("The live stream", text(dialog, R.id.description_text));
    }

    @Test
    public void entryWhoseServerHasNoStatusPageShowsItsOwnTextsAndIsNotAskedAgain() throws Exception {
        Radio93431 screen = openScreen(Radio93431.class);

        // With no status page to read, the dialog shows only the entry's own title and description
        // and hides the status text.
        askTrackInfo(screen, 1);
        Dialog dialog = awaitTrackInfoDialog();
        assertEquals("Extra", text(dialog, R.id.title_text));
        assertEquals("The second live stream", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();

        // Asked a second time, no fetch task is pending right after the request, yet the dialog
        // still appears with the same texts.
        askTrackInfo(screen, 1);
        assertNull(screen.trackInfoTask);
        dialog = awaitTrackInfoDialog();
        assertEquals("Extra", text(dialog, R.id.title_text));
        assertFalse(dialog.findViewById(R.id.shoutcast_text).isShown());
    }

    @Test
    public void unreachableServerIsNotRemembered() throws Exception {
        // Started and stopped at once, so the address points at a port nothing answers on.
        startOnFreePorts();
        String stream = live(server.port(), "test");
        server.stop();
        server = null;

        fetchStatus(stream);

        // assertSame requires the shared empty instance, not just an equal one; no HTML is passed
        // on because none was read.
        assertSame(ShoutcastInfo.empty(), loadedInfo);
        assertNull(loadedBadHtml);
    }

    @Test
    public void unreadableStatusLines() {
        // parse gives null for a body without the comma-separated line, for one with six fields
        // instead of seven, and for a non-number in a numeric field.
        assertNull(ShoutcastInfo.parse("<html><body>Stream server</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>2,1,5,32,2,128</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>2,1,five,32,2,128,Song</body></html>"));
    }

    @Test
    public void trackInfoOnALiveEntryWhoseProbeFailsClosesTheProgressDialog() throws Exception {
        Radio93452 screen = openScreen(Radio93452.class);
        // The server is stopped before asking, so the status probe cannot connect.
        server.stop();

        askTrackInfo(screen, 0);

        // The connection error text appears in the dialog's artist field, and afterwards the
        // screen holds no managed dialog under id 3.
        assertEquals("Connection refused", text(awaitTrackInfoDialog(), R.id.artist_text));
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void trackInfoOnAFileEntryShowsItsTags() throws Exception {
        Radio93439 screen = openScreen(Radio93439.class);

        askTrackInfo(screen, 1);

        Dialog dialog = awaitTrackInfoDialog();
        assertEquals("Jingle", text(dialog, R.id.title_text));
        assertEquals("Stand-in Artist", text(dialog, R.id.artist_text));
        assertEquals("Stand-in Album", text(dialog, R.id.album_text));
        // The server writes the current year as the year tag, so the expectation is computed the
        // same way.
        assertEquals(String.valueOf(Year.now().getValue()), text(dialog, R.id.year_text));
    }

    @Test
    public void unreadableRemoteFileGivesNoTags() throws Exception {
        String file = "http://localhost:8765/files/missing.mp3";
        // The metadata retriever shadow throws for this data source, so reading this address
        // fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file),
                new IllegalArgumentException("no such file"));

        fetchTags(file);

        // The listener is still called, with null, rather than never.
        assertTrue(tagsLoaded);
        assertNull(loadedTags);
    }
}
