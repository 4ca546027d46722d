/*
 * Result listener for one AudioItem: a result goes to Radio93253.showTrackInfo, and an error with
 * code -3 or -1 stores its HTML in lastBadHtml, while other codes are ignored.
 */
package com.pridetia.britishradio;

final class Radio93253$15
  implements TrackInfoLoader.ResultListener
{
  final Radio93253 radio;
  final AudioItem item;

  Radio93253$15(Radio93253 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    this.radio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode != -3) && (errorCode != -1))
      return;
    this.radio.lastBadHtml = html;
  }
}
