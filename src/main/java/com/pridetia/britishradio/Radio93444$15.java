/*
 * Listener bound to a Radio93444 and an AudioItem that passes a fetched ShoutcastInfo, together
 * with the item, to Radio93444.access$3100.
 */
package com.pridetia.britishradio;

final class Radio93444$15 implements ShoutcastInfoFetcher.ResultListener
{
  final Radio93444 this$0;
  final AudioItem val$a;

  Radio93444$15(Radio93444 radio, AudioItem item)
  {
    this$0 = radio;
    val$a = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    Radio93444.access$3100(this$0, val$a, info);
  }

  /**
   * Any other status leaves lastBadHtml as it was, so it keeps the text of the latest -3 or -1
   * error.
   */
  @Override
  public final void onError(String html, int status)
  {
    // Only the statuses -3 and -1 keep the returned text.
    if ((status != -3) && (status != -1))
      return;
    this$0.lastBadHtml = html;
  }
}
