/*
 * Shows track info built from the AudioItem alone: it closes dialog 3, blanks artist, album, year
 * and shoutcast, keeps the item's title and description, then opens dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93457$17 implements Runnable {
    final Radio93457 radio;
    final AudioItem item;

    Radio93457$17(Radio93457 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio93457.access$5200(this.radio);
        Radio93457.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // Empty strings, not null, replace values left from an earlier lookup.
        this.radio.trackInfoYear = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio93457.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
