package com.pridetia.britishradio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common type of the track-info fetches a screen runs for its progress dialog (id 3): the screen
 * keeps the running one in a single field and cancels it when the dialog is cancelled or the
 * screen goes away. The screens start it through that field's raw type, which passes the
 * argument in an Object[]: each task takes Object params and casts the first one.
 */
public abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {

    /**
     * Receives the tags read from an asset or a remote file, or null when none could be read.
     */
    public interface Listener {
        void onTrackInfoLoaded(AudioItem trackInfo);
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set. Null when
     * the file holds none of them.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever, String uri, AudioItem.TrackType type) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        if ((title == null) && (artist == null) && (album == null) && (year == null)) {
            return null;
        }

        AudioItem item = new AudioItem(title, null, uri, type);
        item.artist = artist;
        item.album = album;
        item.year = year;
        return item;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing more to free
        }
    }
}
