package com.pridetia.britishradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private StreamServer server;
    private final List<HttpURLConnection> listeners = new ArrayList<>();
    private ShoutcastInfo loadedInfo;
    private String loadedBadHtml;
    private AudioItem loadedTags;
    private boolean tagsLoaded;

    @Before
    public void startServer() throws IOException {
        // a free pair of ports, so that other test runs on this machine don't collide
        for (int attempt = 0; server == null; attempt++) {
            int port;
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            }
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
        for (HttpURLConnection connection : listeners) {
            connection.disconnect();
        }
        if (server != null) {
            server.stop();
        }
        System.clearProperty("streamserver.port");
    }

    private String live(int port, String name) {
        return "http://localhost:" + port + "/live/" + name;
    }

    private void listen(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        InputStream in = connection.getInputStream();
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
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageOfALiveStreamGivesTheServersValues() throws Exception {
        String stream = live(server.port(), "test");
        listen(stream);
        listen(live(server.port(), "other"));
        assertEquals(2, server.listeners());
        server.setSongTitle("Band, The - Song, live");

        fetchStatus(stream);

        assertNull(loadedBadHtml);
        assertEquals(2, loadedInfo.currentListeners);
        assertEquals(1, loadedInfo.status);
        assertEquals(2, loadedInfo.peakListeners);
        assertEquals(32, loadedInfo.maxListeners);
        assertEquals(1, loadedInfo.uniqueListeners);
        assertEquals(128, loadedInfo.bitrate);
        assertEquals("Band, The - Song, live", loadedInfo.getSongTitle());
    }

    @Test
    public void serverWithoutStatusPageIsReportedSoItIsNotAskedAgain() throws Exception {
        String stream = live(server.port() + 1, "test");

        fetchStatus(stream);

        assertSame(ShoutcastInfo.empty(), loadedInfo);
        assertEquals(stream, loadedBadHtml);
    }

    @Test
    public void unreachableServerIsNotRemembered() throws Exception {
        String stream = live(server.port(), "test");
        server.stop();
        server = null;

        fetchStatus(stream);

        assertSame(ShoutcastInfo.empty(), loadedInfo);
        assertNull(loadedBadHtml);
    }

    @Test
    public void unreadableStatusLines() {
        assertNull(ShoutcastInfo.parse("<html><body>Stream server</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>2,1,5,32,2,128</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>2,1,five,32,2,128,Song</body></html>"));
    }

    @Test
    public void remoteFileTagsAreRead() throws Exception {
        String file = "http://localhost:" + server.port() + "/files/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");

        fetchTags(file);

        assertEquals("Song", loadedTags.title);
        assertEquals("Artist", loadedTags.artist);
        assertEquals("Album", loadedTags.album);
        assertEquals("2017", loadedTags.year);
    }

    @Test
    public void unreadableRemoteFileGivesNoTags() throws Exception {
        String file = "http://localhost:" + server.port() + "/files/missing.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file),
                new IllegalArgumentException("no such file"));

        fetchTags(file);

        assertTrue(tagsLoaded);
        assertNull(loadedTags);
    }
}
