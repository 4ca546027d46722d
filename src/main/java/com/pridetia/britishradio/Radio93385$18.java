/*
 * Runnable that removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93385$18
    implements Runnable
{

    final Radio93385 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio93385$18(Radio93385 radio93385)
    {
        radio = radio93385;
    }
}
