/*
 * Removes dialog 3 from a Radio93462 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93462$18 implements Runnable {


    Radio93462$18(Radio93462 Radio93462) {
        this.radio=Radio93462;
    }
    final Radio93462  radio;


    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
