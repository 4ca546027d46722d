/*
 * Forwards a Shoutcast lookup result for the captured item to Radio93378 through access$3100; on
 * an error it stores the message string in radio.lastBadHtml, but only for codes -3 and -1, and
 * ignores every other code.
 */
package com.pridetia.britishradio;

final class Radio93378$15 implements ShoutcastTask.ResultListener {

    Radio93378$15(Radio93378 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        Radio93378.access$3100(radio, item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        if(i == -3 || i == -1) {
            radio.lastBadHtml = s;
        }
    }

    final Radio93378 radio;
    final AudioItem item;
}
