/*
 * Removes dialog 3 and opens dialog 2 for one AudioItem, showing only its title and description,
 * with artist, album, year and Shoutcast set to empty.
 */
package com.pridetia.britishradio;

final class Radio93394$17 implements Runnable
{
    final Radio93394 this$0;
    final AudioItem val$item;
    
    Radio93394$17(final Radio93394 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio93394.access$5200(this.this$0);
        // Unlike the TrackInfoCallback path, access$5400 runs here before the fields are filled
        // and before the showing flag is set.
        Radio93394.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio93394.access$5000(this.this$0);
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
    }
}
