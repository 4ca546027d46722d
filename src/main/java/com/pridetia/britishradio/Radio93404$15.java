/*
 * Passes track results for one audio item to the activity, and keeps the raw response text only
 * when the response code is -3 or -1.
 */
package com.pridetia.britishradio;

final class Radio93404$15
    implements TrackInfoLoader.ResultListener
{
    final Radio93404 radio;
    final AudioItem item;
    
	Radio93404$15(Radio93404 radio1, AudioItem audioitem)
    {
        super();
        radio = radio1;
        item = audioitem;
    }

	@Override
    public final void onTrackResult(TrackResult trackResult)
    {
        radio.handleTrackResult(item, trackResult);
    }

	@Override
    public final void onResponse(String result, int i)
    {
        // Code 0 and any other code leave lastFetchedHtml unchanged.
        switch (i)
        {
        case 0:
        default:
            break;

        case -3: 
        case -1: 
            radio.lastFetchedHtml = result;
            break;
        }
    }
}
