/*
 * Passes stream-metadata results for one audio item to a Radio93479 instance: a track result goes
 * to showTrackInfo, and for error codes -3 or -1 the returned HTML is kept in lastBadHtml.
 */
package com.pridetia.britishradio;

final class Radio93479$15 implements StreamMetadataTask.ResultListener
{
    final Radio93479 radio;
    final AudioItem item;

    Radio93479$15( final Radio93479 radio, final AudioItem item )
    {
        this.radio = radio;
        this.item  = item;
    }

    @Override
    public final void onTrackResult( final ShoutcastInfo shoutcastInfo )
    {
        radio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError( final String html, final int responseCode )
    {
        if ((responseCode == -3) || (responseCode == -1))
            radio.lastBadHtml = html;
    }
}
