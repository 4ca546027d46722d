package com.pridetia.britishradio;

/**
 * The seven values of a SHOUTcast server's status page (/7.html): current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate and song title.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** Nonzero while a source feeds the stream. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    private String songTitle = "";

    /** The shared "no data" instance; callers compare it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page: its text, with the HTML tags removed, must be the seven comma-separated
     * values. Null when it is not such a page.
     */
    public static ShoutcastInfo parse(String page) {
        if (page == null) {
            return null;
        }

        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (values.length < 7) {
            return null;
        }

        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            info.songTitle = values[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
