/*
 * Passes a track-info lookup result for one audio item to the radio for display, and on error
 * codes -3 or -1 records the error parameter on the radio.
 */
package com.pridetia.britishradio;

final class Radio93354$15 implements TrackInfoLoader.ResultListener {
    final Radio93354 radio;
    final AudioItem item;

    Radio93354$15(final Radio93354 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String parameter, final int resultCode) {
        if (resultCode == -3 || resultCode == -1) {
            radio.lastBadHtml = parameter;
        }
    }
}
