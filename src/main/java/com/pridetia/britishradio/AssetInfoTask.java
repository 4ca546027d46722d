/*
 * Extracts the tags of one bundled asset off the main thread and delivers the result to the
 * listener, or null when the asset can't be read.
 */
package com.pridetia.britishradio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of a bundled asset and hands them to the listener.
 */
public class AssetInfoTask extends TrackInfoTask<AudioItem> {

    private final Listener listener;

    public AssetInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(Object... files) {
        // Only the first argument is used, and it must be an AssetFileDescriptor.
        AssetFileDescriptor file = (AssetFileDescriptor) files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever, null, AudioItem.TrackType.ASSET);
        } catch (RuntimeException e) {
            // A runtime exception from the retriever, such as from unreadable data, gives the
            // listener null.
            return null;
        } finally {
            // The retriever and the descriptor are let go whatever the outcome, and a failing
            // close is ignored.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem trackInfo) {
        if (listener != null) {
            listener.onTrackInfoLoaded(trackInfo);
        }
    }
}
