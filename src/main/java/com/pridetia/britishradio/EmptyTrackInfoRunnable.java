/*
 * Shows the track info dialog for an audio item using only its title and description, with the
 * artist, album, year and shoutcast fields set to empty strings.
 */
package com.pridetia.britishradio;

final class EmptyTrackInfoRunnable implements Runnable {
    final Radio93468 radio;
    final AudioItem item;

    /**
     * @param radio          The radio.
     * @param item           The audio item.
     */
    EmptyTrackInfoRunnable(final Radio93468 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.resetTrackInfo();
        radio.setMenuItemsVisibility();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Bindings are applied only once all six track info fields have been assigned.
        radio.onTrackInfoBindings();
        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
