/*
 * Fallback that shows dialog 2 with only the item's title and description, after removing dialog
 * 3. Artist, album, year and shoutcast are blanked. Unlike Radio93455$16, access$5400 is called
 * before the fields are filled.
 */
package com.pridetia.britishradio;

final class Radio93455$17 implements Runnable {

    final Radio93455 radio;
    final AudioItem item;

    Radio93455$17(Radio93455 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio93455.access$5200(this.radio);
        Radio93455.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio93455.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
