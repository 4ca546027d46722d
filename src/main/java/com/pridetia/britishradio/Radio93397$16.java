/*
 * Fills the radio's track-info fields from the captured audio item and the returned TrackInfo,
 * then shows the track-info dialog.
 */
package com.pridetia.britishradio;

final class Radio93397$16
  implements TrackInfoCallback
{
  private final Radio93397 radio;
  private final AudioItem item;

  Radio93397$16(Radio93397 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // Title and description always come from the item; artist, album and year come from info, or
    // are blank when info is null.
    if (info != null)
    {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // Views are updated and showingTrackInfo is set before dialog 2 is prepared and shown; dialog
    // 3 is removed first.
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);
  }
}
