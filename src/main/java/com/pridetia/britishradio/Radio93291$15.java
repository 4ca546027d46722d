/*
 * Passes a track-info result for one AudioItem to radio.showTrackInfo; on error it may keep the
 * HTML in radio.lastBadHtml.
 */
package com.pridetia.britishradio;

final class Radio93291$15 implements TrackInfoLoader.ResultListener
{
    private final Radio93291 radio;
    private final AudioItem item;

    Radio93291$15(Radio93291 _inst, AudioItem _item) { radio=_inst; item=_item; }

    @Override
    public final void onResult(TrackResult result)
    {
        radio.showTrackInfo(item,result);
    }

    @Override
    public final void onError(String html, int reason)
    {
        switch(reason)
        {
            // Only reason codes -3 and -1 store the html; any other code is ignored.
            case -3:
            case -1:
                radio.lastBadHtml=html;
                break;
        }
    }
}
