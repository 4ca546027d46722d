/*
 * Passes a loader's result to owner.showTrackInfo for the item and keeps the HTML from selected
 * failures.
 */
package com.pridetia.britishradio;

final class TrackResultListener
  implements TrackInfoLoader.ResultListener
{
  final Radio93357 owner;
  final AudioItem item;

  TrackResultListener(Radio93357 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    this.owner.showTrackInfo(this.item, result);
  }

  @Override
  public final void onFailure(String html, int code)
  {
    // Only codes -1 and -3 fall through and store the HTML in lastBadHtml; -2 and every other code
    // return without touching the owner.
    switch (code)
    {
    case -2:
    default:
      return;
    case -1:
    case -3:
    }
    this.owner.lastBadHtml = html;
  }
}
