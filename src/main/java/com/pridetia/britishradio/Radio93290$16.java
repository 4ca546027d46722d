/*
 * Callback that fills the owner's track-info fields for one AudioItem and shows dialog 2 after
 * removing dialog 3. Title and description always come from the item, while artist, album and year
 * come from trackInfo or become empty strings when it is null. The shoutcast field is always
 * blank, and art loading and local info are started before the dialog opens.
 */
package com.pridetia.britishradio;

final class Radio93290$16 implements TrackInfoCallback {
    final Radio93290 owner;
    final AudioItem item;

    Radio93290$16(Radio93290 socialVineAudioEncoder, AudioItem paramAudioItem) {
        this.owner = socialVineAudioEncoder;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.loadTrackInfoArt();
        this.owner.showingTrackInfo = true;
        this.owner.addLocalTrackInfo();
        this.owner.showDialog(2);
    }
}
