/*
 * Forwards a track-info result to the activity, and on failure codes -3 and -1 keeps the returned
 * HTML in lastBadHtml.
 */
package com.pridetia.britishradio;

final class Radio93461$15 implements TrackInfoFetcher.ResultListener {
  final Radio93461 activity;
  final AudioItem item;

  Radio93461$15(Radio93461 activity, AudioItem item) {
     this.activity = activity;
     this.item = item;
  }

  @Override
  public final void onResult(TrackResult result) {
     this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onFailure(String html, int code) {
     // Codes -3 and -1 both store the HTML. Every other code falls through to the empty default
     // and is ignored.
     switch(code) {
      case -3:
      case -1:
         this.activity.lastBadHtml = html;
      default:
      }
  }
}
