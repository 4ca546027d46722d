/*
 * Callback for one AudioItem that replaces dialog 3 with dialog 2 and refreshes the activity's
 * track-info fields before broadcasting and notifying. Title and description come from the item,
 * artist, album and year from the metadata, and the shoutcast field is always cleared.
 */
package com.pridetia.britishradio;

final class Radio93373$16 implements TrackInfoCallback  {

    final Radio93373 activity;
    private final AudioItem val$audioItem;

    Radio93373$16(Radio93373 radio, AudioItem audioItem) {
        this.activity = radio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo metaData) {
        this.activity.removeDialog(3);
        {
            this.activity.removeNotification();
            this.activity.trackInfoTitle = this.val$audioItem.title;
            // Null metadata gives empty strings, so the previous track's values are not left
            // behind.
            if (metaData != null) {
                this.activity.trackInfoArtist = metaData.artist;
                this.activity.trackInfoAlbum = metaData.album;
                this.activity.trackInfoYear = metaData.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.val$audioItem.description;
            this.activity.broadcastTrackInfo();
            this.activity.showingTrackInfo = true;
            this.activity.sendNotification();
            this.activity.showDialog(2);
        }
    }
}
