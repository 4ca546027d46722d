/*
 * Runnable that repeats the display steps of the Radio93253$16 callback as if TrackInfo were null:
 * the item's title and description are shown, while year, album, artist and shoutcast are set to
 * empty strings.
 */
package com.pridetia.britishradio;

final class Radio93253$17
  implements Runnable
{
  final Radio93253 radio;
  final AudioItem item;

  Radio93253$17(Radio93253 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoYear = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.prepareTrackInfoView();
    this.radio.showDialog(2);
  }
}
