/*
 * Relays a track-info lookup for one AudioItem back to its Radio93388: a result goes to
 * Radio93388.access$3100 together with the item, and an error keeps the returned HTML in
 * lastBadHtml only for codes -3 and -1.
 */
package com.pridetia.britishradio;

final class Radio93388$15 implements TrackInfoLoader.ResultListener {
    final Radio93388 radio;
    final AudioItem audioItem;

    Radio93388$15(Radio93388 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        Radio93388.access$3100(radio, audioItem, trackResult);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Any other response code is dropped without effect.
        switch (responseCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
        }
    }
}
