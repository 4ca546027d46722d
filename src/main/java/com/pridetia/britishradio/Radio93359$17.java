/*
 * Runnable that shows track info for an item using only its title and description, blanking the
 * other fields, then swaps dialog 3 for dialog 2. It takes the same steps as the null-result path
 * of the track-info callback.
 */
package com.pridetia.britishradio;

final class Radio93359$17 implements Runnable {
    final Radio93359 radio;
    final AudioItem item;

    Radio93359$17(Radio93359 radio93359, AudioItem audioItem) {
        radio = radio93359;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.clearTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoViews();
        radio.showDialog(2);
    }
}
