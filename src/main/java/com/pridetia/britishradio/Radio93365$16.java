/*
 * Fills the application's track info fields from a lookup result for one item and shows dialog 2,
 * after removing dialog 3 and clearing the loader and its timeout.
 */
package com.pridetia.britishradio;

// Callback to display track info success.
final class TrackInfoSuccessCallback implements TrackInfoCallback {
    final Radio93365 application;
    final AudioItem item;

    TrackInfoSuccessCallback(Radio93365 application, AudioItem item) {
        this.application = application;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        application.removeDialog(3);
        application.clearTrackInfoLoader();
        application.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank, while the title and description still
        // come from the item.
        if (trackInfo != null) {
            application.trackInfoArtist = trackInfo.artist;
            application.trackInfoAlbum = trackInfo.album;
            application.trackInfoYear = trackInfo.year;
        } else {
            application.trackInfoArtist = "";
            application.trackInfoAlbum = "";
            application.trackInfoYear = "";
        }
        // Always cleared on this path, because the lookup result has no value for it.
        application.trackInfoShoutcast = "";
        application.trackInfoDescription = item.description;
        application.removeTrackInfoDialog();
        application.showingTrackInfo = true;
        application.cancelTrackInfoTimeout();
        application.showDialog(2);
    }
}
