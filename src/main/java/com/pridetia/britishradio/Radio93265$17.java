/*
 * Shows the track dialog for one audio item without lookup data: like the null case of the track
 * info callback, it takes only title and description from the item and blanks artist, album, year
 * and shoutcast before showing dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93265$17 implements Runnable {
    final Radio93265 owner;
    final AudioItem item;
    Radio93265$17(
            Radio93265 owner,
            AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackDisplay();

        owner.trackTitle = this.item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = this.item.description;

        owner.updateTrackDialogTitle();

        owner.showingTrackInfo = true;
        owner.refreshTrackInfoViews();
        owner.showDialog(2);
    }
}
