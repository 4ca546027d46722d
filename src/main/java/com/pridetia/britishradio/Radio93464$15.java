/*
 * Listener that holds an owner and an item, and passes each track result with both to
 * Radio93464.showTrackInfo.
 */
package com.pridetia.britishradio;

final class Radio93464$15
        implements TrackInfoLoader.ResultListener {
    final Radio93464 owner;
    final AudioItem item;

    Radio93464$15(Radio93464 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onTrackResult(TrackResult result) {
        Radio93464.showTrackInfo(owner, item, result);
    }

    @Override
    public final void onError(String errorMsg,
                              int statusCode) {
        // Only codes -3 and -1 record the error message in owner.lastFailedUrl; any other code is
        // ignored.
        switch (statusCode) {
            case -3:
            case -1:
                owner.lastFailedUrl = errorMsg;
                break;
        }
    }
}
