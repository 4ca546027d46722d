/*
 * Shows track info for one AudioItem without looked-up details: it removes dialog 3, resets the
 * Radio93293 track fields to the item's title and description with the others empty, refreshes the
 * views and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93293$17 implements Runnable {
    final Radio93293 radio;
    final AudioItem item;

    Radio93293$17(Radio93293 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio93293.resetTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        Radio93293.updateTrackInfoViews(this.radio);

        // Show track info in dialog.
        this.radio.showingTrackInfo = true;
        Radio93293.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
    }
}
