package com.pridetia.britishradio;

/**
 * Listener for the stream metadata requested for a track; shows the track
 * info, or remembers the HTML of a failed lookup.
 */
final class Radio93361$15 implements StreamMetadataTask.ResultListener {

    final Radio93361 radio;
    final AudioItem item;

    Radio93361$15(Radio93361 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo remoteFileInfo) {
        radio.showTrackInfo(item, remoteFileInfo);
    }

    @Override
    public final void onError(String html, int errorMessageId) {
        // Only error ids -3 and -1 keep the returned HTML for later use; other errors are ignored.
        switch (errorMessageId) {
            case -3:
            case -1:
                // Overwrites any HTML kept from an earlier failure.
                radio.lastBadHtml = html;
                break;
        }
    }
}
