package com.pridetia.britishradio;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the UI thread and tells the callback, on the UI thread, whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths given, the result is true.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted, even when delete() reports failure.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback may be null; the result is then dropped.
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
