/*
 * Callback tied to a Radio93390 instance and an AudioItem: when track info arrives it removes
 * dialog 3, sets the instance's info fields from the item and the info, marks track info as
 * showing and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93390$16 implements TrackInfoCallback {
    final AudioItem val$item;
    final Radio93390 this$0;

    Radio93390$16(final Radio93390 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio93390.access$5200(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        Radio93390.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio93390.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
