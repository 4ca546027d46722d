package com.pridetia.britishradio;

import com.pridetia.britishradio.CacheItem.CacheState;

/**
 * What a screen may do with the audio cache while it is bound to it: set an entry's state,
 * progress and cached flag, and pick the cache file that backs the entries.
 */
public interface CacheSession {

    /** Told of every state change of an entry in the cache map. */
    interface Listener {
        /**
         * Gets the entry's key and the state it has just taken.
         */
        void onStatusChanged(String key, CacheState state);
    }

    void setItemStatus(String key, CacheState state);

    void setItemProgress(String key, int progress);

    void setItemFlag(String key, boolean cached);

    /**
     * Chooses which cache file backs the entries the other methods change.
     */
    void selectFile(String filename);
}
