/*
 * Fills radio's track-info fields for one AudioItem and swaps dialog 3 for dialog 2. Title and
 * description always come from the item. Artist, album and year come from trackInfo, or are set to
 * empty strings when it is null, and the shoutcast field is always cleared.
 */
package com.pridetia.britishradio;

final class Radio93244$16 implements TrackInfoCallback {

    final Radio93244 radio;
    final AudioItem item;

    Radio93244$16(final Radio93244 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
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
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.updatePlaybackViews();
        radio.showDialog(2);
    }
}
