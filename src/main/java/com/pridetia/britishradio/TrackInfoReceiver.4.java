/*
 * Shows a track-info lookup result in the Radio93475 activity's dialog: title and description come
 * from the item, artist, album and year from the TrackInfo.
 */
package com.pridetia.britishradio;

final class TrackInfoReceiver implements TrackInfoCallback
{
  final  Radio93475 outer;
  final AudioItem            item;

  TrackInfoReceiver(final Radio93475 inRadio93475,
                    final AudioItem inItem)
  {
    outer = inRadio93475;
    item = inItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo inTrackInfo)
  {
    outer.removeDialog(3);

    outer.clearTrackInfoViews();

    outer.trackInfoTitle = item.title;

    // A null TrackInfo still opens the dialog, with those three fields blank.
    if (inTrackInfo != null)
    {
      outer.trackInfoArtist = inTrackInfo.artist;
      outer.trackInfoAlbum = inTrackInfo.album;
      outer.trackInfoYear = inTrackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }

    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
