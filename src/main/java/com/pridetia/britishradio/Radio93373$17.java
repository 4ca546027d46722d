/*
 * Runnable for one AudioItem that performs the same refresh as a null-metadata track-info result.
 * It swaps dialog 3 for dialog 2, takes title and description from the item, and clears artist,
 * album, year and shoutcast before broadcasting and notifying.
 */
package com.pridetia.britishradio;

final class Radio93373$17 implements Runnable {
    final Radio93373 activity;
    private final AudioItem val$audioItem;

    Radio93373$17(Radio93373 radio, AudioItem audioItem) {
        this.activity = radio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.removeNotification();
        this.activity.trackInfoTitle = this.val$audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.val$audioItem.description;
        this.activity.broadcastTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.sendNotification();
        this.activity.showDialog(2);
    }
}
