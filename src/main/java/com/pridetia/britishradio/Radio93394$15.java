/*
 * Passes track-info results for one AudioItem to its Radio93394: a ShoutcastInfo goes to
 * access$3100 together with the item.
 */
package com.pridetia.britishradio;

final class Radio93394$15 implements TrackInfoLoader.ResultListener
{
    final Radio93394 this$0;
    final AudioItem val$item;
    
    Radio93394$15(final Radio93394 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String lastBadUrl, final int n) {
        // Only error codes -3 and -1 record the failing URL in lastBadUrl; other codes leave it
        // unchanged.
        if (n == -3 || n == -1) {
            this.this$0.lastBadUrl = lastBadUrl;
        }
    }
    
    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        Radio93394.access$3100(this.this$0, this.val$item, shoutcastInfo);
    }
}
