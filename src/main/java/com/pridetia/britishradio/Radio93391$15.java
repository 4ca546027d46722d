/*
 * Receives a track-info lookup result for one AudioItem. A result is passed with the item to
 * Radio93391.access$3100. An error stores the returned HTML in lastBadHtml only for codes -1 and
 * -3; other codes are ignored.
 */
package com.pridetia.britishradio;

final class Radio93391$15 implements TrackInfoLoader.ResultListener {
    final /* synthetic */ Radio93391 outer;
    final /* synthetic */ AudioItem val$item;

    Radio93391$15(final Radio93391 this$0, final AudioItem val$item) {
        this.outer = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onResult(final TrackResult result) {
        Radio93391.access$3100(this.outer, this.val$item, result);
    }

    @Override
    public final void onError(final String badHtml, final int trackInfoError) {
        if (trackInfoError == -1 || trackInfoError == -3) {
            this.outer.lastBadHtml = badHtml;
        }
    }
}
