/*
 * Runnable that shows track info built from an AudioItem alone: it removes dialog 3, resets the
 * fields, takes the title and description from the item and blanks artist, album, year and
 * shoutcast text, then updates and refreshes the display before showing dialog 2.
 */
package com.pridetia.britishradio;

final class TrackInfoFallbackTask implements Runnable {

    final Radio93454 radio;
    final AudioItem item;

    TrackInfoFallbackTask(final Radio93454 radio, final AudioItem item) {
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
        radio.updateTrackInfoDisplay();
        radio.showingTrackInfo = true;
        // As in TrackInfoReceiver, the view is refreshed after the fields are filled in.
        radio.refreshTrackInfoView();
        radio.showDialog(2);
    }
}
