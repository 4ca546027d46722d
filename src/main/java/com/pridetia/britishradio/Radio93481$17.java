/*
 * Runnable that removes dialog 3, then shows dialog 2 for one AudioItem using only its title and
 * description, with artist, album, year and shoutcast blanked.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoTask implements Runnable {
    final Radio93481 radio;
    final AudioItem item;

    ShowTrackInfoTask(Radio93481 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio93481.access$5200(radio);
        // Unlike ShowTrackInfoCallback, this calls access$5400 before the fields are set.
        Radio93481.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio93481.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
