package com.pridetia.britishradio;

/**
 * Passes track lookup results on to the radio.
 */
final class TrackResultListener implements TrackInfoLoader.ResultListener {
    final Radio93468 radio;
    final AudioItem item;

    /**
     * @param radio          The radio.
     * @param item           The audio item.
     */
    TrackResultListener(final Radio93468 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult result) {
        // Hands the lookup result on together with the item it was requested for.
        radio.handleTrackResult(item, result);
    }

    @Override
    public final void onResponse(final String result, final int responseCode) {
        switch (responseCode) {
        // Only these response codes keep the body for the radio; other codes leave the last kept
        // body in place.
        case -3:
        case -1:
            // Keep the response of a failed lookup.
            radio.lastBadHtml = result;
            break;

        default:
            break;
        }
    }
}
