package com.pridetia.britishradio;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a remote audio file, given its address, and
 * hands them to the listener.
 */
public class StreamInfoTask extends TrackInfoTask<AudioItem> {

    private final Listener listener;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(Object... urls) {
        String url = (String) urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever, url, AudioItem.TrackType.FILE);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem trackInfo) {
        if (listener != null) {
            listener.onTrackInfoLoaded(trackInfo);
        }
    }
}
