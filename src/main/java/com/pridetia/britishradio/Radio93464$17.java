package com.pridetia.britishradio;

final class Radio93464$17
        implements Runnable {
    final Radio93464 owner;
    final AudioItem item;

    Radio93464$17(Radio93464 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(
                3);

        Radio93464.resetTrackInfo(owner);

        // Only the title and description are filled; the other fields stay empty.
        // Show track title
        owner.trackInfoTitle = this.item.title;

        // Show artist, album and year
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        // Show shoutcast
        owner.trackInfoShoutcast = "";
        // Description
        owner.trackInfoDescription = this.item.description;

        Radio93464.updateTrackInfoViews(
                owner);

        // The flag is set before showDialog, so the dialog is treated as showing track info.
        owner.showingTrackInfo = true;
        Radio93464.prepareTrackInfoDialog(
                owner);
        owner.showDialog(
                2);
    }
}
