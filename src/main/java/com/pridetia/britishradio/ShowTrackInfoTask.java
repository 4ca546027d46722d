/*
 * Clears dialog 3 and opens dialog 2, filling the owner's track-info fields from the item's title
 * and description only, with the other fields blank.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoTask
  implements Runnable
{
  final Radio93357 owner;
  final AudioItem item;

  ShowTrackInfoTask(Radio93357 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfoState();
    this.owner.trackInfoTitle = this.item.title;
    // Fields this task has no source for are set to empty strings rather than null.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.prepareTrackInfoDialog();
    this.owner.showingTrackInfo = true;
    this.owner.refreshTrackInfoView();
    this.owner.showDialog(2);
  }
}
