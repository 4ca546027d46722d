/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info text,
 * using the owner as context.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93290$18 implements Runnable {
    final Radio93290 owner;

    Radio93290$18(Radio93290 MainActivity) {
        this.owner = MainActivity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
