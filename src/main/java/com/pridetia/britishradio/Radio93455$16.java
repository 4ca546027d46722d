/*
 * Callback that fills the radio's trackInfo fields for one item and shows dialog 2. It first
 * removes dialog 3, then calls access$5200, access$5000 and access$5400 around the field updates.
 */
package com.pridetia.britishradio;

final class Radio93455$16 implements TrackInfoCallback {
    final Radio93455 radio;
    final AudioItem item;

    Radio93455$16(Radio93455 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio93455.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // With no track info, the artist, album and year are set to empty strings, so the dialog
        // does not show values left over from an earlier track.
        if(trackInfo != null) {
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
        Radio93455.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio93455.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
