/*
 * Callback that fills the owning Radio93420's track-info fields from a TrackInfo and the bound
 * AudioItem, then shows dialog 2.
 */
package com.pridetia.britishradio;

  final class Radio93420$16
  implements TrackInfoCallback
{
  final Radio93420 this$0;
  final AudioItem val$item;

  Radio93420$16(Radio93420 radio, AudioItem item) {
    this$0 = radio;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.this$0.removeDialog(3);
    Radio93420.access$5200(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null info sets artist, album and year to empty strings, so values from an earlier lookup
    // are not shown.
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared here, and the description comes from the item rather
    // than the lookup.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio93420.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio93420.access$5400(this.this$0);
    this.this$0.showDialog(2);
  }
}
