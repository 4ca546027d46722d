/*
 * Runs on the IntentService worker thread, one request at a time. It resolves the requested name
 * in the app's files folder, parses the file into a fresh map, hands that map to the cache
 * service's registry and broadcasts the outcome. MERGE_AND_DELETE is not acted on here; it is only
 * echoed back so that the receiver can decide what to do with the loaded map.
 */
package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder into a new map and registers it under the
 * file's name (AudioCacheService.registerCacheMap), where the service picks it up on LOADED.
 * Replies LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.pridetia.britishradio.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.pridetia.britishradio.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped with no reply at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        // A null or empty name gets ERROR without touching the disk.
        if (filename == null || filename.length() <= 0) {
            result = "ERROR";
        }
        else {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            }
            else {
                try {
                    // The map is registered only after the whole file has been read, so a read
                    // failure leaves the registry untouched and replies ERROR.
                    AudioCacheService.registerCacheMap(filename, readMap(file));
                    result = "LOADED";
                }
                catch (IOException e) {
                    result = "ERROR";
                }
            }
        }
        // The reply action ends in the result, for example "...broadcast.LOADED", and receivers
        // must also accept the default category.
        Intent i = new Intent("com.pridetia.britishradio.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    static AudioCacheMap readMap(File file) throws IOException {
        // The map gets no delete listener, and the stream is closed even when reading throws.
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            map.read(in);
        }
        finally {
            in.close();
        }
        return map;
    }
}
