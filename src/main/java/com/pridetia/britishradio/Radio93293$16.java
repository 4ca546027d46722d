/*
 * Handles looked-up track info for one AudioItem: it removes dialog 3, resets the track fields on
 * the Radio93293 instance and fills them again, then refreshes the views and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93293$16 implements TrackInfoCallback {
    final Radio93293 radio;
    final AudioItem item;

    Radio93293$16(Radio93293 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio93293.resetTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;

        // A null result leaves artist, album and year empty; the title and description always come
        // from the item, and the Shoutcast field is cleared.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        // All fields are assigned before the helpers run, so any helper that reads them gets this
        // item's values.
        Radio93293.updateTrackInfoViews(this.radio);

        // Show track info in dialog.
        this.radio.showingTrackInfo = true;
        Radio93293.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
    }
}
