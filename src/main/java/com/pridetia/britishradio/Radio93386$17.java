/*
 * Fallback that opens the track-info dialog for one AudioItem using only its title and
 * description.
 */
package com.pridetia.britishradio;

final class Radio93386$17 implements Runnable {
    final Radio93386 radio;
    final AudioItem item;

    Radio93386$17(Radio93386 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio93386.access$5200(radio);
        Radio93386.access$5400(radio);
        radio.trackInfoTitle = item.title;
        // Blanked so the dialog shows nothing left over from a previously displayed track.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio93386.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
