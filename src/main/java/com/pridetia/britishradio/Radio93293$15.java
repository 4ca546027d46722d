/*
 * Receives a StreamMetadataTask result for one AudioItem and passes the metadata to
 * Radio93293.showTrackInfo with the captured instance and item.
 */
package com.pridetia.britishradio;

final class Radio93293$15 implements StreamMetadataTask.ResultListener {
    final Radio93293 radio;
    final AudioItem item;

    Radio93293$15(Radio93293 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        Radio93293.showTrackInfo(this.radio, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -1 and -3 store the HTML; other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
