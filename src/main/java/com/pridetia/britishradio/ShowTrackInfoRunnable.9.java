/*
 * Shows track info for an item without looked-up metadata. It takes title and description from the
 * AudioItem, clears artist, album, year and the Shoutcast field, then removes dialog 3 and shows
 * dialog 2.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio93392 val$activity;
    final AudioItem val$audioItem;

    ShowTrackInfoRunnable(Radio93392 radio, AudioItem audioItem) {
        val$activity = radio;
        val$audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        val$activity.removeDialog(3);
        val$activity.clearTrackInfoTask();
        val$activity.trackInfoTitle = val$audioItem.title;
        val$activity.trackInfoArtist = val$activity.trackInfoAlbum = val$activity.trackInfoYear = "";
        val$activity.trackInfoShoutcast = "";
        val$activity.trackInfoDescription = val$audioItem.description;
        // applyTrackInfo runs only after every field is set, and before the dialog is prepared and
        // shown.
        val$activity.applyTrackInfo();
        val$activity.showingTrackInfo = true;
        val$activity.prepareTrackInfoDialog();
        val$activity.showDialog(2);
    }
}
