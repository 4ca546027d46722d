/*
 * Listener for one AudioItem that passes each TrackResult on to Radio93411.showTrackInfo and
 * records HTML it receives in the activity's lastHtml field.
 */
package com.pridetia.britishradio;

final class TrackResultListener implements TrackInfoLoader.ResultListener
{
    final Radio93411 radio;
    final AudioItem item;

    TrackResultListener(Radio93411 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onHtmlReceived(String html, int source) {
        // Only these two source codes keep the received HTML
        if (source == -3
            || source == -1)
        {
            // Each accepted call overwrites the previous value, so lastHtml holds only the most
            // recent HTML.
            radio.lastHtml = html;
        }
    }
}
