package com.pridetia.britishradio;

/**
 * The audio cache's policy. The app has no settings screen for it, so caching is on and queued
 * downloads are started again by the screens' cache pass.
 */
public final class CacheSettings {

    /** Whether the cache service may download and delete files. */
    public static boolean isCachingAllowed() {
        // Always true, so checks made on this never stop a download or delete.
        return true;
    }

    /** Whether cached files count as present (read by the screens' cache pass). */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Whether downloads left QUEUED are started again by the screens' cache pass. */
    public static boolean isAutoDownloadEnabled() {
        // Always true, so downloads left QUEUED are always restarted.
        return true;
    }
}
