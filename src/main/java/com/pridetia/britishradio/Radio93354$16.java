/*
 * Fills the radio's track-info fields from a lookup result and the audio item, then removes dialog
 * 3 and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93354$16 implements TrackInfoCallback {
    final Radio93354 radio;
    final AudioItem item;

    Radio93354$16(final Radio93354 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        radio.resetTrackInfoState();

        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, so the dialog shows only
        // the item's title and description.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
