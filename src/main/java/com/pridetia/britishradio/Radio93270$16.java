/*
 * Answers a track-info lookup for one AudioItem: it closes dialog 3, fills the radio's trackInfo
 * fields from the item and the result, and then shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93270$16
  implements TrackInfoCallback
{
  final Radio93270 radio;
  final AudioItem item;
  
  Radio93270$16(Radio93270 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    Radio93270.access$5200(radio);
    radio.trackInfoTitle = item.title;
    // A null result sets artist, album and year to empty strings, so no values from an earlier
    // track remain.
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
    radio.trackInfoDescription = item.description;
    Radio93270.access$5000(radio);
    radio.showingTrackInfo = true;
    Radio93270.access$5400(radio);
    radio.showDialog(2);
  }
}
