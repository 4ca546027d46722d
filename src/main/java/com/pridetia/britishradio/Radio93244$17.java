/*
 * Runnable that fills radio's track-info fields from the AudioItem alone, leaving artist, album,
 * year and shoutcast empty, then swaps dialog 3 for dialog 2. The views are refreshed only after
 * all the fields are set.
 */
package com.pridetia.britishradio;

final class Radio93244$17 implements Runnable {

    final Radio93244 radio;
    final AudioItem item;

    Radio93244$17(final Radio93244 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.updatePlaybackViews();
        radio.showDialog(2);
    }
}
