/*
 * Fills the outer Radio93445's track fields when track info arrives, then pauses audio and opens
 * dialog 2. Dialog 3 is removed and the old fields are cleared first. The title and description
 * always come from the item, while artist, album and year come from the info.
 */
package com.pridetia.britishradio;

final class Radio93445$16 implements TrackInfoCallback
{
    final Radio93445 outer;
    final AudioItem item;
    
    Radio93445$16(final Radio93445 radio93445, final AudioItem audioItem) {
        this.outer = radio93445;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            // A null info leaves these three fields as empty strings rather than null, so
            // formatTrackInfo never receives null for them.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.formatTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.pauseAudio();
        this.outer.showDialog(2);
    }
}
