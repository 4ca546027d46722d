/*
 * Removes dialog 3 and shows a long toast, since a duration of 1 equals Toast.LENGTH_LONG, to say
 * that track info could not be obtained.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{    
    final Radio93410 radio;

    TrackInfoErrorRunnable(Radio93410 radioinstance)
    {
        radio = radioinstance;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }    
}
