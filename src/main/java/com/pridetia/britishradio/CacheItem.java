package com.pridetia.britishradio;

/**
 * One entry of the audio cache: the state of a track's download or playback, the path of its
 * stored file and whether that file is kept in the cache.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * Empty rather than null when the entry has no stored file yet.
     */
    public String filePath = "";
    public boolean cached;
    public int progress;

    public CacheItem() {
    }

    /**
     * Copies every field, so changing the copy leaves the entry it came from unchanged.
     */
    CacheItem(CacheItem other) {
        state = other.state;
        filePath = other.filePath;
        cached = other.cached;
        progress = other.progress;
    }

    /** An entry that stands for a key the cache doesn't hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
