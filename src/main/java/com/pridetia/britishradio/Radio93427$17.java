/*
 * Shows dialog 2 for one AudioItem with only its title and description, blanking artist, album,
 * year and the Shoutcast field, as Radio93427$16 does for a null TrackInfo.
 */
package com.pridetia.britishradio;

final class Radio93427$17 implements Runnable {
    final Radio93427 radio;
    final AudioItem item;

    Radio93427$17(Radio93427 radio, AudioItem audioitem) {
        super();

        this.radio = radio;
        this.item = audioitem;

    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio93427.access$5200(radio);
        Radio93427.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio93427.access$5000(radio);
        radio.trackInfoShowing = true;
        radio.showDialog(2);

    }
}
