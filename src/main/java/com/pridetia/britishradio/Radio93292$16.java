/*
 * Fills the radio's track info fields from a lookup result for its item, then shows the track info
 * dialog.
 */
package com.pridetia.britishradio;

final class Radio93292$16
  implements TrackInfoCallback
{
  final Radio93292 radio;
  final AudioItem item;

  Radio93292$16(Radio93292 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    radio.cancelTrackInfo();
    radio.trackInfoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year blanked to empty strings.
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    // The description comes from the item itself, not from the lookup result.
    radio.trackInfoDescription = item.description;
    radio.setupTrackInfo();
    radio.showingTrackInfo = true;
    radio.cancelTrackInfoTimeout();
    radio.showDialog(2);
  }
}
