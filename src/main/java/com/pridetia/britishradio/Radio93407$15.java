/*
 * Receives the outcome of a TrackInfoLoader request for one audio item: a result is shown through
 * the radio together with that item, and an error keeps its text in lastBadHtml only for two
 * result codes.
 */
package com.pridetia.britishradio;

final class Radio93407$15 implements TrackInfoLoader.ResultListener {
    final Radio93407 radio;
    final AudioItem item;
    
    Radio93407$15(final Radio93407 radio123456, final AudioItem audioItem) {
        super();
        this.radio = radio123456;
        this.item = audioItem;
    }
    
    @Override
    public final void onResult(final TrackResult trackResult) {
        radio.showTrackInfo(item, trackResult);
    }
    
    @Override
    public final void onError(final String s, final int result) {
        if (result == -3 || result == -1) // Keep the response for these result codes.
            radio.lastBadHtml = s;
    }
}
