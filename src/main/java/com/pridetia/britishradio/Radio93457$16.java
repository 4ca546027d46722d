/*
 * Fills the Radio93457 track-info fields for one AudioItem when a lookup finishes, then shows
 * dialog 2 in place of dialog 3. Title and description always come from the item; artist, album
 * and year come from the lookup.
 */
package com.pridetia.britishradio;

final class Radio93457$16 implements TrackInfoCallback {
    final Radio93457 radio;
    final AudioItem item;

    Radio93457$16(Radio93457 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio93457.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year to empty strings instead of leaving the
        // previous values.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoYear = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoArtist = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio93457.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio93457.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
