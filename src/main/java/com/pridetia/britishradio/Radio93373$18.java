/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93373$18 implements Runnable {
    final Radio93373 activity;

    Radio93373$18(Radio93373 radio) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
