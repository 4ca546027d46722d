/*
 * Listener for a TrackInfoLoader lookup on one AudioItem. A result is passed, together with that
 * item, to Radio93356.access$3100 on the activity. An error only stores the html argument in the
 * activity's failedTrackInfoHtml, and only for error ids -3 and -1.
 */
package com.pridetia.britishradio;

final class TrackResultListener implements com.pridetia.britishradio.TrackInfoLoader.ResultListener
{
      TrackResultListener(final Radio93356 outer, final AudioItem item)
      {
         this.outer = outer;
         this.item = item;
      }

      @Override
      final public void onTrackInfoResult(final com.pridetia.britishradio.TrackResult result)
      {
         Radio93356.access$3100(TrackResultListener.this.outer,
                                   TrackResultListener.this.item,
                                   result);
      }

      @Override
      final public void onTrackInfoError(final String html, final int errorId)
      {
         switch (errorId)
         {
            case -3:
            case -1:
               // Keep the page text for these two errors only
               outer.failedTrackInfoHtml = html;
            break;

            // Any other error id does nothing, so failedTrackInfoHtml keeps its earlier value.
            default:
         }
      }
      
      final private com.pridetia.britishradio.Radio93356 outer;
      final private com.pridetia.britishradio.AudioItem item;
   }
