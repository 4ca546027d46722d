/*
 * Passes the result of a stream metadata lookup for one AudioItem to Radio93415, which shows it as
 * track info for that item. On error codes -3 or -1 the error text is kept in lastBadHtml.
 */
package com.pridetia.britishradio;

final class Radio93415$15
    implements com.pridetia.britishradio.StreamMetadataTask.ResultListener
{

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        radio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    Radio93415$15(Radio93415 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    private final Radio93415 radio;
    private final AudioItem item;
}
