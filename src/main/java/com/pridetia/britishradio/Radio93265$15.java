/*
 * Receives the result of a stream metadata lookup for one audio item and passes resolved info to
 * the owner for display. An error code of -1 or -3 stores the failing URL in owner.lastBadHtmlUrl;
 * other codes are ignored.
 */
package com.pridetia.britishradio;

final class Radio93265$15 implements StreamMetadataTask.ResultListener {
    final Radio93265 owner;
    final AudioItem item;
    Radio93265$15(
            Radio93265 owner,
            AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(ShoutcastInfo info) {
        owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onResolveError(String url, int errorStringId) {
        if (errorStringId == -3 || errorStringId == -1) {
            owner.lastBadHtmlUrl = url;
        }
    }
}
