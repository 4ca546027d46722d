/*
 * Receives the result of a track lookup for one audio item and passes it, with the item kept at
 * construction, to the outer Radio93445's fetchTrackInfo.
 */
package com.pridetia.britishradio;

final class Radio93445$15 implements TrackLookup.ResultListener
{
    final Radio93445 outer;
    final AudioItem item;
    
    Radio93445$15(final Radio93445 radio93445, final AudioItem audioItem) {
        this.outer = radio93445;
        this.item = audioItem;
    }
    
    @Override
    public final void onResult(final TrackResult trackResult) {
        this.outer.fetchTrackInfo(this.item, trackResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -1 and -3 store the returned text in lastBadHtml; any other code is
        // ignored.
        switch (n) {
            case -1:
            case -3: {
                this.outer.lastBadHtml = lastBadHtml;
                break;
            }
        }
    }
}
