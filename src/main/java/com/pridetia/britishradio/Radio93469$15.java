/*
 * Passes the result of a stream metadata lookup for one audio item to Radio93469, which shows the
 * returned track info.
 */
package com.pridetia.britishradio;

final class Radio93469$15 implements StreamMetadataTask.ResultListener {
  
  final Radio93469 this$0;
  final AudioItem val$item;
  
  Radio93469$15(Radio93469 radio93469, AudioItem audioitem) {
    this$0 = radio93469;
    val$item = audioitem;
  }
  
  @Override
  public final void onResult(ShoutcastInfo shoutcastinfo) {
    this$0.showTrackInfo(val$item, shoutcastinfo);
  }
  
  @Override
  public final void onError(String s, int i) {
    // Only error codes -3 and -1 keep the returned string in lastBadHtml; every other code is
    // ignored.
    switch(i) {
    case -3:
    case -1:
      this$0.lastBadHtml = s;
      return;
    }
  }
}
