/*
 * Handles a failed track info lookup by clearing the loader and its timeout and showing the same
 * dialog as the success path, with only the item's title and description and with artist, album,
 * year and shoutcast left blank.
 */
package com.pridetia.britishradio;

// Callback to display track info error.
final class TrackInfoErrorCallback implements Runnable {
    final Radio93365 application;
    final AudioItem item;

    TrackInfoErrorCallback(Radio93365 application, AudioItem item) {
        this.application = application;
        this.item = item;
    }

    @Override
    public final void run() {
        application.removeDialog(3);
        application.clearTrackInfoLoader();
        application.cancelTrackInfoTimeout();
        application.trackInfoTitle = item.title;
        application.trackInfoArtist = "";
        application.trackInfoAlbum = "";
        application.trackInfoYear = "";
        application.trackInfoShoutcast = "";
        application.trackInfoDescription = item.description;
        application.removeTrackInfoDialog();
        application.showingTrackInfo = true;
        application.showDialog(2);
    }
}
