/*
 * Listener tied to one Radio93390 instance and one AudioItem: a resolved track result goes to
 * Radio93390.access$3100 with that item, and an error can store its text in the instance's
 * lastHtml.
 */
package com.pridetia.britishradio;

final class Radio93390$15 implements TrackInfoLoader.ResultListener {
    final Radio93390 this$0;
    final AudioItem val$item;

    Radio93390$15(final Radio93390 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onResolved(final TrackResult trackResult) {
        Radio93390.access$3100(this.this$0, this.val$item, trackResult);
    }

    @Override
    public final void onResolveError(final String lastHtml, final int n) {
        // Only error codes -3 and -1 keep the returned text.
        if (n != -3 && n != -1) {
            return;
        }
        this.this$0.lastHtml = lastHtml;
    }
}
