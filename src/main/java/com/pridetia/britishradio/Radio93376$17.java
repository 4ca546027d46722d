/*
 * Does the same as Radio93376$16 given a null result. The title and description come from the
 * item, the other fields are cleared, and dialog 2 is shown.
 */
package com.pridetia.britishradio;

final class Radio93376$17 implements Runnable {
    final Radio93376 radio;
    final AudioItem item;

    Radio93376$17(Radio93376 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoFields();
        this.radio.resetTrackInfoView();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
