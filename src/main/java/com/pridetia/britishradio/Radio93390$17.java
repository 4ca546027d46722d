/*
 * Runnable tied to a Radio93390 instance and an AudioItem that removes dialog 3 and shows dialog 2
 * with only the item's title and description, setting artist, album, year and shoutcast to empty
 * strings.
 */
package com.pridetia.britishradio;

final class Radio93390$17 implements Runnable {
    final AudioItem val$item;
    final Radio93390 this$0;

    Radio93390$17(final Radio93390 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio93390.access$5200(this.this$0);
        Radio93390.access$5400(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        Radio93390.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
