/*
 * Callback that removes dialog 3, fills the Radio93444 track-info fields for one AudioItem from a
 * TrackInfo result, and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93444$16 implements TrackInfoCallback
{
  final Radio93444 this$0;
  final AudioItem val$a;

  Radio93444$16(Radio93444 radio, AudioItem item)
  {
    this$0 = radio;
    val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this$0.removeDialog(3);
    Radio93444.access$5200(this$0);
    this$0.trackInfoTitle = val$a.title;
    // A null result still shows the dialog, with artist, album and year blanked so values from an
    // earlier item do not remain.
    if (info != null)
    {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Radio93444.access$5000(this$0);
    this$0.showingTrackInfo = true;
    Radio93444.access$5400(this$0);
    this$0.showDialog(2);
  }
}
