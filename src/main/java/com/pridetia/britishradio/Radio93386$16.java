/*
 * Track-info callback for one AudioItem. It closes dialog 3, fills the radio's track-info fields
 * from the item and the returned TrackInfo, sets showingTrackInfo and opens dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93386$16 implements TrackInfoCallback {
    final Radio93386 radio;
    final AudioItem item;

    Radio93386$16(Radio93386 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio93386.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked so no values
        // from an earlier track remain.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio93386.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio93386.access$5400(radio);
        radio.showDialog(2);
    }
}
