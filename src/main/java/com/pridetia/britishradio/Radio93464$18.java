/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93464$18
        implements Runnable {
    final Radio93464 owner;

    Radio93464$18(Radio93464 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(
                3);

        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
