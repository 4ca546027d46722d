/*
 * Passes parsed track results for one audio item to the owner's onTrackInfoResult. On an error it
 * stores the returned HTML in lastTrackInfoHtml only when the reason is -3 or -1, and ignores
 * other reasons.
 */
package com.pridetia.britishradio;

final class Radio93402$15 implements BaseHtmlRetriever.ResultListener {
    final Radio93402 radio;
final AudioItem item;
    /**
     * The parsed out track information.
     */
    @Override
    public void onResult(TrackResult result) {
        radio.onTrackInfoResult(item, result);
    }


    /**
     * An error occurred 
     */
    @Override
    public void onError(String html, int reason) {
        if(reason == -3 || reason == -1) {
            radio.lastTrackInfoHtml = html;
        }
    }

    Radio93402$15(Radio93402 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }
}
