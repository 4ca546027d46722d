/*
 * Shows dialog 2 for one audio item without any lookup data: only the item's title and description
 * are set, while artist, album, year and shoutcast are cleared so values from an earlier track
 * cannot appear.
 */
package com.pridetia.britishradio;

final class Radio93478$17 implements Runnable {
    final  Radio93478        this$0;
    final AudioItem item;

    Radio93478$17( Radio93478 Radio93478, AudioItem audioItem ) {
        this.this$0 = Radio93478;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog( 3 );
        Radio93478.access$5200( this.this$0 );
        Radio93478.access$5400( this.this$0 );
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Radio93478.access$5000( this.this$0 );
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog( 2 );
    }

}
