/*
 * Receives the outcome of a track-info lookup for one audio item; it passes a result to the radio
 * screen and keeps some error messages on it.
 */
package com.pridetia.britishradio;

final class Radio93397$15
  implements TrackInfoLoader.ResultListener
{
  private final Radio93397 radio;
  private final AudioItem item;

  Radio93397$15(Radio93397 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep the message, in the radio's lastHtml; every other code is ignored.
    if (code != -3 && code != -1)
    {
      return;
    }
    this.radio.lastHtml = message;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    // The item captured at construction is shown together with the result.
    this.radio.showTrackInfo(this.item, result);
  }
}
