/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93415$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio93415$18(Radio93415 radio1)
    {
        radio = radio1;
    }

    private final Radio93415 radio;
}
