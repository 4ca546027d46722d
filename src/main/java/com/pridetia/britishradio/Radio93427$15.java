/*
 * Receives the outcome of a StreamMetadataTask for one AudioItem: a ShoutcastInfo result goes with
 * the item to Radio93427.access$3100, and failure codes -3 and -1 overwrite lastBadHtml with the
 * message while -2 and any other code leave it unchanged.
 */
package com.pridetia.britishradio;

final class Radio93427$15 implements StreamMetadataTask.ResultListener {
    final Radio93427 radio;
    final AudioItem item;

    Radio93427$15(Radio93427 radio, AudioItem audioitem) {
        super();
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        Radio93427.access$3100(radio, item, result);
    }

    @Override
    public final void onFailure(String message, int errorCode) {
        // only these failure codes keep the message
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = message;
                break;
            case -2:
            default:
                return;
        }
    }
}
