/*
 * Receives the stream metadata result for one audio item: a ready track is passed to the outer
 * activity with that item, and some errors leave their response text in the activity's lastBadHtml
 * field.
 */
package com.pridetia.britishradio;

final class Radio93478$15 implements StreamMetadataTask.ResultListener {
    final  Radio93478        this$0;
    final AudioItem item;

    Radio93478$15( Radio93478 Radio93478, AudioItem audioItem ) {
        this.this$0 = Radio93478;
        this.item = audioItem;
    }

    @Override
    public final void onTrackReady( ShoutcastInfo info ) {
        Radio93478.access$3100( this.this$0, this.item, info );
    }

    @Override
    public final void onTrackError( String lastbadhtml, int n ) {
        // only the error codes -3 and -1 keep the response
        if( n != -3 && n != -1 ) {
            return;
        }
        this.this$0.lastBadHtml = lastbadhtml;
    }

}
