/*
 * Closes dialog 3, fills Radio93391's track-info fields for one AudioItem and then shows dialog 2.
 * Title and description always come from the item. Artist, album and year come from trackInfo and
 * are blanked when it is null; the Shoutcast field is always cleared.
 */
package com.pridetia.britishradio;

/**
 * * All the info is going to be in the TrackInfo fields
 */
final class Radio93391$16 implements TrackInfoCallback {
    final /* synthetic */ Radio93391 outer;
    final /* synthetic */ AudioItem val$item;

    Radio93391$16(final Radio93391 this$0, final AudioItem val$item) {
        super();
        this.outer = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Radio93391.access$5200(this.outer);

        this.outer.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        // Runs after every field is set and before showingTrackInfo and showDialog, so it sees the
        // new values.
        Radio93391.access$5000(this.outer);
        this.outer.showingTrackInfo = true;
        Radio93391.access$5400(this.outer);
        this.outer.showDialog(2);
    }
}
