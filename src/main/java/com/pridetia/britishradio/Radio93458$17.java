/*
 * Shows dialog 2 using only the item's own title and description, with artist, album, year and
 * shoutcast blanked. Unlike Radio93458$16, it calls access$5400 before filling the fields.
 */
package com.pridetia.britishradio;

final class Radio93458$17 implements Runnable {
    final Radio93458 radio;
    final AudioItem item;

    Radio93458$17(Radio93458 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio93458.access$5200(this.radio);
        Radio93458.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio93458.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
