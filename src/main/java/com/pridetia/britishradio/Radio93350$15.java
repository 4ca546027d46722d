/*
 * Result listener for a Shoutcast info request on one item: a result goes to the activity's
 * showTrackInfo, and on error only status codes -3 and -1 store the message in lastTrackInfoHtml.
 */
package com.pridetia.britishradio;

final class Radio93350$15 implements ShoutcastInfoFetcher.ResultListener {
    final Radio93350 activity;
    final AudioItem item;

    Radio93350$15(Radio93350 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                activity.lastTrackInfoHtml = message;
                return;
            default:
                return;
        }
    }
}
