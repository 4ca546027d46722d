/*
 * Shows the track-info dialog for an audio item with only its title and description, setting the
 * artist, album, year and shoutcast fields to empty strings. It runs the same steps as the
 * TrackInfoCallback path does for a null result.
 */
package com.pridetia.britishradio;

final class Radio93354$17 implements Runnable {
    final Radio93354 radio;
    final AudioItem item;

    Radio93354$17(final Radio93354 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoState();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
