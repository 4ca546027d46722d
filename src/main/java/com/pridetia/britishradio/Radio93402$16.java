/*
 * Shows track info for one audio item: it removes dialog 3, stops the timeout, fills the owner's
 * track-info fields, logs them, restarts the timeout and shows dialog 2. A null TrackInfo blanks
 * artist, album and year instead of failing, and shoutcast is blank in every case.
 */
package com.pridetia.britishradio;

final class Radio93402$16
    implements TrackInfoCallback {
    final Radio93402 radio;
    final AudioItem item;

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.stopTrackInfoTimeout();
        radio.trackInfoTitle = item.title;
        if(trackInfo != null) {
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
        radio.logTrackInfo();
        radio.showingTrackInfo = true;
        radio.installTrackInfoTimeout();
        radio.showDialog(2);
    }

    Radio93402$16(Radio93402 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }
}
