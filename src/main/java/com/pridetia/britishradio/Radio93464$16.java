/*
 * Fills the owner's track info fields from the item's title and description plus the returned
 * artist, album and year. It then refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93464$16
        implements TrackInfoCallback {
    final Radio93464 owner;
    final AudioItem item;

    Radio93464$16(Radio93464 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(
                3);

        Radio93464.resetTrackInfo(owner);

        // Show track title
        owner.trackInfoTitle = this.item.title;

        if (info != null) {
            // Show artist, album and year
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            // With no info, these three fields are set to empty strings, never left null.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Show shoutcast
        owner.trackInfoShoutcast = "";
        // Description
        owner.trackInfoDescription = this.item.description;

        Radio93464.updateTrackInfoViews(
                owner);

        owner.showingTrackInfo = true;
        Radio93464.prepareTrackInfoDialog(
                owner);
        owner.showDialog(
                2);
    }
}
