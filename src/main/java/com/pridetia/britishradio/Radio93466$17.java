package com.pridetia.britishradio;

/**
 * Runnable that shows dialog 2 for an AudioItem using only its title and description, with all
 * track fields empty. Unlike Radio93466$16, it calls access$5400 before setting those fields.
 */
final class Radio93466$17 implements Runnable {
    final Radio93466 this$0;
    final AudioItem val$item;

    Radio93466$17(final Radio93466 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio93466.access$5200(this.this$0);
        Radio93466.access$5400(this.this$0);
        this.this$0.itemTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.itemDescription = this.val$item.description;
        Radio93466.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
