/*
 * Callback for one AudioItem that closes dialog 3, clears the pending track info, copies the
 * item's title and description plus any TrackInfo fields into Radio93437, and then shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93437$16 implements TrackInfoCallback {
    final Radio93437 this$0;
    final AudioItem val$item;

    Radio93437$16(Radio93437 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearPendingTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null TrackInfo blanks artist, album and year instead of keeping values from an earlier
        // item; the shoutcast field is blanked in both cases.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
