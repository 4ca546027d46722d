/*
 * Forwards stream metadata results to Radio93363 for display; on error it keeps the returned HTML
 * only for codes -3 and -1.
 */
package com.pridetia.britishradio;

final class Radio93363$15
  implements StreamMetadataTask.ResultListener
{
  final Radio93363 radio;
  final AudioItem item;

  Radio93363$15(Radio93363 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.radio.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code != -3) && (code != -1))
      return;
    this.radio.lastBadHtml = html;
  }
}
