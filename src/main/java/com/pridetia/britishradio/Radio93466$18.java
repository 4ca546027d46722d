package com.pridetia.britishradio;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
final class Radio93466$18 implements Runnable {
    final Radio93466 this$0;

    Radio93466$18(final Radio93466 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
