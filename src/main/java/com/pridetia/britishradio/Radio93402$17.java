/*
 * Shows track info for one audio item without lookup data. It removes dialog 3 and restarts the
 * timeout, takes the title and description from the item, leaves the other fields blank, then logs
 * and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93402$17 implements Runnable {
    final Radio93402 radio;
    final AudioItem item;
    @Override
    public void run() {
        radio.removeDialog(3);
        radio.stopTrackInfoTimeout();
        radio.installTrackInfoTimeout();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.logTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio93402$17(Radio93402 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }
}
