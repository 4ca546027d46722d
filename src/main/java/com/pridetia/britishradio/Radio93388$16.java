/*
 * Fills the Radio93388 track-info fields from one AudioItem and a lookup result, then swaps dialog
 * 3 for dialog 2. A null TrackInfo leaves artist, album and year empty, and the shoutcast field is
 * always cleared.
 */
package com.pridetia.britishradio;

final class Radio93388$16 implements TrackInfoCallback {
    final Radio93388 radio;
    final AudioItem audioItem;

    Radio93388$16(Radio93388 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio93388.access$5200(radio);
        radio.trackInfoTitle = audioItem.title;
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
        radio.trackInfoDescription = audioItem.description;
        Radio93388.access$5000(radio);
        // showingTrackInfo is already true by the time showDialog(2) runs.
        radio.showingTrackInfo = true;
        Radio93388.access$5400(radio);
        radio.showDialog(2);
    }
}
