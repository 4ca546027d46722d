/*
 * Passes a track-info lookup for one AudioItem back to radio: a result goes to showTrackInfo, and
 * only error codes -3 or -1 keep the returned HTML in lastBadHtml.
 */
package com.pridetia.britishradio;

final class Radio93244$15 implements TrackInfoLoader.ResultListener {

    final Radio93244 radio;
    final AudioItem item;

    Radio93244$15(final Radio93244 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String html, final int code) {
        if (code == -3 || code == -1) {
            radio.lastBadHtml = html;
        }
    }
}
