/*
 * Runnable that shows track-info dialog 2 with only the item's title and description, the other
 * fields empty, after removing dialog 3; the same steps as the TrackInfo callback without data.
 */
package com.pridetia.britishradio;

final class Radio93396$17
  implements Runnable
{
  final Radio93396 radio;
  final AudioItem item;

  Radio93396$17(Radio93396 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.refreshTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
  }
}
