/*
 * TrackInfoCallback that removes dialog 3, resets the Radio93454 track-info fields and fills them.
 * The title and description come from the AudioItem, and artist, album and year come from the
 * received TrackInfo. It then updates and refreshes the display and shows dialog 2.
 */
package com.pridetia.britishradio;

final class TrackInfoReceiver implements TrackInfoCallback {

    final Radio93454 radio;
    final AudioItem item;

    TrackInfoReceiver(final Radio93454 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();

        radio.trackInfoTitle = item.title;

        // A null TrackInfo gives empty artist, album and year strings, so the display shows only
        // the item's own title and description.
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
        radio.updateTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoView();
        radio.showDialog(2);
    }
}
