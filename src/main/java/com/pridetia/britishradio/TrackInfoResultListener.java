/*
 * Passes a stream metadata result for the AudioItem to Radio93294.showTrackInfo. On failure it
 * only stores the response body in lastBadHtml, and only for status codes -3 and -1; any other
 * failure is ignored.
 */
package com.pridetia.britishradio;

final class TrackInfoResultListener implements StreamMetadataTask.ResultListener {
    final Radio93294 radio;
    private AudioItem item;

    TrackInfoResultListener(Radio93294 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onFailure(String responseBody, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            this.radio.lastBadHtml = responseBody;
        }
    }
}
