/*
 * Receives the outcome of a track info lookup for one AudioItem of a Radio93462: a result is
 * passed with that item to Radio93462.access$3100, and an error string is stored as lastErrorPage
 * only for codes -3 and -1.
 */
package com.pridetia.britishradio;

final class Radio93462$15
        implements TrackInfoLoader.ResultListener {
    final Radio93462 radio;
   final com.pridetia.britishradio.AudioItem item;

    Radio93462$15(Radio93462 radio, AudioItem audioitem) {

        this.radio=radio;
        this.item=audioitem;
    }
    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            radio.lastErrorPage = s;
        }
    }
    @Override
    public final void onResult(TrackResult trackresult) {
        Radio93462.access$3100(radio, item, trackresult);
    }

}
