/*
 * Passes the Shoutcast info fetched for one audio item to Radio93419 for display; on an error it
 * only records the failing url, and only for the status codes checked below.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoListener implements ShoutcastInfoTask.ResultListener
{

    final Radio93419 radio;
    final AudioItem item;

    ShowTrackInfoListener( Radio93419 radio, AudioItem item )
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult( ShoutcastInfo result )
    {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError( String url, int statusCode )
    {
        // only these two error codes mark the url as bad
        if ( statusCode == -3 || statusCode == -1 )
        {
            radio.lastBadUrl = url;
        }
    }
}
