/*
 * Receives the outcome of a track info lookup for one audio item: a result is passed to the
 * application together with that item, and an error only records the failing URL.
 */
package com.pridetia.britishradio;

// Result listener for async track info lookup.
final class TrackInfoResultListener implements TrackInfoLoader.ResultListener {
    final Radio93365 application;
    final AudioItem item;

    TrackInfoResultListener(Radio93365 application, AudioItem item) {
        this.application = application;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        application.updateAddTrackResult(item, result);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only codes -3 and -1 store the URL in lastBadUrl; every other code is ignored.
        switch (responseCode) {
            case -3:
            case -1:
                application.lastBadUrl = url;
                break;
            
            default:
                break;
        }
    }
}
