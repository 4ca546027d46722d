package com.pridetia.britishradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import streamserver.StreamServer;

/**
 * What Android and the network do for the app when it runs in Robolectric: the stand-in stream server,
 * media that plays for a minute at every address it is given, the tags of the stand-in's files read as a
 * media retriever would, the player and cache services bound for real, and the intents the app starts
 * services with delivered to them.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started as soon as a Host is built. Tests call stop() in tearDown.
     */
    final StreamServer server = StreamServer.start();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private static final Map<String, Integer> TAGS = Map.of("TIT2", MediaMetadataRetriever.METADATA_KEY_TITLE,
            "TPE1", MediaMetadataRetriever.METADATA_KEY_ARTIST, "TALB", MediaMetadataRetriever.METADATA_KEY_ALBUM,
            "TYER", MediaMetadataRetriever.METADATA_KEY_YEAR, "TDRC", MediaMetadataRetriever.METADATA_KEY_YEAR);

    Host() {
        // Every address lasts a minute and is prepared after 10 ms, so a run(200) reaches
        // playback.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        try {
            tagFiles();
        } catch (IOException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // Both services are bound before any screen exists, so a screen's bindService gets these
        // binders.
        bind(new Intent("com.pridetia.britishradio.audio.action.START", null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    /** Gives the media retriever the tags of each station file on the stand-in. */
    private void tagFiles() throws IOException, IllegalAccessException {
        String files = "http://localhost:" + server.port() + "/files/";
        for (Field field : R.array.class.getFields()) {
            if (field.getName().endsWith("_track_files")) {
                for (String address : app.getResources().getStringArray(field.getInt(null))) {
                    if (address.startsWith(files)) {
                        readTags(address);
                    }
                }
            }
        }
    }

    /** Reads the ID3v2.3 text frames (ISO-8859-1) at the start of the bytes served at that address. */
    private static void readTags(String address) throws IOException {
        byte[] file;
        try (InputStream in = new URL(address).openStream()) {
            file = in.readAllBytes();
        }
        // The ID3v2 header is 10 bytes, and bytes 6–9 hold the tag size syncsafe, 7 bits per byte,
        // excluding the header. For example, bytes 0,0,2,1 give 2<<7|1 = 257, so frames end at
        // 267.
        int end = 10 + (file[6] << 21 | file[7] << 14 | file[8] << 7 | file[9]);
        // Each frame is a 10-byte header (4-byte id, 4-byte size, 2 flag bytes) followed by size
        // bytes of content.
        for (int at = 10, size; at < end; at += 10 + size) {
            // In v2.3 a frame size is a plain big-endian int, not syncsafe.
            size = ByteBuffer.wrap(file, at + 4, 4).getInt();
            Integer key = TAGS.get(new String(file, at, 4, StandardCharsets.ISO_8859_1));
            if (key != null) {
                // The first content byte is the text encoding and is skipped, so the text is the
                // remaining size - 1 bytes.
                ShadowMediaMetadataRetriever.addMetadata(address, key,
                        new String(file, at + 11, size - 1, StandardCharsets.ISO_8859_1));
            }
        }
    }

    private void bind(Intent intent) {
        bindIntents.add(intent);
        // Routes bindService for an equal intent to this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(intent).get().onBind(intent));
    }

    private ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // One controller per service class, created on first use with the intent that
                // first names it.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        return controller;
    }

    /** The instance of that service the app is bound to or has started. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type.getName()).get());
    }

    /**
     * Lets the app run for about that long, on the clock and on its background threads, and hands each
     * service the intents it is started with.
     */
    void run(long millis) throws InterruptedException {
        // Each 20 ms step delivers the started intents, advances the main looper 20 ms and sleeps
        // 20 ms of real time, so background threads progress alongside the clock.
        for (long t = 0; t < millis; t += 20) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Bind intents would otherwise reach onStartCommand as if started.
                if (!isBindIntent(intent)) {
                    service(intent).withIntent(intent).startCommand(0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Robolectric lists the intents that bind a service among the started ones. */
    private boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            // filterEquals compares action, data, type, class and categories, not extras.
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    void stop() {
        server.stop();
    }
}
