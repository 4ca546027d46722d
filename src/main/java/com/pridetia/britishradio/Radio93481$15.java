/*
 * Listener bound to one AudioItem: a lookup result is passed along with that item to radio's
 * access$3100, and an error may keep its HTML on radio.
 */
package com.pridetia.britishradio;

final class TrackResultListener implements TrackLookup.Listener {
    final Radio93481 radio;
    final AudioItem item;

    TrackResultListener(Radio93481 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; any other error is ignored.
        if ((code != -3) && (code != -1)) {
            return;
        }
        radio.lastBadHtml = html;
    }

    @Override
    public final void onResult(TrackLookupResult result) {
        Radio93481.access$3100(radio, item, result);
    }
}
