/*
 * Fills the radio's track-info fields from the item and the looked-up TrackInfo, then refreshes
 * the view, flags it as showing, updates the buttons and replaces dialog 3 with dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93407$16 implements TrackInfoCallback {
    final Radio93407 radio;
    final AudioItem item;
    
    Radio93407$16(final Radio93407 radio123456, final AudioItem audioItem) {
        super();
        this.radio = radio123456;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        radio.removeDialog(3);
        Radio93407.hideTrackInfoProgress(radio);
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with only title and description filled and
        // artist, album and year blanked.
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

        Radio93407.refreshTrackInfoView(radio);
        radio.showingTrackInfo = true;
        Radio93407.updateTrackInfoButtons(radio);
        radio.showDialog(2);
    }
}
