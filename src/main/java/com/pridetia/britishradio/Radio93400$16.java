/*
 * Fills the radio's track-info fields from the AudioItem's title and description and from the
 * supplied TrackInfo, then removes dialog 3, records show time and track info, refreshes the
 * display and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93400$16 implements TrackInfoCallback {
    final Radio93400 radio;
    final AudioItem item;
    
    Radio93400$16(final Radio93400 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.recordShowTime();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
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
        radio.recordTrackInfo();
        radio.showingTrackInfo = true;
        radio.refreshDisplay();
        radio.showDialog(2);
    }
}
