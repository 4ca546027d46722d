/*
 * Callback that fills the radio screen's track-info fields from a lookup result for one item, then
 * swaps dialog 3 for dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93359$16 implements TrackInfoCallback {
    final Radio93359 radio;
    final AudioItem item;

    Radio93359$16(Radio93359 radio93359, AudioItem audioItem) {
        radio = radio93359;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.hideTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of keeping the previous values;
        // title and description always come from the item.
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
        // The views are cleared before showingTrackInfo is set and the views are refreshed.
        radio.clearTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoViews();
        radio.showDialog(2);
    }
}
