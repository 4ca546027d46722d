/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be obtained.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
      TrackInfoFailedRunnable(final Radio93356 activity)
      {
         this.outer = activity;
      }
      
      @Override
      final public void run()
      {
         outer.removeDialog(3);
         Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
      
      final private Radio93356 outer;
   }
