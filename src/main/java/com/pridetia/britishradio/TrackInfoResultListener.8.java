/*
 * Forwards a ShoutcastInfo result to the owner's showTrackInfo together with the item it was built
 * for, and on error may keep the raw HTML.
 */
package com.pridetia.britishradio;

final class TrackInfoResultListener implements TrackInfoLoader.ResultListener {
    final Radio93408 owner;
    final AudioItem item;

    TrackInfoResultListener(final Radio93408 owner,
                            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String html,
                              final int status) {
        // Any other status leaves lastBadHtml unchanged, and the html is dropped.
        switch (status) {
            case -3:
            case -1:
                // Keep the raw response for these two error codes.
                owner.lastBadHtml = html;
                break;
        }

    }
}
