/*
 * Shows track info for the captured item with no lookup data: removes dialog 3, blanks the artist,
 * album, year and Shoutcast fields, keeps the item's title and description and shows dialog 2,
 * calling access$5400 before access$5000, the reverse of the callback path.
 */
package com.pridetia.britishradio;

final class Radio93378$17 implements Runnable {

    Radio93378$17(Radio93378 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio93378.access$5200(radio);
        Radio93378.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio93378.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio93378 radio;
    final AudioItem item;
}
