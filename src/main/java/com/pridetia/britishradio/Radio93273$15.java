package com.pridetia.britishradio;

/**
 * Anonymous class receiving the result of a track info look-up.
 */
final class Radio93273$15 implements TrackInfoLoader.ResultListener{
  
final       Radio93273 radio;
final AudioItem     item;


Radio93273$15(Radio93273 radio, AudioItem item)
{
  this.radio     = radio;
  this.item      = item;
}


/**
 * Show the track info for the result.
 */
@Override
public final void onTrackResult(TrackResult currentTrack)
{
  // The result is handed to a static helper together with the activity and the item the look-up
  // was started for.
  Radio93273.showTrackInfo(radio, item, currentTrack);
}


/**
 * Remember the raw response for error codes -3 and -1.
 */
@Override
public final void onError(String html, int reason)
{
  // Only the raw HTML for reasons -3 and -1 is kept on radio.lastBadHtml; every other reason is
  // ignored.
  switch (reason)
  {
    case -3:
    case -1:
      radio.lastBadHtml = html;
      break;

    default: break;
  }
}
  
}
