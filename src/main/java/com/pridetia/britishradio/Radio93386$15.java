/*
 * Track-info listener for one AudioItem: a result is passed with the item to
 * Radio93386.access$3100.
 */
package com.pridetia.britishradio;

final class Radio93386$15 implements TrackInfoLoader.ResultListener {
    final Radio93386 radio;
    final AudioItem item;

    Radio93386$15(Radio93386 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        Radio93386.access$3100(radio, item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int exception) {
        // Only error codes -3 and -1 keep the returned html in lastBadHtml; other codes are
        // ignored.
        if (exception == -3 || exception == -1)
            radio.lastBadHtml = html;
    }
}
