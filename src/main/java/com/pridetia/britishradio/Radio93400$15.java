/*
 * Passes a lookup result, together with the AudioItem given at construction, to
 * displayLookedUpTrackInfo, and stores the track URL as lastFailedTrackUrl when the status is -3
 * or -1.
 */
package com.pridetia.britishradio;

final class Radio93400$15 implements TrackLookup.ResultListener {
    final Radio93400 radio;
    final AudioItem item;
    
    Radio93400$15(final Radio93400 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public void onResult(final TrackLookupResult result) {
        radio.displayLookedUpTrackInfo(item, result);
    }
    
    @Override
    public void onStatus(final String trackUrl, final int status) {
        if (status == -3 || status == -1) {
            radio.lastFailedTrackUrl = trackUrl;
        }
    }
}
