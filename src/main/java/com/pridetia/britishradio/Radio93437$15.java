/*
 * Listener for one Radio93437 and one AudioItem: a resolved TrackResult is shown for that item
 * through showTrackInfo, and a status change of -3 or -1 stores the given HTML in lastBadHtml.
 */
package com.pridetia.britishradio;

final class Radio93437$15 implements TrackInfoLoader.ResultListener {
    final Radio93437 this$0;
    final AudioItem val$item;

    Radio93437$15(Radio93437 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onResolved(TrackResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onStatusChanged(String html, int status) {
        if (status == -3 || status == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
