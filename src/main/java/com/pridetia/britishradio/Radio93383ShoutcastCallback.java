package com.pridetia.britishradio;

/**
 * Passes a live stream's status-page values to the radio screen for one item, and keeps the address
 * of a stream whose server has no status page, so it is not asked again.
 */
final class Radio93383ShoutcastCallback implements StreamMetadataTask.Listener {
    final Radio93383 activity;
    final AudioItem item;

    Radio93383ShoutcastCallback(Radio93383 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastInfo result, String badHtml) {
        // Only a non-null badHtml replaces lastBadHtml, so an earlier address is kept when this
        // page reads fine.
        if (badHtml != null) {
            this.activity.lastBadHtml = badHtml;
        }
        this.activity.showTrackInfo(this.item, result);
    }
}
