/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the AudioItem's title and
 * description, blanking artist, album, year and shoutcast; it follows the same steps as the
 * null-TrackInfo path of Radio93437$16.
 */
package com.pridetia.britishradio;

final class Radio93437$17 implements Runnable {
    final Radio93437 this$0;
    final AudioItem val$item;

    Radio93437$17(Radio93437 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearPendingTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
