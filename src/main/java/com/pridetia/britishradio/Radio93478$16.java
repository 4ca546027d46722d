/*
 * Fills the outer activity's track info fields when the track lookup for one audio item returns,
 * then shows dialog 2 with them.
 */
package com.pridetia.britishradio;

final class Radio93478$16 implements TrackInfoCallback {
    final  Radio93478        this$0;
    final AudioItem item;

    Radio93478$16( Radio93478 Radio93478, AudioItem audioItem ) {
        this.this$0 = Radio93478;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackInfo ) {
        this.this$0.removeDialog( 3 );
        Radio93478.access$5200( this.this$0 );
        // Title and description always come from the item itself; only artist, album and year come
        // from the lookup.
        this.this$0.trackInfoTitle = this.item.title;
        if( trackInfo != null ) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Radio93478.access$5000( this.this$0 );
        this.this$0.showingTrackInfo = true;
        Radio93478.access$5400( this.this$0 );
        this.this$0.showDialog( 2 );
    }

}
