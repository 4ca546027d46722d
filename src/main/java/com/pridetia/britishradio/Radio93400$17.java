/*
 * Shows the AudioItem's title and description as track info with every other field blank, then
 * refreshes the display and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93400$17 implements Runnable {
    final Radio93400 radio;
    final AudioItem item;
    
    Radio93400$17(final Radio93400 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public void run() {
        // Same steps as the callback path with empty artist, album and year.
        radio.removeDialog(3);
        // Show time is recorded before the fields change, and recordTrackInfo runs only after all
        // six fields are set.
        radio.recordShowTime();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.recordTrackInfo();
        radio.showingTrackInfo = true;
        radio.refreshDisplay();
        radio.showDialog(2);
    }
}
