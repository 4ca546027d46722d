/*
 * Shows track info for an item with no lookup result: title and description are filled, artist,
 * album, year and Shoutcast text are cleared, then the view is refreshed and dialog 3 is replaced
 * by dialog 2, the same steps Radio93407$16 takes for a null TrackInfo.
 */
package com.pridetia.britishradio;

final class Radio93407$17 implements Runnable {
    final Radio93407 radio;
    final AudioItem item;
    
    Radio93407$17(final Radio93407 radio123456, final AudioItem audioItem) {
        super();
        this.radio = radio123456;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {

        radio.removeDialog(3);
        Radio93407.hideTrackInfoProgress(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio93407.refreshTrackInfoView(radio);
        radio.showingTrackInfo = true;
        Radio93407.updateTrackInfoButtons(radio);
        radio.showDialog(2);
    }
}
