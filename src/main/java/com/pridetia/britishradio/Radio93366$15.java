/*
 * Receives stream info results for one audio item on behalf of a Radio93366 activity: response
 * codes -3 and -1 make it keep the first argument in lastBadHtml, and loaded info is passed with
 * the item to access$3100.
 */
package com.pridetia.britishradio;

/**
 * Listens for Shoutcast info loaded for an audio item.
 */
final class Radio93366$15 implements TrackInfoLoader.ResultListener {
    final Radio93366 outer;
    final AudioItem item;

    Radio93366$15(Radio93366
                                                                   mainactivity, AudioItem audioitem)
    {
        this.outer = mainactivity;
        this.item = audioitem;
    }
    @Override
    public final void onResult(String streamUrl, int responseCode)
    {
        if(responseCode == -3 || responseCode == -1) {
            outer.lastBadHtml = streamUrl;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result)
    {
        Radio93366.access$3100(this.outer, item, result);
    }
}
