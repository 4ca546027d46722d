/*
 * Callback that fills radio's track-info fields for one AudioItem once its details arrive. It
 * removes dialog 3 and ends by showing dialog 2. Title and description always come from the item.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoCallback implements TrackDetailsCallback {
    final Radio93481 radio;
    final AudioItem item;

    ShowTrackInfoCallback(Radio93481 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        radio.removeDialog(3);
        Radio93481.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null details object blanks artist, album and year, so no values from an earlier track
        // are left showing.
        if (details != null) {
            radio.trackInfoArtist = details.artist;
            radio.trackInfoAlbum = details.album;
            radio.trackInfoYear = details.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio93481.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio93481.access$5400(radio);
        radio.showDialog(2);
    }
}
