/*
 * Listener that passes a track lookup result, with the AudioItem it was built for, to
 * Radio93385.access$3100, and keeps the error text for codes -3 and -1.
 */
package com.pridetia.britishradio;

final class Radio93385$15
    implements TrackInfoLoader.ResultListener
{

    final Radio93385 radio;
    final AudioItem item;

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Radio93385.access$3100(radio, item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other code leaves lastBadHtml unchanged.
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    Radio93385$15(Radio93385 radio93385, AudioItem audioitem)
    {
        radio = radio93385;
        item = audioitem;
    }
}
