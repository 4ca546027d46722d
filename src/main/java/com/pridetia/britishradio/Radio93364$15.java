/*
 * Handles the outcome of a track-info lookup for one audio item. On success it hands the Shoutcast
 * info to the activity for display; on error it may store the message on the activity.
 */
package com.pridetia.britishradio;

final class  Radio93364$15 implements TrackInfoLoader.ResultListener
{
    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo)
    { radio.showShoutcastInfo(item, shoutcastInfo); }

    @Override
    public final void onError(String errorMessage, int responseCode)
    {
        // Only the messages of error codes -3 and -1 are kept.
        if (responseCode == -3  ||  responseCode == -1)
        { radio.lastBadHtml = errorMessage; }
    }

    /**
     * Both fields are set once by the constructor; only onInfoLoaded uses the item.
     */
    final Radio93364 radio;
    final AudioItem item;

    Radio93364$15(Radio93364 radio2, AudioItem audioItem)
    { radio = radio2; item = audioItem; }
}
