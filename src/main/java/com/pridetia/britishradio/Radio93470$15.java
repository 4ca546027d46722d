/*
 * Receives the result of a track info lookup for one AudioItem. A result goes to
 * Radio93470.access$3100 together with that item. An error with code -3 or -1 stores its html in
 * radio.lastBadHtml, and other error codes are ignored.
 */
package com.pridetia.britishradio;

final class Radio93470$15 implements TrackInfoLoader.ResultListener
{
    final AudioItem item;
    final Radio93470 radio;

    Radio93470$15(final Radio93470 radio, final AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult trackResult)
    {
        Radio93470.access$3100(radio, item, trackResult);
    }

    @Override
    public final void onError(final String trackHtml, final int what)
    {
        // Only the codes -3 and -1 keep the html
        switch (what) {
            case -3:
            case -1:
                radio.lastBadHtml = trackHtml;
                break;
        }
    }
}
