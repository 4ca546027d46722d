/*
 * Shows track info for an AudioItem without any lookup result. Dialog 3 is closed, the fields are
 * reset, and the title and description are taken from the item, while artist, album, year and
 * Shoutcast are blanked. The views are then updated and dialog 2 is shown.
 */
package com.pridetia.britishradio;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio93294 radio;
    private AudioItem item;

    TrackInfoFallbackRunnable(Radio93294 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        // Runs after the fields are filled, as in TrackInfoLoadCallback.
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
