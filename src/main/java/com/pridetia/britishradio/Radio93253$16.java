/*
 * Callback that, for one AudioItem, removes dialog 3, resets and refills Radio93253's track-info
 * fields, and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93253$16
  implements TrackInfoCallback
{
  final Radio93253 radio;
  final AudioItem item;

  Radio93253$16(Radio93253 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // Title and description always come from the item; a null TrackInfo leaves artist, album and
    // year as empty strings rather than null.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.prepareTrackInfoView();
    this.radio.showDialog(2);
  }
}
