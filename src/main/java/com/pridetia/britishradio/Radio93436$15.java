/*
 * Listener for one AudioItem that passes the loaded stream info to Radio93436.showTrackInfo. On
 * error it keeps the error string as lastBadHtml, but only for codes -3 and -1; other codes leave
 * it unchanged.
 */
package com.pridetia.britishradio;

/**
 * Class for listener called by ShoutCast info loader when loading completes.
 */
final class Radio93436$15
        implements TrackInfoLoader.ResultListener {
    final Radio93436 radio;
    final AudioItem item;

    Radio93436$15(Radio93436 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo) {
        radio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
        case -3:
        case -1:
            radio.lastBadHtml = s;
            break;
        }
    }
}
