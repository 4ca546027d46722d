/*
 * Result listener for one AudioItem's track lookup. A result is passed to Radio93455.access$3100
 * together with the item.
 */
package com.pridetia.britishradio;

final class Radio93455$15 implements TrackInfoLoader.ResultListener {
    final Radio93455 radio;
    final AudioItem item;

    Radio93455$15(Radio93455 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        Radio93455.access$3100(this.radio, this.item, trackResult);
    }

    @Override
    public final void onError(String html, int actionCode) {
        // Only action codes -3 and -1 keep the returned html in lastFailedHtml; other codes are
        // ignored.
        switch (actionCode) {
            case -3:
            case -1:
                this.radio.lastFailedHtml = html;
                break;
        }

    }
}
