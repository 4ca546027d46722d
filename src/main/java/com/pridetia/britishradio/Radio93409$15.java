/*
 * Passes a track lookup result for the captured item to radio.showTrackInfo. On error codes -1 and
 * -3 it stores the error string in radio.lastFailedHtml.
 */
package com.pridetia.britishradio;

// Referenced classes of package com.pridetia.britishradio:
//            TrackInfoLoader, TrackResult, AudioItem, Radio93409

final class Radio93409$15
    implements TrackInfoLoader.ResultListener
{

    final Radio93409 radio;
    final AudioItem item;

    @Override
    public final void onTrackResult(TrackResult trackresult)
    {
        radio.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other error code is ignored and changes no state.
        switch(i)
        {
        case -1: 
        case -3: 
            radio.lastFailedHtml = s;
            break;
        }
    }

    Radio93409$15(Radio93409 radio93409, AudioItem audioitem)
    {
        radio = radio93409;
        item = audioitem;
    }
}
