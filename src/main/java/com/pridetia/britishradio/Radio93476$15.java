/*
 * Passes each track lookup result, with the captured AudioItem, to Radio93476.access$3100; on
 * error codes -3 or -1 it stores the error string in lastBadHtml.
 */
package com.pridetia.britishradio;

final class Radio93476$15
    implements TrackInfoLoader.ResultListener
{

    final Radio93476 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Radio93476.access$3100(this$0, val$item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    Radio93476$15(Radio93476 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }
}
