/*
 * Fills Radio93396's track-info fields from a TrackInfo for the stored item, then removes dialog 3
 * and shows dialog 2. A null TrackInfo leaves artist, album and year empty, and the Shoutcast
 * field is always cleared.
 */
package com.pridetia.britishradio;

final class Radio93396$16
  implements TrackInfoCallback
{
  final Radio93396 radio;
  final AudioItem item;

  Radio93396$16(Radio93396 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.trackInfoTitle = item.title;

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
    // Views are refreshed before the dialog is prepared and shown, so it opens with the new
    // values.
    radio.refreshTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
  }
}
