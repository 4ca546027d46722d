package com.pridetia.britishradio;

/**
 * A {@link Runnable} that shows the track info dialog with only the item's
 * title and description.
 */
final class Radio93361$17 implements Runnable {

    final Radio93361 radio;
    final AudioItem item;

    Radio93361$17(Radio93361 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.dismissTrackInfoDialog();
        radio.clearTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
