/*
 * Passes track info lookup results to the radio screen for the given item; on errors it records
 * the failing URL only for codes -3 and -1 and ignores all other codes.
 */
package com.pridetia.britishradio;

final class Radio93441$15 implements TrackInfoLoader.ResultListener {

    @Override
    public final void onResult(TrackResult trackresult)
    {
        radio.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        if(errorCode != -3 && errorCode != -1)
            return;
        else
            radio.lastFailedUrl = url;
    }

	final Radio93441 radio;
	final AudioItem item;

	Radio93441$15(Radio93441 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
}
