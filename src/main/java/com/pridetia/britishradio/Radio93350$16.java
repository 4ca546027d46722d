/*
 * Callback that fills the activity's track-info fields from the item and an optional TrackInfo,
 * then shows dialog 2 after removing dialog 3; a null result blanks artist, album and year.
 */
package com.pridetia.britishradio;

final class Radio93350$16 implements TrackInfoCallback {
    final Radio93350 activity;
    final AudioItem item;

    Radio93350$16(Radio93350 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // The fields and views are set before the dialog is prepared and shown, so it opens with
        // the new values.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
