/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a Toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93391$18 implements Runnable {
    final Radio93391 outer;

    Radio93391$18(final Radio93391 this$0) {
        this.outer = this$0;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info,
                1).show();
    }
}
