/*
 * Passes TrackInfoLoader results for the stored item to radio.showTrackInfo; on an error of info
 * type -3 or -1, records the failing URL in radio.lastBadUrl and ignores the rest.
 */
package com.pridetia.britishradio;

final class Radio93396$15
  implements TrackInfoLoader.ResultListener
{
  final Radio93396 radio;
  final AudioItem item;

  Radio93396$15(Radio93396 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    radio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String errorUrl, int infoType)
  {
    if ((infoType == -3) || (infoType == -1)) {
      radio.lastBadUrl = errorUrl;
    }
  }
}
