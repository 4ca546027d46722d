/*
 * Passes a track-info lookup result for item to radio.showTrackInfo; on error codes -3 or -1 it
 * stores the returned HTML in radio.lastBadHtml and ignores other codes.
 */
package com.pridetia.britishradio;

final class Radio93403$15 implements TrackInfoLoader.ResultListener {

  final Radio93403 radio;
  final AudioItem item;

  Radio93403$15(Radio93403 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult result) {
    radio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String html, int errorCode) {
    if (errorCode == -3) {
      radio.lastBadHtml = html;
    } else if (errorCode == -1) {
      radio.lastBadHtml = html;
    }
  }
}
