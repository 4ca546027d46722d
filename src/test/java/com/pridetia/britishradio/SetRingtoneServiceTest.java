/*
 * Starts SetRingtoneService through a Robolectric ServiceController with the same intent extras a
 * screen supplies, then waits for its RINGTONE_SET or ERROR broadcast on LocalBroadcastManager.
 * setUp starts a StreamServer and registers the receiver. tearDown stops the server, destroys the
 * service if a test started one, and unregisters the receiver. The success case checks the
 * inserted MediaStore row, the stored bytes against a direct download of the same address, and the
 * default ringtone URI. The failure case checks that no row is inserted and no default is set.
 */
package com.pridetia.britishradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import streamserver.StreamServer;

/** SetRingtoneService started as a screen starts it, against the stand-in stream server. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra key and broadcast action shares this prefix, e.g. PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.pridetia.britishradio.SetRingtoneService.";

    private StreamServer server;
    private Application app;
    /**
     * Actions of the broadcasts received, in arrival order; the tests read only the first.
     */
    private final List<String> replies = new ArrayList<>();
    private ServiceController<SetRingtoneService> controller;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent.getAction());
        }
    };

    @Before
    public void setUp() {
        server = StreamServer.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent's categories must all appear in the filter to match, so adding DEFAULT lets
        // broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop();
        if (controller != null) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void setsARemoteFileAsTheRingtone() throws Exception {
        String address = "http://localhost:8765/files/bell.mp3";
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // With the counter at 0, the first insert's URI ends in /1, which is the URI expected
        // below.
        resolver.setNextDatabaseIdForInserts(0);
        Uri expected = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // Whatever the service writes to that URI through the resolver collects in stored.
        resolver.registerOutputStream(expected, stored);

        // A FILE entry at a remote address with an empty folder, set as the phone ringtone.
        start(new AudioItem("Bell", "", address, AudioItem.TrackType.FILE), "", RingtoneManager.TYPE_RINGTONE);
        awaitReply();

        assertEquals(PREFIX + "RINGTONE_SET", replies.get(0));
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The stored bytes must equal a fresh download of the same address.
        assertArrayEquals(fetch(address), stored.toByteArray());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("Ringtones", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    @Test
    public void reportsErrorForAnEntryItCannotRead() throws Exception {
        // An ASSET entry inside a folder that does not exist, so reading it fails; an alarm type
        // is used.
        start(new AudioItem("Gone", "", "gone.mp3", AudioItem.TrackType.ASSET), "NoSuchFolder", RingtoneManager.TYPE_ALARM);
        awaitReply();

        assertEquals(PREFIX + "ERROR", replies.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    /**
     * Puts the item, folder and ringtone type under their prefixed keys, then creates the service
     * and calls startCommand with flags 0 and start id 1. The controller is kept so tearDown can
     * destroy the service.
     */
    private void start(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        controller = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
    }

    /** Lets the service's thread and the main looper run until the reply has come. */
    private void awaitReply() throws InterruptedException {
        // Allows 20 s overall. Each pass idles the main looper so broadcasts posted from the
        // service's thread reach the receiver, then sleeps 10 ms. Once the deadline passes, it
        // fails with "no reply".
        long end = System.currentTimeMillis() + 20000;
        while (replies.isEmpty()) {
            assertTrue("no reply", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Reads the whole response in 8192-byte chunks until read returns -1, and closes the stream
     * through try-with-resources.
     */
    private static byte[] fetch(String address) throws Exception {
        try (InputStream in = new URL(address).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
