/*
 * Listener for one AudioItem's track resolution: a result goes to Radio93373.handleTrackResult
 * along with the activity and the captured item, and error codes -3 and -1 record the failing URL
 * in lastBadUrl.
 */
package com.pridetia.britishradio;

final class Radio93373$15 implements TrackResolver.ResultListener { final Radio93373 activity; private final
 AudioItem val$audioItem;

 Radio93373$15(Radio93373 radio, AudioItem audioItem) {
 this.activity = radio;
 this.val$audioItem = audioItem;
 }

 @Override
 public final void onResult(TrackResult result) {
 Radio93373.handleTrackResult(this.activity, val$audioItem, result);
 return;
 }

 @Override
 public final void onError(String url, int errorCode) {
 if (errorCode == -3) {
 this.activity.lastBadUrl = url;
 } else {
 if (errorCode == -1) {
 this.activity.lastBadUrl = url;
 }
 }
 return;
 }
}
