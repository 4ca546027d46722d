/*
 * Callback that fills the Radio93411 track-info fields when TrackInfo arrives: title and
 * description always come from the AudioItem, while artist, album and year come from the
 * TrackInfo. It then applies the text, marks track info as shown, refreshes the display and
 * replaces dialog 3 with dialog 2.
 */
package com.pridetia.britishradio;

final class TrackInfoReceiver implements TrackInfoCallback {
    final Radio93411 radio;
    final AudioItem item;

    TrackInfoReceiver(Radio93411 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track) {
        radio.removeDialog(3);
        radio.clearTrackInfoViews();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo falls back to empty strings, which gives the same result as
        // TrackInfoFallback.
        if (track != null) {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.applyTrackInfoText();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoDisplay();
        radio.showDialog(2);
    }
}
