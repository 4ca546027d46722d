/*
 * When track info arrives for one AudioItem, removes dialog 3, fills the track-info fields of
 * Radio93394, marks the info as showing and opens dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93394$16 implements TrackInfoCallback
{
    final Radio93394 this$0;
    final AudioItem val$item;
    
    Radio93394$16(final Radio93394 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio93394.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so values from an earlier
        // item are not shown; title and description always come from the AudioItem.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // On this path the Shoutcast field is always cleared.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio93394.access$5000(this.this$0);
        this.this$0.trackInfoShowing = true;
        Radio93394.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
