/*
 * Receives the outcome of a stream metadata request for one audio item. A result is handed to the
 * radio for display, while an error only keeps the returned page on the radio, and only for two
 * status codes.
 */
package com.pridetia.britishradio;

final class TrackInfoLoaderListener implements StreamMetadataTask.ResultListener {
    final Radio93459 radio;
    final AudioItem item;
    
    TrackInfoLoaderListener( final Radio93459 radio, final AudioItem item ) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult( ShoutcastInfo result ) {
        radio.showTrackInfo( item, result );
    }

    @Override
    public final void onError( String html, int status ) {
        // Only these two error codes keep the returned page
        if ( status != -3 && status != -1 ) {
            return;
        }
        radio.lastTrackInfoHtml = html;
    }
}
