/*
 * Closes dialog 3 and opens dialog 2 with only the item's title and description. Artist, album,
 * year and status-page text are blanked so no values from an earlier track show.
 */
package com.pridetia.britishradio;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Radio93395$17 implements Runnable {
    final Radio93395 radio;
    final AudioItem item;

    Radio93395$17(Radio93395 r, AudioItem i) {
        radio = r;
        item = i;
    }

    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll is reset so the dialog opens at its top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
