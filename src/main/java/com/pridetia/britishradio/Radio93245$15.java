/*
 * Result listener tied to one Radio93245 and one AudioItem: a track result goes to showTrackInfo
 * for that item, a status with code -3 or -1 stores its html in lastFetchedHtml, and every other
 * code is ignored.
 */
package com.pridetia.britishradio;

final class Radio93245$15 implements TrackInfoLoader.ResultListener {
    final Radio93245 radio;

    final AudioItem item;

    Radio93245$15(Radio93245 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        this.radio.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onStatus(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                this.radio.lastFetchedHtml = html;
                return;
            default:
                return;
        }
    }
}
