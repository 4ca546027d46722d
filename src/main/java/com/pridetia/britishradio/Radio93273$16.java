package com.pridetia.britishradio;

/**
 * Callback which will be called once track info information has been parsed.
 */
final class Radio93273$16 implements TrackInfoCallback{

  final Radio93273 radio;
  final AudioItem     item;
  
  Radio93273$16(Radio93273 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is the "fetching" dialog, dialog 2 shows the track info
    radio.removeDialog(3);

    Radio93273.resetTrackInfoState(radio);

    // The title and description always come from the audio item; a null info leaves artist, album
    // and year as empty strings rather than null.
    radio.trackInfoTitle       = item.title;
    if (info != null) {
    	radio.trackInfoArtist      = info.artist;
    	radio.trackInfoAlbum       = info.album;
    	radio.trackInfoYear        = info.year;
    } else {
    	radio.trackInfoArtist      = "";
    	radio.trackInfoAlbum       = "";
    	radio.trackInfoYear        = "";
    }
    radio.trackInfoShoutcast   = "";
    radio.trackInfoDescription = item.description;

    Radio93273.updateTrackInfoViews(radio);

    radio.showingTrackInfo = true;
    // The dialog is refreshed before showDialog(2) so it is shown with the new field values.
    Radio93273.refreshTrackInfoDialog(radio);
    radio.showDialog(2);
  }
  
}
