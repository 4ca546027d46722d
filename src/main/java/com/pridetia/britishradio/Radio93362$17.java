/*
 * Runnable that follows the same steps as the lookup callback for a null result. It removes dialog
 * 3, stops the lookup, keeps only the item's title and description, blanks the other fields and
 * shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93362$17 implements Runnable {
    private final Radio93362 radio;
    private final AudioItem item;

    Radio93362$17(final Radio93362 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.stopTrackInfoLookup();
        radio.trackInfoTitle = item.title;
        // Reset to empty strings so that no values from a previously shown track remain.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.applyTrackInfo();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
