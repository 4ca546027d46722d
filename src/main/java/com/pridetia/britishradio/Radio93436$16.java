/*
 * Track-info callback for one AudioItem. It removes dialog 3, stops the refresh animation, then
 * resets and refills the track-info fields from the item and the result, redraws the views, marks
 * track info as showing and opens dialog 2.
 */
package com.pridetia.britishradio;

/**
 * Class for listener called by track info loader when loading completes.
 */
final class Radio93436$16
        implements TrackInfoCallback {
    final Radio93436 radio;
    final AudioItem item;

    Radio93436$16(Radio93436 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.stopRefreshAnimation();
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
