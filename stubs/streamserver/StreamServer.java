/*
 * Stand-in for the stations' real stream servers (SHOUTcast-style), which can't be had here.
 * Not part of the app: it runs on this machine for the tests and the start example, using only the JDK.
 *
 * Port P (system property "streamserver.port", default 8765) is a server WITH a status page:
 *   /7.html                 the SHOUTcast v1 status line "current,status,peak,max,unique,bitrate,song",
 *                           computed from this server's own state (listeners connected now to its live streams,
 *                           the peak since start, the max from the "streamserver.max" setting, the bitrate, the song)
 *   /live/<name>            an endless MP3 stream of silence while the client stays connected (ICY song title)
 *   /playlists/<name>.m3u   a playlist listing live stream addresses on this server
 *   /files/<name>.mp3       a short MP3 of silence with ID3v2 title/artist/album/year tags
 * Port P+1 is a server WITHOUT a status page (its /7.html answers 404); it serves /live/<name> only.
 */
package streamserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StreamServer {

    public static final int DEFAULT_PORT = 8765;

    /** Bitrate of the generated stream, in kbit/s (MPEG-1 layer III, 44.1 kHz, stereo). */
    public static final int BITRATE = 128;
    private static final int FRAME_SIZE = 144 * BITRATE * 1000 / 44100; // 417 bytes, no padding
    private static final int FRAMES_PER_BURST = 10;
    private static final long BURST_MILLIS = FRAMES_PER_BURST * 1152L * 1000L / 44100L;
    private static final int ICY_METAINT = 8192;

    private final int port;
    private final int maxListeners;
    private final HttpServer statusServer;
    private final HttpServer plainServer;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "streamserver");
        t.setDaemon(true);
        return t;
    });
    // listeners connected now to the status server's live streams, by remote host (for the unique count)
    private final Map<String, Integer> connected = new HashMap<>();
    private int current;
    private int peak;
    private volatile String songTitle = "Stand-in Stream - Silence";
    private volatile boolean running = true;

    private StreamServer(int port) throws IOException {
        this.port = port;
        this.maxListeners = Integer.getInteger("streamserver.max", 32);
        statusServer = HttpServer.create(new InetSocketAddress(port), 0);
        try {
            plainServer = HttpServer.create(new InetSocketAddress(port + 1), 0);
        } catch (IOException e) {
            statusServer.stop(0);
            throw e;
        }
        statusServer.createContext("/", exchange -> handle(exchange, true));
        plainServer.createContext("/", exchange -> handle(exchange, false));
        statusServer.setExecutor(executor);
        plainServer.setExecutor(executor);
        statusServer.start();
        plainServer.start();
    }

    /** Starts both servers on the port from "streamserver.port" (default 8765) and the next one. */
    public static StreamServer start() {
        try {
            return new StreamServer(Integer.getInteger("streamserver.port", DEFAULT_PORT));
        } catch (IOException e) {
            throw new IllegalStateException("stream server could not start", e);
        }
    }

    /** Stops both servers and ends the live streams. */
    public void stop() {
        running = false;
        statusServer.stop(0);
        plainServer.stop(0);
        executor.shutdownNow();
    }

    /** The port of the server with the status page; the one without it listens on port() + 1. */
    public int port() {
        return port;
    }

    /** Sets the song title the live streams and the status page report from now on. */
    public void setSongTitle(String title) {
        songTitle = title;
    }

    /** The status line of /7.html: current,status,peak,max,unique,bitrate,song. */
    public synchronized String statusLine() {
        // The second field is fixed at 1 here, unlike a SHOUTcast v1 server, which gives 0 there
        // while no source feeds the stream.
        return current + ",1," + peak + "," + maxListeners + "," + connected.size() + "," + BITRATE + "," + songTitle;
    }

    private void handle(HttpExchange exchange, boolean withStatus) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (withStatus && path.equals("/7.html")) {
                send(exchange, 200, "text/html", ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + statusLine() + "</body></html>").getBytes(StandardCharsets.ISO_8859_1));
            } else if (path.startsWith("/live/") && path.length() > 6) {
                stream(exchange, path.substring(6), withStatus);
            } else if (withStatus && path.startsWith("/playlists/") && path.endsWith(".m3u") && path.length() > 15) {
                send(exchange, 200, "audio/x-mpegurl", playlist(exchange, path.substring(11, path.length() - 4)));
            } else if (withStatus && path.startsWith("/files/") && path.endsWith(".mp3") && path.length() > 11) {
                send(exchange, 200, "audio/mpeg", file(path.substring(7, path.length() - 4)));
            } else {
                send(exchange, 404, "text/html",
                        "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.ISO_8859_1));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private byte[] playlist(HttpExchange exchange, String name) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + port) + "/live/";
        String text = "#EXTM3U\n"
                + "#EXTINF:-1," + name + "\n" + base + name + "\n"
                + "#EXTINF:-1," + name + " 2\n" + base + name + "-2\n";
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Streams silent MP3 frames until the client goes away or the server stops. */
    private void stream(HttpExchange exchange, String name, boolean counted) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", "audio/mpeg");
        headers.set("icy-name", name);
        headers.set("icy-br", String.valueOf(BITRATE));
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        if (icy) {
            headers.set("icy-metaint", String.valueOf(ICY_METAINT));
        }
        String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (counted) {
            connect(listener);
        }
        try {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] frame = silentFrame();
            int untilMeta = ICY_METAINT;
            while (running) {
                for (int i = 0; i < FRAMES_PER_BURST; i++) {
                    int offset = 0;
                    while (offset < frame.length) {
                        int n = icy ? Math.min(untilMeta, frame.length - offset) : frame.length - offset;
                        out.write(frame, offset, n);
                        offset += n;
                        untilMeta -= n;
                        if (icy && untilMeta == 0) {
                            out.write(icyMetadata());
                            untilMeta = ICY_METAINT;
                        }
                    }
                }
                out.flush();
                Thread.sleep(BURST_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away or the server stopped
        } finally {
            if (counted) {
                disconnect(listener);
            }
        }
    }

    private synchronized void connect(String listener) {
        connected.merge(listener, 1, Integer::sum);
        current++;
        peak = Math.max(peak, current);
    }

    private synchronized void disconnect(String listener) {
        connected.computeIfPresent(listener, (k, n) -> n > 1 ? n - 1 : null);
        current--;
    }

    private byte[] icyMetadata() {
        byte[] text = ("StreamTitle='" + songTitle + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] meta = new byte[1 + blocks * 16];
        meta[0] = (byte) blocks;
        System.arraycopy(text, 0, meta, 1, text.length);
        return meta;
    }

    /** One MPEG-1 layer III frame, 128 kbit/s, 44.1 kHz, stereo, with empty side info: it decodes as silence. */
    private static byte[] silentFrame() {
        byte[] frame = new byte[FRAME_SIZE];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x00;
        return frame;
    }

    /** About one second of silence behind an ID3v2.3 tag naming title, artist, album and year. */
    private static byte[] file(String name) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        writeTextFrame(frames, "TIT2", name);
        writeTextFrame(frames, "TPE1", "Stand-in Artist");
        writeTextFrame(frames, "TALB", "Stand-in Album");
        writeTextFrame(frames, "TYER", String.valueOf(Year.now().getValue()));
        int size = frames.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0,
                (byte) ((size >> 21) & 0x7F), (byte) ((size >> 14) & 0x7F),
                (byte) ((size >> 7) & 0x7F), (byte) (size & 0x7F)});
        out.writeBytes(frames.toByteArray());
        byte[] frame = silentFrame();
        for (int i = 0; i < 38; i++) {
            out.writeBytes(frame);
        }
        return out.toByteArray();
    }

    private static void writeTextFrame(ByteArrayOutputStream out, String id, String value) {
        byte[] text = value.getBytes(StandardCharsets.ISO_8859_1);
        int size = text.length + 1;
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
        out.writeBytes(text);
    }
}
