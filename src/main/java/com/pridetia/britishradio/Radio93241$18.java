/*
 * Runnable that removes dialog 3 and reports that the track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93241$18 implements Runnable
{
    final Radio93241 radio;

    Radio93241$18(Radio93241 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
