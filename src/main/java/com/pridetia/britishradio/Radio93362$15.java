/*
 * Result listener for a track-info query on one AudioItem. When the error code is -1 or -3, the
 * query is kept in the radio's lastBadHtml, and returned info is shown for the item.
 */
package com.pridetia.britishradio;

final class Radio93362$15 implements TrackInfoLoader.ResultListener {
    private final Radio93362 radio;
    private final AudioItem item;

    Radio93362$15(final Radio93362 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onError(final String query, final int responseCode) {
        // Any other error code is ignored and leaves lastBadHtml unchanged.
        if (responseCode == -1 || responseCode == -3) {
            radio.lastBadHtml = query;
        }
    }

    @Override
    public void onTrackInfo(final ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }
}
