/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93265$18 implements Runnable {
    final Radio93265 owner;
    Radio93265$18(Radio93265 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
