/*
 * Forwards a track lookup result for its stored item to the radio for display.
 */
package com.pridetia.britishradio;

final class Radio93292$15
  implements TrackInfoLoader.ResultListener
{
  final Radio93292 radio;
  final AudioItem item;

  Radio93292$15(Radio93292 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    radio.displayTrack(item, result);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only codes -3 and -1 keep the html; others are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      radio.lastBadHtml = html;
  }
}
