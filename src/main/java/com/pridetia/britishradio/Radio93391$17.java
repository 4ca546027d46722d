/*
 * Shows dialog 2 for an AudioItem without looked-up details. It closes dialog 3, takes title and
 * description from the item, and blanks artist, album, year and Shoutcast.
 */
package com.pridetia.britishradio;

final class Radio93391$17 implements Runnable {
    final /* synthetic */ Radio93391 outer;
    final /* synthetic */ AudioItem val$item;

    Radio93391$17(final Radio93391 this$0, final AudioItem val$item) {
        super();
        this.outer = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio93391.access$5200(this.outer);

        // Unlike in Radio93391$16, access$5400 runs here before the fields are set, not after.
        Radio93391.access$5400(this.outer);
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        Radio93391.access$5000(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
