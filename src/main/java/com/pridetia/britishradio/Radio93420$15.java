/*
 * Listener tied to one Radio93420 and one AudioItem that passes track results to
 * Radio93420.access$3100 and records the HTML of some failed lookups.
 */
package com.pridetia.britishradio;

  final class Radio93420$15
  implements TrackInfoLoader.ResultListener
{
  final Radio93420 this$0;
  final AudioItem val$item;

  Radio93420$15(Radio93420 radio, AudioItem item) {
    this$0 = radio;
    val$item = item;
  }
  
  @Override
  public final void onResult(TrackResult result)
  {
    Radio93420.access$3100(this.this$0, this.val$item, result);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Codes -3 and -1 store the HTML in lastBadHtml; every other code returns and changes nothing.
    switch (code)
      {
      default: 
        return;
      case -3: 
    case -1: 
      this.this$0.lastBadHtml = html;
    }
  }
}
