/*
 * Handles the result of a track info lookup for one audio item. It closes dialog 3 and resets the
 * owner's track fields, then takes title and description from the item and artist, album and year
 * from the result, or blanks them when the result is null. It then updates the dialog title,
 * refreshes the views and shows dialog 2; shoutcast is cleared in both cases.
 */
package com.pridetia.britishradio;

final class Radio93265$16 implements TrackInfoCallback {
    final Radio93265 owner;
    final AudioItem item;
    Radio93265$16(
            Radio93265 owner,
            AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo itemInfo) {
        owner.removeDialog(3);
        owner.resetTrackDisplay();

        owner.trackTitle = this.item.title;

        if (itemInfo != null) {
            owner.trackArtist = itemInfo.artist;
            owner.trackAlbum = itemInfo.album;
            owner.trackYear = itemInfo.year;
            owner.trackShoutcast = "";
            owner.trackDescription = this.item.description;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
            owner.trackShoutcast = "";
            owner.trackDescription = this.item.description;
        }

        owner.updateTrackDialogTitle();

        owner.showingTrackInfo = true;
        owner.refreshTrackInfoViews();
        owner.showDialog(2);
    }
}
