package com.pridetia.britishradio;

/**
 * Passes a live stream's status-page values to the radio screen, and keeps the address of a stream
 * whose server has no status page, so it is not asked again.
 */
final class Radio93395$15 implements StreamMetadataTask.Listener {
    final Radio93395 radio;
    final AudioItem item;

    Radio93395$15(Radio93395 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
        // Only a non-null badHtml replaces lastBadHtml, so an earlier address is kept.
        if (badHtml != null) {
            radio.lastBadHtml = badHtml;
        }
        radio.showTrackInfo(item, info);
    }
}
