/*
 * Completes a track info request for one item, first clearing the activity's record of the pending
 * task and item, then filling the dialog fields from the item and the result.
 */
package com.pridetia.britishradio;

/**
 * Fills the activity's track info fields for one item from the tags read from its file and shows
 * dialog 2 in place of dialog 3.
 */
final class Radio93383TrackInfoCallback implements TrackInfoTask.Listener {
    final Radio93383 activity;
    final AudioItem item;

    Radio93383TrackInfoCallback(Radio93383 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(AudioItem info) {
        this.activity.currentTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.removeDialog(3);
        // Title and description come from the item in both branches, not from the loaded info.
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The dialog opens scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
