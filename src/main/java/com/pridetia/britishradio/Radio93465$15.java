/*
 * Receives the outcome of a TrackInfoLoader request for one AudioItem on behalf of a Radio93465
 * instance: a loaded result goes with the item to radio.access$3100, a failure with code -3 or -1
 * stores its text in radio.lastBadHtml, and any other code is ignored.
 */
package com.pridetia.britishradio;

final class Radio93465$15
    implements TrackInfoLoader.ResultListener
{

    Radio93465$15(Radio93465 radio93465, AudioItem audioitem)
    {
        radio = radio93465;
        item = audioitem;
    }

    @Override
    public final void onItemLoaded(TrackResult trackresult)
    {
        radio.access$3100(radio, item, trackresult);
    }

    @Override
    public final void onLoadFailed(String s, int i)
    {
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            radio.lastBadHtml = s;
            break;
        }
    }

    final Radio93465 radio;
    private final AudioItem item;
}
