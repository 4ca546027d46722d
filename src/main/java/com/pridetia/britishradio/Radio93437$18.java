/*
 * Runnable that removes dialog 3 from Radio93437, which also serves as the Toast's Context, and
 * shows the unable_to_get_track_info message as a long toast.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93437$18 implements Runnable {
    final Radio93437 this$0;

    Radio93437$18(Radio93437 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
