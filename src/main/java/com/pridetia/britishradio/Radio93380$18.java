/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93380$18 implements Runnable
{
   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

	final Radio93380 this$0;   Radio93380$18(Radio93380 activity)
   {
      this$0 = activity;
   }
}
