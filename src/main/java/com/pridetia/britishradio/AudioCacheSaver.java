/*
 * Writes one registered cache map to disk on the IntentService worker thread and broadcasts
 * whether that worked. Requests run one after another. The foreground notification set up in
 * onCreate stays for the service's whole life and is removed in onDestroy, which IntentService
 * reaches once its queue is empty. AudioCacheUpdater also uses writeMap and makeNotification.
 */
package com.pridetia.britishradio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files folder, and reports SAVED or ERROR with the FILENAME. The service starts it as a
 * foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.pridetia.britishradio.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground runs before any intent is handled, so the notification is up while every
        // queued save runs.
        startForeground(R.id.audio_cache_file_notification, makeNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = (intent != null) ? intent.getStringExtra(EXTRA_FILENAME) : null;
        // When no map is registered under the name, no file is written and ERROR is sent.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        boolean saved = false;
        if (map != null) {
            try {
                // FileOutputStream replaces whatever the file held before.
                writeMap(getFileStreamPath(filename), map);
                saved = true;
            }
            catch (IOException e) {
                saved = false;
            }
        }
        // The reply carries only the file name; receivers match on the SAVED or ERROR suffix and
        // the default category.
        Intent i = new Intent("com.pridetia.britishradio.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    static void writeMap(File file, AudioCacheMap map) throws IOException {
        // close flushes the buffered data and runs even if write throws; an IOException from
        // either reaches the caller.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            map.write(out);
        }
        finally {
            out.close();
        }
    }

    /** The notification of the cache file services, on AudioCacheService's channel. */
    static Notification makeNotification(Context context) {
        // Notification channels exist only from Android O (API 26); older versions build without
        // one.
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(context, "audio_cache") : new Notification.Builder(context);
        // Ongoing, so the user can't swipe the notification away while the service runs.
        return builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setOngoing(true)
                .build();
    }
}
