/*
 * Runnable that shows dialog 2 for an item with only its title and description, after clearing the
 * artist, album, year and Shoutcast fields. updateTicker runs before these fields change.
 */
package com.pridetia.britishradio;

final class Radio93239$17 implements java.lang.Runnable
{
  final Radio93239 radio;
  final AudioItem item;

  Radio93239$17(Radio93239 activity, AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.cancelTimer();
    radio.updateTicker();
    radio.trackTitleInfo = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    radio.updateDiskCacheStatus();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
