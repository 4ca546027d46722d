/*
 * Runnable that removes dialog 3 and shows a long toast (duration 1) saying track info could not
 * be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93450$18 implements Runnable
{
    final Radio93450 radio;

    Radio93450$18(Radio93450 owner)
    {
        super();
        radio = owner;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }	
}
