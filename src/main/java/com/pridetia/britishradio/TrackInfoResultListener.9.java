/*
 * A listener that forwards loaded Shoutcast info for its item to the radio's showShoutcastInfo. On
 * a failure, it keeps the failure string in lastBadHtml only for codes -3 and -1 and ignores every
 * other code.
 */
package com.pridetia.britishradio;

final class TrackInfoResultListener implements TrackInfoLoader.ResultListener
{
	final Radio93410 radio;
	final AudioItem item;
	
    TrackInfoResultListener(Radio93410 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info)
    {
        radio.showShoutcastInfo(item, info);
    }

    @Override
    public final void onLoadFailed(String s, int i)
    {
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
