/*
 * Passes a fetched track result for one AudioItem to Radio93380.showTrackInfo with that item.
 */
package com.pridetia.britishradio;

final class Radio93380$15 implements TrackInfoFetcher.ResultListener
{
   @Override
   public final void onResult(TrackResult result) {
	   
      Radio93380.showTrackInfo(this$0, item, result);
   }

	final Radio93380 this$0;   final AudioItem item;

   @Override
   public final void onError(String url, int e) {
	  // Only error codes -3 and -1 record the URL in lastFailedUrl; other codes are ignored.
	  if (e == -3 || e == -1) {
		  this$0.lastFailedUrl = url;
	  }
   }
   
   Radio93380$15(Radio93380 activity, AudioItem audioItem)
   {
      this$0 = activity;
      item = audioItem;
   }
}
