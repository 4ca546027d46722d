/*
 * Shows dialog 2 with only the AudioItem's title and description, and with artist, album, year and
 * Shoutcast text cleared.
 */
package com.pridetia.britishradio;

final class Radio93295$17 implements Runnable {

    final Radio93295 radio;
    final AudioItem item;

    Radio93295$17(Radio93295 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopAnimation();
        radio.clearStatusText();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Runs after the fields are set, since it builds its text from them.
        radio.createShoutcastDescription();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
