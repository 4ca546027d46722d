/*
 * Fills the track info fields of a Radio93462 from the AudioItem alone, with artist, album, year
 * and shoutcast left blank. It then sets showingTrackInfo and shows dialog 2 after removing dialog
 * 3.
 */
package com.pridetia.britishradio;

final class Radio93462$17 implements Runnable {
    final Radio93462 radio;
    final AudioItem item;

    Radio93462$17(Radio93462 radio, AudioItem audioitem) {

        this.radio=radio;
        this.item=audioitem;
    }

    @Override
    public final void run() {


       radio.removeDialog(3);
        Radio93462.access$5200(radio);


        Radio93462.access$5400(radio);


        radio.trackInfoTitle = item.title;



        radio.trackInfoArtist="";


        radio.trackInfoAlbum="";


        radio.trackInfoYear="";

        radio.trackInfoShoutcast="";


        radio.trackInfoDescription=item.description;

        Radio93462.access$5000(radio);
       radio.showingTrackInfo=true;
        radio.showDialog(2);
    }
}
