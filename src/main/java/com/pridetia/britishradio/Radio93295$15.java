/*
 * Forwards one AudioItem's track lookup result to Radio93295, and on failure with code -3 or -1
 * keeps the returned HTML in lastBadHtml.
 */
package com.pridetia.britishradio;

final class Radio93295$15 implements TrackInfoLoader.ResultListener {

    final Radio93295 radio;
    final AudioItem item;

    Radio93295$15(Radio93295 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackResult(TrackResult result) {
        radio.loadTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String html, int httpError) {
        // Any other failure code leaves lastBadHtml unchanged.
        if (httpError == -3 || httpError == -1) radio.lastBadHtml = html;
    }
}
