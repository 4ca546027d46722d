package com.pridetia.britishradio;

/**
 * Callback for the track info of one AudioItem. It closes dialog 3, fills the Radio93466 fields
 * that describe the track, marks track info as showing and opens dialog 2.
 */
final class Radio93466$16 implements TrackInfoCallback {
    final Radio93466 this$0;
    final AudioItem val$item;

    Radio93466$16(final Radio93466 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio93466.access$5200(this.this$0);
        this.this$0.itemTitle = this.val$item.title;
        // A null trackInfo clears artist, album and year to empty strings, so values from a
        // previously shown track do not carry over into the dialog.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.itemDescription = this.val$item.description;
        Radio93466.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio93466.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
