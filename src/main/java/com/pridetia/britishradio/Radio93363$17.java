/*
 * Shows track info for an item using only its title and description, clearing the other fields,
 * then replaces dialog 3 with dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93363$17
  implements Runnable
{
  final Radio93363 radio;
  final AudioItem item;

  Radio93363$17(Radio93363 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.hideTrackInfoViews();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.updateTrackInfoMenu();
    this.radio.showDialog(2);
  }
}
