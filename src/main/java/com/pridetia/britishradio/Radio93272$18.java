/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93272$18
        implements Runnable {
    Radio93272$18(Radio93272 radio
    ) {
        super();
        this.radio = radio;
    }

    final Radio93272 radio;

    @Override
    public final void run() {
        radio.removeDialog(3);

        Toast.makeText(
                radio
                , R.string.unable_to_get_track_info
                , Toast.LENGTH_LONG
        ).show();

        return;
    } // end of run()
}
