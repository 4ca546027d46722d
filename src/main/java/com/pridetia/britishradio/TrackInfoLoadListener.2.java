/*
 * StreamMetadataTask listener for one AudioItem. A success passes the item and its ShoutcastInfo
 * to radio.showTrackInfo, while a failure at most records the returned HTML.
 */
package com.pridetia.britishradio;

final class TrackInfoLoadListener implements StreamMetadataTask.ResultListener {

    final Radio93454 radio;
    final AudioItem item;

    TrackInfoLoadListener(final Radio93454 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onSuccess(final ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onFailure(final String html, final int failureCode) {
        // Only failure codes -3 and -1 keep the received HTML
        if (failureCode != -3 &&
                failureCode != -1)
            return;
        // Any other failure code returns before this line, so lastBadHtml keeps its earlier value.
        radio.lastBadHtml = html;
    }
}
