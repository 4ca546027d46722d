/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a toast, with Radio93394 as the
 * context.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93394$18 implements Runnable
{
    final Radio93394 this$0;
    
    Radio93394$18(final Radio93394 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
