/*
 * Listener that receives the result of a stream metadata request for one AudioItem. On success it
 * passes the item and the ShoutcastInfo to Radio93466.access$3100.
 */
package com.pridetia.britishradio;

final class Radio93466$15 implements StreamMetadataTask.ResultListener {
    final Radio93466 this$0;
    final AudioItem val$item;

    Radio93466$15(final Radio93466 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 keep the error string in lastBadHtml; every other code is
        // ignored.
        switch (n) {
            default: {
                break;
            }
            case -3:
            case -1: {
                this.this$0.lastBadHtml = s;
            }
        }
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        Radio93466.access$3100(this.this$0, this.val$item, shoutcastInfo);
    }
}
