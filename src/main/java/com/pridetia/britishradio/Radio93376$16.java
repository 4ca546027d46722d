/*
 * Fills the track info fields of Radio93376 from a lookup result for one AudioItem, after removing
 * dialog 3, and then shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93376$16 implements TrackInfoCallback {
    final Radio93376 radio;
    final AudioItem item;

    Radio93376$16(Radio93376 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoFields();
        this.radio.resetTrackInfoView();
        this.radio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year left empty. The title
        // and description always come from the item.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
