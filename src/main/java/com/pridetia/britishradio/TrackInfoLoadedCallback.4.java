/*
 * Handles a track info result by removing dialog 3, clearing the owner's fields and filling them
 * from the item plus, when present, the artist, album and year from TrackInfo, then refreshing
 * views and showing dialog 2.
 */
package com.pridetia.britishradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio93408 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(final Radio93408 owner,
                            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with empty artist, album and year instead of
        // failing.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
