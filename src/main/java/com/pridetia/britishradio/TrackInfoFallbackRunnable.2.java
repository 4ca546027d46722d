/*
 * Fills the owner's track info from the item's title and description alone, blanking artist,
 * album, year and the shoutcast field, then refreshes the views and shows dialog id 2 after
 * removing dialog 3.
 */
package com.pridetia.britishradio;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio93408 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(final Radio93408 owner,
                              final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
