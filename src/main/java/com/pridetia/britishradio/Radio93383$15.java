package com.pridetia.britishradio;

/**
 * Listener bound to one activity and audio item; results are passed on, and only some errors are
 * kept.
 */
final class Radio93383$15 implements TrackInfoLoader.ResultListener {
    final Radio93383 activity;
    final AudioItem item;

    Radio93383$15(Radio93383 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        Radio93383.access$3100(this.activity, this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep the returned HTML; other errors are dropped.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }

    }
}
