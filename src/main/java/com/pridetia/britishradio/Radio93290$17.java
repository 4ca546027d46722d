/*
 * Runnable that shows the track-info dialog for one AudioItem without looked-up data: title and
 * description come from the item and every other field is blank. Unlike Radio93290$16,
 * addLocalTrackInfo runs before these fields are set.
 */
package com.pridetia.britishradio;

final class Radio93290$17 implements Runnable {
    final Radio93290 owner;
    final AudioItem item;

    Radio93290$17(Radio93290 socialVineAudioEncoder, AudioItem paramAudioItem) {
        this.owner = socialVineAudioEncoder;
        this.item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.addLocalTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.loadTrackInfoArt();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
