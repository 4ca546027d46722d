/*
 * Passes each track lookup result for the item on to the radio's showTrackInfo.
 */
package com.pridetia.britishradio;

final class TrackResultListener implements TrackInfoLoader.ResultListener {
   final Radio93446 radio;

   final AudioItem item;

   TrackResultListener(Radio93446 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackResult(TrackResult trackResult) {
      this.radio.showTrackInfo(this.item, trackResult);
   }

   @Override
   public final void onError(String html, int error) {
      // Only error codes -1 and -3 keep the returned html in lastBadHtml; other errors are
      // ignored.
      if(error == -3 || error == -1) {
         this.radio.lastBadHtml = html;
      }
   }
}
