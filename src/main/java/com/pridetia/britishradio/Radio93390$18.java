/*
 * Runnable that removes dialog 3 on its Radio93390 instance and shows a long toast saying track
 * info is unavailable.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93390$18 implements Runnable {
    final Radio93390 this$0;

    Radio93390$18(final Radio93390 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
