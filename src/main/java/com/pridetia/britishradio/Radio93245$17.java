/*
 * Runnable for one AudioItem that shows track info from the item alone: it removes dialog 3,
 * clears earlier info, sets title and description from the item and leaves artist, album, year and
 * Shoutcast empty, then refreshes the views, marks the info as showing and opens dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93245$17 implements Runnable {
    final Radio93245 radio;

    final AudioItem item;

    Radio93245$17(Radio93245 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.updateDialogState();
        this.radio.showDialog(2);
    }
}
