/*
 * Fills the Radio93475 activity's track-info fields from an AudioItem alone, leaving artist,
 * album, year and shoutcast blank, then refreshes the views, marks track info as showing and swaps
 * dialog 3 for dialog 2.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoRunnable implements Runnable
{
  final Radio93475    outer;
  final AudioItem item;

  ShowTrackInfoRunnable(final Radio93475 inActivity,
                        final AudioItem inAudioItem)
  {
    outer = inActivity;
    item = inAudioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.clearTrackInfoViews();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
