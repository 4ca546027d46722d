/*
 * Passes stream metadata task results to the activity. A Shoutcast result goes to
 * showShoutcastInfo with the captured AudioItem, and status messages are kept only for codes -3
 * and -1.
 */
package com.pridetia.britishradio;

final class TrackInfoResultListener implements StreamMetadataTask.ResultListener {
    final Radio93392 val$activity;
    final AudioItem val$audioItem;

    TrackInfoResultListener(Radio93392 radio, AudioItem audioItem) {
        val$activity = radio;
        val$audioItem = audioItem;
    }
    
    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        val$activity.showShoutcastInfo(val$audioItem, shoutcastInfo);
    }
    
    @Override
    public final void onStatus(String s, int i) {
        // Any other status code is ignored and leaves streamErrorMessage unchanged.
        switch(i) {
        case -3:
        case -1:
            val$activity.streamErrorMessage = s;
            break;
        }
    }
}
