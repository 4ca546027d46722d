/*
 * Receives track info loader callbacks for one item of a Radio93417, passing each result back with
 * that item and keeping the returned page on the radio for two statuses.
 */
package com.pridetia.britishradio;

final class Radio93417$15 implements TrackInfoLoader.ResultListener
{
    Radio93417$15(Radio93417 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
     public final void onResult(final TrackResult result)
    {
        Radio93417.access$3100(radio, item, result);
    }
    @Override
    public final void onResponse(String html, int status)
    {
        // Remember the page if the status is -3 or -1
        if (status == -3 || status == -1)
        {
            // A later matching response overwrites the stored page, and other statuses leave it as
            // it was.
            radio.lastBadHtml = html;
        }
    }
    final Radio93417 radio;
    final AudioItem item;

}
