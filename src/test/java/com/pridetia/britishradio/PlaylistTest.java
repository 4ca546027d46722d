/*
 * Exercises Playlist under Robolectric: which station arrays count as expandable, how an expander
 * builds entries from resource arrays or plain string arrays, how ONE_TRACK repeat treats a
 * completed track against a manual skip, and how a save and load through PlaylistLoader keeps the
 * list's identity, metadata and current index. It also checks that expansion returns null when a
 * remote playlist cannot be fetched, and stops when cancelled from another thread. Two helpers
 * build the fixtures: stationList from Radio93431's resource arrays, and list(n) from n made-up
 * asset entries. Only the last test needs a StreamServer, which it starts and stops itself.
 */
package com.pridetia.britishradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import streamserver.StreamServer;

/** The rules the screens and the playlist services rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application supplies the R.array resources and the storage the loader saves
     * into.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Radio93431's list, built on the screen from its arrays (live streams and a remote file). */
    private Playlist stationList() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Radio93431/radio_playlist_461289_504518_93431";
        // The expander returned by withResources is the one that gets built, so the result
        // replaces the local variable.
        expander = expander.withResources(app, R.array.Radio93431_track_files, R.array.Radio93431_track_titles,
                R.array.Radio93431_track_descriptions, R.array.Radio93431_track_types);
        return expander.build();
    }

    /**
     * Builds size asset entries, e.g. list(3) gives track0.mp3, track1.mp3 and track2.mp3 titled
     * "Track 0" to "Track 2". The descriptions array is left unfilled, so every description passed
     * in is null, and no Application is needed.
     */
    private static Playlist list(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("key", "name").expand(files, titles, new String[size], types).build();
    }

    @Test
    public void stationsAreExpandableOnlyWithRemotePlaylistEntries() {
        // Radio93253's types include a remote playlist entry and Radio93431's do not, so only the
        // first is expandable.
        assertTrue(Playlist.isExpandable(app, R.array.Radio93253_track_types, R.array.Radio93253_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Radio93431_track_types, R.array.Radio93431_track_files));

        Playlist playlist = stationList();
        // The three entries are built with no current entry, shown by index -1. Entry 1 is a live
        // stream and cannot be downloaded, while entry 2 is a remote file that can, and indexOfUri
        // finds it by its exact address.
        assertEquals(3, playlist.size());
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.getItem(1).type.isLiveStream());
        assertFalse(playlist.getItem(1).isDownloadable());
        assertTrue(playlist.getItem(2).isDownloadable());
        assertTrue(playlist.getItem(2).isRemote());
        assertEquals(2, playlist.indexOfUri("http://localhost:8765/files/radio93431-jingle.mp3"));
    }

    @Test
    public void repeatOneTrackReplaysOnlyACompletedTrack() {
        // With entry 1 current and ONE_TRACK set, a COMPLETED advance returns true but stays on 1,
        // while a MANUAL advance still moves on to 2.
        Playlist playlist = list(3);
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void savedPlaylistLoadsBackAsTheSamePlaylist() throws Exception {
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander("com.pridetia.britishradio.Radio93431", "Radio 93431");
        expander.description = "About the station";
        // The folder of the loaded list is the part of this path before the slash, "Radio93431",
        // as asserted below.
        expander.path = "Radio93431/key";
        Playlist playlist = expander.expand(new String[] {"a.mp3", "http://localhost:8765/live/x"},
                new String[] {"A", "X"}, new String[] {"Asset", "Live"}, new String[] {"asset", "stream"}).build();
        // The artist is set after building, so the round trip must also carry fields changed on an
        // item.
        playlist.getItem(0).artist = "Artist";
        playlist.setCurrentIndex(1);

        // Taken before saving, so the loader's timestamp can be checked as no earlier than the
        // save.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(app, "test_playlist.json");
        // A fresh loader reads the saved file back, and createPlaylist rebuilds a Playlist from
        // what it read.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "test_playlist.json");
        assertTrue(loader.timestamp >= before);
        Playlist loaded = loader.createPlaylist(app);

        assertTrue(loaded.isSameAs(playlist));
        assertEquals("Radio 93431", loaded.name);
        assertEquals("Radio93431", loaded.folder);
        assertEquals("About the station", loaded.description);
        assertEquals("com.pridetia.britishradio.Radio93431", loaded.id);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loaded.getItem(0).isAsset());
        assertEquals("Artist", loaded.getItem(0).artist);
        assertTrue(loaded.getCurrentItem().type.isLiveStream());
        // An item of the original list matches its loaded counterpart and is found at the same
        // index, so matching works across the two lists.
        assertTrue(AudioItem.areSame(playlist.getItem(1), loaded.getItem(1)));
        assertEquals(1, loaded.indexOf(playlist.getItem(1)));
    }

    @Test
    public void expansionFailsOnAMissingRemotePlaylistAndCanBeCancelled() throws Exception {
        StreamServer server = StreamServer.start();
        try {
            // The server without a status page serves no playlists.
            Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("key", "name");
            // Nothing answers on the port after the server's, so the only entry, a playlist,
            // cannot be fetched and build returns null. isCancelled staying false tells this
            // failure apart from a cancellation.
            assertNull(missing.expand(new String[] {"http://localhost:" + (server.port() + 1) + "/playlists/x.m3u"},
                    new String[] {"X"}, new String[] {""}, new String[] {"playlist"}).build());
            assertFalse(missing.isCancelled());

            // A "playlist" entry naming an endless live stream keeps the expansion reading.
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("key", "name");
            // Carries the worker thread's build result back to the test thread.
            final AtomicReference<Playlist> result = new AtomicReference<>();
            Thread worker = new Thread(() -> result.set(expander.expand(
                    new String[] {"http://localhost:" + server.port() + "/live/endless"}, new String[] {"Endless"},
                    new String[] {""}, new String[] {"playlist"}).build()));
            worker.start();
            // Polls every 10 ms, for up to 5000 ms, until the expander reports it is running. The
            // 300 ms sleep then lets it get into the endless read before the test checks that the
            // worker is still alive.
            long deadline = System.currentTimeMillis() + 5000;
            while (!expander.isRunning() && (System.currentTimeMillis() < deadline)) {
                Thread.sleep(10);
            }
            Thread.sleep(300);
            assertTrue(worker.isAlive());
            // Cancelling from the test thread must end the worker within 5 s, and the cancelled
            // build leaves the result null.
            expander.cancel();
            worker.join(5000);
            assertFalse(worker.isAlive());
            assertTrue(expander.isCancelled());
            assertNull(result.get());
        } finally {
            server.stop();
        }
    }
}
