/*
 * Handles a track-info lookup for one audio item: a result goes to Radio93416.showTrackInfo with
 * that item, error codes -3 and -1 store the message in lastBad7Html, and every other code,
 * including -2, is ignored.
 */
package com.pridetia.britishradio;

final class Radio93416$15 implements TrackInfoLoader.ResultListener {

    Radio93416$15(Radio93416 radio93416, AudioItem audioitem)
    {
        super();
        outer = radio93416;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Radio93416.showTrackInfo(outer, item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            outer.lastBad7Html = s;
            break;
        }
    }

    final Radio93416 outer;
    final AudioItem item;
}
