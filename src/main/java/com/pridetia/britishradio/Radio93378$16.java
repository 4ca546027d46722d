/*
 * When track details arrive for the captured item, removes dialog 3 and fills the radio's
 * trackInfo fields with the item's title and description and with the artist, album and year from
 * the callback, using empty strings when it passes null. It then clears the Shoutcast field, marks
 * track info as showing and shows dialog 2, calling access$5200, access$5000 and access$5400
 * between those steps.
 */
package com.pridetia.britishradio;

final class Radio93378$16 implements TrackInfoCallback {

    Radio93378$16(Radio93378 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio93378.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if(trackinfo != null) {
                radio.trackInfoArtist = trackinfo.artist;
                radio.trackInfoAlbum = trackinfo.album;
                radio.trackInfoYear = trackinfo.year;
        } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
        }
         radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
        Radio93378.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio93378.access$5400(radio);
        radio.showDialog(2);
    }

    final Radio93378 radio;
    final AudioItem item;
}
