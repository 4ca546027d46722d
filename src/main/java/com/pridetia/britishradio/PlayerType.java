package com.pridetia.britishradio;

/**
 * The kind of player a station screen drives. The radio screens only play streams.
 */
public enum PlayerType {
    /**
     * The only constant, and the value PodcastPreferences gives when no player type is stored.
     */
    STREAM
}
