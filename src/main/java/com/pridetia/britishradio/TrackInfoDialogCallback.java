/*
 * Callback that opens dialog 2 with the item's title and description plus artist, album and year
 * from the received TrackInfo, after clearing dialog 3.
 */
package com.pridetia.britishradio;

final class TrackInfoDialogCallback
  implements TrackInfoCallback
{
  final Radio93357 owner;
  final AudioItem item;

  TrackInfoDialogCallback(Radio93357 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfoState();
    this.owner.trackInfoTitle = this.item.title;
    // A null info still opens the dialog, with artist, album and year set to empty strings instead
    // of being read from info.
    if (info != null)
    {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.prepareTrackInfoDialog();
    this.owner.showingTrackInfo = true;
    this.owner.refreshTrackInfoView();
    this.owner.showDialog(2);
  }
}
