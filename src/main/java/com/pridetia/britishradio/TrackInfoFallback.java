/*
 * Runnable that fills the Radio93411 track-info fields from the AudioItem alone, blanking artist,
 * album, year and the shoutcast field, then applies the text, refreshes the display and replaces
 * dialog 3 with dialog 2.
 */
package com.pridetia.britishradio;

final class TrackInfoFallback implements Runnable {
    final Radio93411 radio;
    final AudioItem item;

    TrackInfoFallback(Radio93411 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoViews();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.applyTrackInfoText();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoDisplay();
        radio.showDialog(2);
    }
}
