/*
 * Receives a TrackInfo lookup result and shows it in dialog 2 of Radio93294 after closing dialog
 * 3. Title and description come from the AudioItem. Artist, album and year come from the result,
 * or are empty strings when it is null. The Shoutcast field is always cleared. Views are updated
 * and the dialog is prepared before showDialog.
 */
package com.pridetia.britishradio;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Radio93294 radio;
    private AudioItem item;

    TrackInfoLoadCallback(Radio93294 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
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
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
