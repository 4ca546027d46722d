/*
 * Clears any previous track info dialog and state before writing this item's fields, so
 * refreshTrackInfo sees only the new values; a null result blanks artist, album and year instead
 * of keeping older ones.
 */
package com.pridetia.britishradio;

/**
 * A {@link TrackInfoCallback} that fills in and shows the track info dialog
 * once the track info lookup returns.
 */
final class Radio93361$16 implements TrackInfoCallback {

    final Radio93361 radio;
    final AudioItem item;

    Radio93361$16(Radio93361 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        radio.removeDialog(3);
        radio.dismissTrackInfoDialog();
        radio.clearTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields are all set before refreshTrackInfo and showDialog(2), which run last, so the
        // shown dialog reflects this item.
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
