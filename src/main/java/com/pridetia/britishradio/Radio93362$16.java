/*
 * Callback for a track lookup on one AudioItem that fills the radio's track-info fields and opens
 * dialog 2. It removes dialog 3 and stops the lookup first, then takes the title and description
 * from the item and artist, album and year from the result.
 */
package com.pridetia.britishradio;

final class Radio93362$16 implements TrackInfoCallback {
    private final Radio93362 radio;
    private final AudioItem item;

    Radio93362$16(final Radio93362 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo ti) {
        radio.removeDialog(3);
        radio.stopTrackInfoLookup();
        radio.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings, so no values remain from an
        // earlier track.
        if (ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields are applied before the dialog is prepared and shown, so it displays this
        // item's values.
        radio.applyTrackInfo();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
