package com.pridetia.britishradio;

/**
 * Shows the track info dialog once the track info has been looked up.
 */
final class TrackInfoReceiver implements TrackInfoCallback {
    final Radio93468 radio;
    final AudioItem item;

    /**
     * @param radio The radio.
     * @param item The audio item.
     */
    TrackInfoReceiver(final Radio93468 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Closes dialog 3 before dialog 2 is shown with the looked-up details.
        radio.removeDialog(3);

        radio.resetTrackInfo();

        radio.trackInfoTitle = item.title;
        // A null lookup still shows the dialog, with empty artist, album and year.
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

        radio.onTrackInfoBindings();
        radio.showingTrackInfo = true;

        radio.setMenuItemsVisibility();
        // Fields and bindings are set first so the dialog opens with current values.
        radio.showDialog(2);
    }
}
