/*
 * Result listener bound to a Radio93453 and an AudioItem: onResult passes both, with the
 * ShoutcastInfo, to Radio93453.access$3100, and onError only records the HTTP response text.
 */
package com.pridetia.britishradio;

final class Radio93453$15 implements TrackInfoLoader.ResultListener {

    final Radio93453 owner;

    private final AudioItem item;

    Radio93453$15(
        Radio93453 owner,
        AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        Radio93453.access$3100(owner, item, shoutcastInfo);
    }

    @Override
    public final void onError(String httpResponse, int textResId) {
        switch (textResId) {
        // Only these two codes store the response in owner.lastBadHtml; any other code leaves the
        // field unchanged.
        case -3:
        case -1:
            owner.lastBadHtml = httpResponse;
            break;
        default:
            /* Nothing to do */
            break;
        }
    }

}
