/*
 * Forwards a track-info result with the stored item to Radio93458 through access$3100, and keeps
 * the status text in lastTrackInfoHtml only for codes -3 and -1.
 */
package com.pridetia.britishradio;

final class Radio93458$15 implements TrackInfoLoader.ResultListener {
    final Radio93458 radio;
    final AudioItem item;

    Radio93458$15(Radio93458 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        Radio93458.access$3100(this.radio, this.item, result);
    }

    @Override
    public final void onStatus(String str, int i) {
        switch (i) {
            case -3:
            case -1:
                this.radio.lastTrackInfoHtml = str;
                return;
            default:
                return;
        }
    }
}
