/*
 * Listener that passes a ready track's Shoutcast info for one audio item to the radio screen, and
 * stores the error text in lastBadHtml for codes -3 and -1 only.
 */
package com.pridetia.britishradio;

final class Radio93359$15 implements TrackInfoLoader.ResultListener {
    final Radio93359 radio;
    final AudioItem item;

    Radio93359$15(Radio93359 radio93359, AudioItem audioItem) {
        radio = radio93359;
        item = audioItem;
    }

    @Override
    public final void onTrackReady(ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String s, int i) {
        if ((i == -3) || (i == -1)) {
            radio.lastBadHtml = s;
        }
    }
}
