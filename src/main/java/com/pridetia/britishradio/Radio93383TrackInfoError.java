/*
 * Shows the track info dialog for an item whose tags could not be read, with only its title and
 * description filled and the tag fields empty.
 */
package com.pridetia.britishradio;

final class Radio93383TrackInfoError implements Runnable {
    final AudioItem item;
    final Radio93383 activity;

    Radio93383TrackInfoError(Radio93383 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
