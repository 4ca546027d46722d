/*
 * Fills Radio93363's track info fields for the given item and shows them in a dialog, replacing
 * dialog 3 with dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93363$16
  implements TrackInfoCallback
{
  final Radio93363 radio;
  final AudioItem item;

  Radio93363$16(Radio93363 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.radio.removeDialog(3);
    this.radio.hideTrackInfoViews();
    this.radio.trackInfoTitle = this.item.title;
    // Without a TrackInfo result, the artist, album and year are cleared so no values from an
    // earlier track remain on screen.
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
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.updateTrackInfoMenu();
    this.radio.showDialog(2);
  }
}
