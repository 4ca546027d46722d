/*
 * Listener tied to one audio item: a loaded result is shown for that item, and a URL result with
 * code -3 or -1 keeps its text in the activity's lastBadHtml.
 */
package com.pridetia.britishradio;

final class Radio93450$15 implements TrackInfoLoader.ResultListener
{
    final Radio93450 radio;
    final AudioItem item;

    Radio93450$15(Radio93450 owner, AudioItem audioitem)
    {
        super();
        radio = owner;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackResult result)
    {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onUrlResult(String s, int i)
    {
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }	
}
