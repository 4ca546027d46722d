/*
 * Fills the radio's track-info fields from the audio item alone, leaving artist, album, year and
 * shoutcast empty. This is the same sequence the display callback runs for a null TrackInfo.
 */
package com.pridetia.britishradio;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio93459 radio;
    final AudioItem item;
    
    TrackInfoFallbackRunnable( final Radio93459 radio, final AudioItem item ) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog( 3 );
        radio.clearTrackDetails();
        
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.clearTrackDescription();
        radio.showingTrackInfo = true;
        radio.showTrackDetails();
        radio.showDialog( 2 );
    }
}
