package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a remote file into the cache folder, one request at a time, for AudioCacheService.
 * A request carries FROM_URI, TO_PATH, ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES, TIMESTAMP and
 * OVERWRITE (without it, a file already at TO_PATH is kept and reported DOWNLOADED); every
 * broadcast back (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the request's own
 * extras, so AUDIO_CACHE_FILENAME and the autoplay extras go back to the service with it.
 * A CANCEL request stops every download of its URI that was asked for before the cancel: one that
 * is running stops at its next read, one still queued doesn't start.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.pridetia.britishradio.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.pridetia.britishradio.FileDownloader.broadcast.";
    private static final String EXTRA = "com.pridetia.britishradio.extra.";
    private static final int TIMEOUT_MS = 15000;
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** The time of the latest cancel per URI. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is taken at once, so that it reaches the download that is running now. It
        // still goes through the queue so the service stops once all work is done.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String key = intent.getStringExtra(EXTRA + "FROM_URI");
            if (key != null) {
                // Without a TIMESTAMP the cancel is stamped now, so it stops every request for the
                // URI made up to this moment.
                cancelTimes.put(key, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already recorded in onStartCommand; they pass through the queue only so the
        // service stops when its work is done.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP counts as 0, so any cancel ever recorded for its URI stops
        // it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (uri == null || uri.length() <= 0 || toPath == null || toPath.length() <= 0) {
            broadcast(intent, "ERROR", EXTRA + "ERROR_MESSAGE", "No address or path to download");
            return;
        }
        // Checked before the target is touched, so a request cancelled while still queued leaves
        // an existing file in place.
        if (isCancelled(uri, timestamp)) {
            broadcast(intent, "CANCELLED", null, null);
            return;
        }
        File target = new File(toPath);
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null, null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null, null);

        HttpURLConnection connection = null;
        try {
            // Asking for the app's external files folder has the system create it, so the cache
            // folder inside it can be made.
            getExternalFilesDir(null);
            File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 becomes an error, and the catch below deletes the target.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Only the media type is compared, case ignored: "text/html; charset=utf-8"
                // matches "TEXT/HTML".
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                    }
                }
            }
            // -1 when the server sends no length; progress reports then carry -1 as the total
            // until the last one.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // Checked after each read and before writing, so a cancel stops the download
                    // within one 16 KB buffer, and that buffer is not written.
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first read is always reported; after that, at
                    // most one report every 250 ms.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // The stream has already truncated the target, so a cancelled download leaves no
                // file at TO_PATH.
                target.delete();
                broadcast(intent, "CANCELLED", null, null);
                return;
            }
            // With an unknown length the bytes read stand in for the total, so the last report has
            // done equal to total.
            broadcastProgress(intent, done, (total > 0) ? total : done);
            broadcast(intent, "DOWNLOADED", null, null);
        }
        catch (IOException | RuntimeException e) {
            // This also runs when the failure came before any write, so with OVERWRITE the earlier
            // file is deleted too.
            target.delete();
            String message = e.getMessage();
            // Some exceptions carry no message; toString() still gives at least the class name.
            broadcast(intent, "ERROR", EXTRA + "ERROR_MESSAGE", (message != null) ? message : e.toString());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A cancel stops requests stamped at or before it; a request for the same URI made after the
     * cancel runs normally.
     */
    private static boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent i = reply(request, "PROGRESS");
        i.putExtra(EXTRA + "PROGRESS_BYTES", done);
        i.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void broadcast(Intent request, String name, String extra, String value) {
        Intent i = reply(request, name);
        if (extra != null) {
            i.putExtra(extra, value);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private static Intent reply(Intent request, String name) {
        Intent i = new Intent(BROADCAST + name);
        // A receiver's IntentFilter must list this category, since a filter with no categories
        // does not match an intent that has one.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra goes back with each reply, so a listener can tell which request the
        // reply belongs to.
        if (request.getExtras() != null) {
            i.putExtras(request.getExtras());
        }
        return i;
    }
}
