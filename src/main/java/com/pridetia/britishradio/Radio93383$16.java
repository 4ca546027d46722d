package com.pridetia.britishradio;

/**
 * Fills the activity's track info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Radio93383$16 implements TrackInfoCallback {
    final Radio93383 activity;
    final AudioItem item;

    Radio93383$16(Radio93383 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Radio93383.access$5200(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year left empty.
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
        Radio93383.access$5000(this.activity);
        this.activity.showingTrackInfo = true;
        Radio93383.access$5400(this.activity);
        this.activity.showDialog(2);
    }
}
