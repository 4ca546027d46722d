/*
 * Forwards each track result, paired with its AudioItem, to Radio93457 and records pages whose
 * reads end badly.
 */
package com.pridetia.britishradio;

final class Radio93457$15 implements TrackInfoLoader.ResultListener {
    final Radio93457 radio;
    final AudioItem item;

    Radio93457$15(Radio93457 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        Radio93457.access$3100(this.radio, this.item, trackResult);
    }

    @Override
    public final void onRead(String url, int bytesRead) {
        // Only a bytesRead of -3 or -1 stores the url in lastBadPage; any other count leaves it
        // unchanged.
        if (bytesRead == -3 || bytesRead == -1) {
            this.radio.lastBadPage = url;
        }
    }
}
