/*
 * Receives a track-info lookup result and shows it in the activity. Title and description always
 * come from the AudioItem, while artist, album and year come from the TrackInfo; then dialog 3 is
 * removed and dialog 2 is prepared and shown.
 */
package com.pridetia.britishradio;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
    final Radio93392 val$activity;
    final AudioItem val$audioItem;

    TrackInfoCallbackHandler(Radio93392 radio, AudioItem audioItem) {
        val$activity = radio;
        val$audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        val$activity.removeDialog(3);
        val$activity.clearTrackInfoTask();
        val$activity.trackInfoTitle = val$audioItem.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so nothing from an earlier track is shown.
        if (trackInfo != null) {
            val$activity.trackInfoArtist = trackInfo.artist;
            val$activity.trackInfoAlbum = trackInfo.album;
            val$activity.trackInfoYear = trackInfo.year;
        } else {
            val$activity.trackInfoArtist = val$activity.trackInfoAlbum = val$activity.trackInfoYear = "";
        }
        val$activity.trackInfoShoutcast = "";
        val$activity.trackInfoDescription = val$audioItem.description;
        val$activity.applyTrackInfo();
        val$activity.showingTrackInfo = true;
        val$activity.prepareTrackInfoDialog();
        val$activity.showDialog(2);
    }
}
