package com.pridetia.britishradio;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pridetia.britishradio.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one
 * (action SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH): the entry is flagged cached,
 * marked DOWNLOADED and given the path, in the map registered for that file if there is one,
 * else in the file's own contents, and the file is written. Replies SAVED (KEY, PATH and the
 * autoplay extras) or ERROR (KEY).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.pridetia.britishradio.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.makeNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored with no reply broadcast.
        if (intent == null || !"com.pridetia.britishradio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        boolean saved = false;
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                File file = getFileStreamPath(filename);
                // A registered map is changed in place, so the copy in memory and the file agree.
                // Otherwise the file is read, or a new map is started when the file doesn't exist.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheLoader.readMap(file) : new AudioCacheMap(null);
                }
                // Path and flag are set before the state, so a listener that sees DOWNLOADED finds
                // both already set.
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setState(key, CacheState.DOWNLOADED);
                // The whole map is rewritten, not only this entry.
                AudioCacheSaver.writeMap(file, map);
                saved = true;
            }
            catch (IOException e) {
                saved = false;
            }
        }
        Intent i = new Intent("com.pridetia.britishradio.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "KEY", key);
        // Only a successful reply carries PATH and the autoplay extras. ERROR carries KEY alone,
        // which may be null.
        if (saved) {
            i.putExtra(EXTRA + "PATH", path);
            i.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // Copied as it came and may be null.
            i.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
