/*
 * Passes the stream metadata result for one AudioItem to showTrackInfo on Radio93376. Error codes
 * -1 and -3 store the failing URL in lastBadUrl, and other codes are ignored.
 */
package com.pridetia.britishradio;

final class Radio93376$15 implements StreamMetadataTask.ResultListener {
    final Radio93376 radio;
    final AudioItem item;

    Radio93376$15(Radio93376 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int error) {
        if (error == -3 || error == -1) {
            this.radio.lastBadUrl = url;
        }
    }
}
