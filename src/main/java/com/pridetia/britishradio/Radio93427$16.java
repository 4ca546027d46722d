/*
 * Fills the track-info fields of a Radio93427 for one AudioItem once track details arrive, then
 * removes dialog 3 and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93427$16 implements TrackInfoCallback {
    final Radio93427 radio;
    final AudioItem item;

    Radio93427$16(Radio93427 radio, AudioItem audioitem) {
        super();
        this.radio = radio;
        this.item = audioitem;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio93427.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year rather than keeping values from an
        // earlier item; title and description come from the item in both cases.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio93427.access$5000(radio);
        radio.trackInfoShowing = true;
        Radio93427.access$5400(radio);

        radio.showDialog(2);

    }
}
