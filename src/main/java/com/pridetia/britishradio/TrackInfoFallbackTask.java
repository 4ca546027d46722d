package com.pridetia.britishradio;

/**
 * Shows the track dialog using only the item's own title and description, with every metadata
 * field left empty.
 */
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
        // Unlike TrackInfoReceiver, the view is refreshed before the fields are filled in.
        radio.refreshTrackInfoView();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
