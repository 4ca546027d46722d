/*
 * Callback for one AudioItem that replaces the track-info state on its Radio93245: it removes
 * dialog 3, clears old info, takes title and description from the item and artist, album and year
 * from the TrackInfo, then refreshes the views and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93245$16 implements TrackInfoCallback {
    final Radio93245 radio;

    final AudioItem item;

    Radio93245$16(Radio93245 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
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
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.updateDialogState();
        this.radio.showDialog(2);
    }
}
