/*
 * Relays one audio item's stream metadata lookup to the owning radio, showing returned details or
 * recording failures.
 */
package com.pridetia.britishradio;

final class Radio93399$15 implements StreamMetadataTask.ResultListener {

  final Radio93399 radio;
  final AudioItem item;

  Radio93399$15(Radio93399 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo) {
    radio.showTrackInfo(item, shoutcastInfo);
  }

  @Override
  public final void onError(String message, int type) {
    // Only error types -3 and -1 keep the message as the last bad URL.
    if (type == -3
        || type == -1)
      radio.lastBadUrl = message;
  }
};
