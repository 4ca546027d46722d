/*
 * Shows the track info dialog for its item without lookup data, after cancelling any pending
 * lookup and its timeout.
 */
package com.pridetia.britishradio;

final class Radio93292$17
  implements Runnable
{
  final Radio93292 radio;
  final AudioItem item;

  Radio93292$17(Radio93292 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.cancelTrackInfo();
    radio.cancelTrackInfoTimeout();
    radio.trackInfoTitle = item.title;
    // Artist, album, year and shoutcast are blanked because no lookup result is used here.
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.setupTrackInfo();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
