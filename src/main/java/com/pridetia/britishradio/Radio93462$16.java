/*
 * Fills the track info fields of a Radio93462 from one AudioItem and the TrackInfo returned for
 * it, after removing dialog 3. It then sets showingTrackInfo and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93462$16 implements TrackInfoCallback {
    final Radio93462 radio;
    final AudioItem item;

    Radio93462$16(Radio93462 Radio93462, AudioItem audioitem) {
        this.radio=Radio93462;
        this.item=audioitem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {

        radio.removeDialog(3);
        Radio93462.access$5200(radio);
        radio.trackInfoTitle = item.title;

        // A null TrackInfo blanks artist, album and year, so no values from a previous track stay
        // on screen.
        if (trackinfo!=null) {
           radio.trackInfoArtist = trackinfo.artist;
            radio. trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
           radio. trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;
        Radio93462.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio93462.access$5400(radio);
        radio.showDialog(2);
    }

}
