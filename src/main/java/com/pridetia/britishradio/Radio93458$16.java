/*
 * Handles fetched track info for one AudioItem: it closes dialog 3, fills the radio's trackInfo
 * fields from the item and the result, then marks track info as showing and opens dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93458$16 implements TrackInfoCallback {
    final Radio93458 radio;
    final AudioItem item;

    Radio93458$16(Radio93458 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio93458.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio93458.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio93458.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
