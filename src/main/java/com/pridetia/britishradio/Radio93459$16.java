/*
 * Fills the radio's track-info fields from one audio item plus an optional TrackInfo, then swaps
 * dialog 3 for dialog 2 with the details shown.
 */
package com.pridetia.britishradio;

final class TrackInfoDisplayCallback implements TrackInfoCallback {
    final Radio93459 radio;
    final AudioItem item;
    
    TrackInfoDisplayCallback( final Radio93459 radio, final AudioItem item ) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo( TrackInfo trackInfo ) {
        radio.removeDialog( 3 );
        radio.clearTrackDetails();
        radio.trackInfoTitle = item.title;
        // With no TrackInfo, artist, album and year are set to empty strings rather than left
        // null.
        if ( trackInfo != null ) {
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
        radio.clearTrackDescription();
        // The flag and fields are all set before showTrackDetails and showDialog run.
        radio.showingTrackInfo = true;
        radio.showTrackDetails();
        radio.showDialog( 2 );
    }
}
