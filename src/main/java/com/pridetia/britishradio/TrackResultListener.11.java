/*
 * Forwards a successful TrackResult for the item to showTrackInfo on the activity; a failure only
 * keeps the response text, and only for status codes -3 and -1.
 */
package com.pridetia.britishradio;

final class TrackResultListener implements TrackResultRequest.ResultListener
{
  final Radio93475 outer;
  final AudioItem            item;

  TrackResultListener(Radio93475 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(final TrackResult inResult)
  {
    outer.showTrackInfo(item, inResult);
  }

  @Override
  public final void onFailure(final String inResponse, final int inStatusCode)
  {
    if ((inStatusCode == -3) ||
      (inStatusCode == -1))
    {
      outer.lastFailedHtml = inResponse;
    }
  }
}
