/*
 * Shows dialog 2 for an AudioItem using only its title and description. It first clears the
 * artist, album, year and shoutcast fields, so nothing from an earlier track remains.
 */
package com.pridetia.britishradio;

final class Radio93270$17
  implements Runnable
{
  final Radio93270 radio;
  final AudioItem item;
  
  Radio93270$17(Radio93270 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio93270.access$5200(radio);
    Radio93270.access$5400(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio93270.access$5000(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
