/*
 * Fills the track-info fields of Radio93295 from an AudioItem and a lookup result, then swaps
 * dialog 3 for dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93295$16 implements TrackInfoCallback {

    final Radio93295 radio;
    final AudioItem item;

    Radio93295$16(Radio93295 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        radio.removeDialog(3);
        radio.stopAnimation();
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, not null.
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is cleared before createShoutcastDescription builds the description.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.createShoutcastDescription();
        radio.showingTrackInfo = true;
        radio.clearStatusText();
        radio.showDialog(2);
    }
}
