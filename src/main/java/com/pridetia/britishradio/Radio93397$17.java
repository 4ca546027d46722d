/*
 * Shows the track-info dialog for the captured item with only its title and description, leaving
 * every other field blank.
 */
package com.pridetia.britishradio;

final class Radio93397$17
  implements Runnable
{
  private final Radio93397 radio;
  private final AudioItem item;

  Radio93397$17(Radio93397 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same order as the TrackInfo callback: remove dialog 3, fill the fields, update the views,
    // then show dialog 2.
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);
  }
}
