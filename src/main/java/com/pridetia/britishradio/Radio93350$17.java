/*
 * Runnable that shows the track-info dialog for an item with no lookup data: title and description
 * come from the item, and artist, album, year and Shoutcast fields are blank.
 */
package com.pridetia.britishradio;

final class Radio93350$17 implements Runnable {
    final Radio93350 activity;
    final AudioItem item;

    Radio93350$17(Radio93350 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
