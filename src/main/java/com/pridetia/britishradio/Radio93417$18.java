package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93417$18 implements Runnable
{
    Radio93417$18(Radio93417 radio) {
        this.radio = radio;
    }

    @Override
     public final void run()
    {
        // Don't show the waiting dialog any more
        radio.removeDialog(3);

        // Tell the user the track info could not be fetched
        Toast.makeText(
            radio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).
            show();
    }
    final Radio93417 radio;

}
