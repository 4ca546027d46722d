/*
 * Shows dialog 2 for one AudioItem with only its title and description, after removing dialog 3
 * and clearing the artist, album, year and shoutcast fields. Unlike the TrackInfoCallback path,
 * access$5400 runs before the fields are set.
 */
package com.pridetia.britishradio;

final class Radio93388$17 implements Runnable {
    final Radio93388 radio;
    final AudioItem audioItem;

    Radio93388$17(Radio93388 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio93388.access$5200(radio);
        Radio93388.access$5400(radio);
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio93388.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
