/*
 * Forwards a lookup result for its stored AudioItem to Radio93270.access$3100; on a failure with
 * error code -3 or -1, it keeps the returned HTML in radio.lastBadHtml.
 */
package com.pridetia.britishradio;

final class Radio93270$15
  implements TrackInfoLoader.ResultListener
{
  final Radio93270 radio;
  final AudioItem item;
  
  Radio93270$15(Radio93270 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackResult result)
  {
    Radio93270.access$3100(radio, item, result);
  }
  
  @Override
  public final void onFailure(String html, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1)) {
      radio.lastBadHtml = html;
    }
  }
}
