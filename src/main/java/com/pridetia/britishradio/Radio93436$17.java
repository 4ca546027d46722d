/*
 * Fills the track-info fields for one AudioItem with only its title and description, leaving
 * artist, album, year and stream text blank. Apart from that it takes the same steps as
 * Radio93436$16 with a null result, ending by opening dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93436$17
        implements Runnable {
    final Radio93436 radio;
    final AudioItem item;

    Radio93436$17(Radio93436 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopRefreshAnimation();
        // Reset before filling in the fields.
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
