/*
 * Opens the track dialog using only what the item holds. It removes dialog 3 and pauses audio,
 * sets the title and description from the item, blanks the artist, album, year and shoutcast
 * fields, formats them and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93445$17 implements Runnable
{
    final Radio93445 outer;
    final AudioItem item;
    
    Radio93445$17(final Radio93445 radio93445, final AudioItem audioItem) {
        this.outer = radio93445;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.pauseAudio();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.formatTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
