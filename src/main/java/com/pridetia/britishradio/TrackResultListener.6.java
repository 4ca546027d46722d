/*
 * Passes a Shoutcast lookup result, together with the item it was built for, to
 * Radio93387.showTrackInfo; on error it may keep the error text.
 */
package com.pridetia.britishradio;

final class TrackResultListener implements TrackInfoLoader.ResultListener {
    final Radio93387 radio;
    final AudioItem item;

    TrackResultListener(Radio93387 radio93387, AudioItem audioitem)
    {
        radio = radio93387;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        radio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the text in lastBadHtml; every other code is ignored.
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
