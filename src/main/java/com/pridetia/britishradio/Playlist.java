package com.pridetia.britishradio;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with its current index, shuffle and repeat modes. Built from the
 * station's four track arrays by a {@link PlaylistExpander}, which replaces each remote playlist
 * entry by the streams it lists, and saved to / loaded from a JSON file by a {@link PlaylistLoader}.
 */
public class Playlist extends PlaylistMetadata {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track ended. */
        COMPLETED
    }

    /** Class name of the screen that owns the playlist, the same for lists built by either path. */
    public String id;
    public String name;
    /** The storage key "Station/name", which names the asset folder. */
    public String path;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state, copied from the service when the playlist is handed over. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex accepts only -1 or a valid index.
     */
    int currentIndex = -1;
    private int[] shuffleOrder;
    private final Random random = new Random();

    Playlist(List<AudioItem> items) {
        // The list passed in is copied, so later additions to the expander's list do not reach the
        // playlist.
        this.items = new ArrayList<AudioItem>(items);
    }

    /**
     * True if the station's arrays hold a remote playlist entry, so the list must be expanded.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only indices present in both arrays are checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]).isExpandable() && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared; there is nothing to prepare. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any other value is ignored and the current index stays as it was.
        if (isValidIndex(index) || (index == -1)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    /** The address of the track at index, or null. */
    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** True only for this very object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** True if other is the same station's playlist (same id), whichever way it was built. */
    public boolean isSameAs(Playlist other) {
        return (other != null) && TextUtils.equals(id, other.id);
    }

    /**
     * Moves to the next track in play order (the shuffled order in SHUFFLE mode). After the last
     * track the list starts again only with RepeatMode.ALL_TRACKS; a completed track is played again
     * with RepeatMode.ONE_TRACK. Returns false if there was no next track.
     */
    public boolean advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // ONE_TRACK only holds on a track that ended; a MANUAL advance still moves on.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        // positionOf gives -1 when there is no current track, so position + 1 is 0 and play starts
        // at the first track.
        int position = positionOf(currentIndex);
        if (position + 1 < size) {
            currentIndex = indexAt(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            // The order is cleared and currentIndex set to -1 before indexAt(0). This way a new
            // shuffle is built with no fixed first track, and the next pass plays a fresh order
            // instead of repeating the last one.
            shuffleOrder = null;
            currentIndex = -1;
            currentIndex = indexAt(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track in play order; before the first track it goes to the last one only
     * with RepeatMode.ALL_TRACKS. Returns false if there was no previous track.
     */
    public boolean previous() {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        int position = positionOf(currentIndex);
        if (position > 0) {
            currentIndex = indexAt(position - 1);
            return true;
        }
        // With no current track, previous() goes to the first track rather than failing.
        if (position < 0) {
            currentIndex = indexAt(0);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(size - 1);
            return true;
        }
        return false;
    }

    /** Position of a track index in play order, -1 for none. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // Building the order here, with index in front, is what lets the search below find it.
        int[] order = shuffleOrder(index);
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        // In SHUFFLE mode a missing order is built starting at the current track, so the current
        // track keeps position 0.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder(currentIndex)[position] : position;
    }

    /** The shuffled play order, made anew (starting at the given track) when missing. */
    private int[] shuffleOrder(int first) {
        // The order is rebuilt when it is missing or no longer matches the item count. With 4
        // items and first = 2 it is 2 followed by 0, 1 and 3 in random order.
        if ((shuffleOrder == null) || (shuffleOrder.length != items.size())) {
            List<Integer> order = new ArrayList<Integer>();
            for (int i = 0; i < items.size(); i++) {
                if (i != first) {
                    order.add(i);
                }
            }
            Collections.shuffle(order, random);
            // With first = -1 nothing is put in front, so the whole order is random.
            if (isValidIndex(first)) {
                order.add(0, first);
            }
            shuffleOrder = new int[order.size()];
            for (int i = 0; i < shuffleOrder.length; i++) {
                shuffleOrder[i] = order.get(i);
            }
        }
        return shuffleOrder;
    }

    /**
     * Builds a Playlist from a station's track arrays: from resource ids on the screen (synchronous,
     * entries kept as they are) or from the same arrays as strings in the playlist service, where
     * each remote playlist entry is fetched and replaced by the streams it lists. Expansion runs on
     * the caller's (worker) thread and can be cancelled from another thread.
     */
    public static class PlaylistExpander extends PlaylistMetadata {
        /** The storage key, which names the asset folder. */
        public String path;
        public String name;
        /** Class name of the screen that owns the playlist, which becomes the playlist id. */
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The current index the built playlist starts with, if valid. */
        public int currentIndex = -1;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These fields are volatile because cancel() and the state queries run on other threads
         * than addEntries().
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.ownerClassName = id;
            this.name = name;
        }

        /** Adds the tracks of the four resource arrays as they are. */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            addEntries(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId), false);
            return this;
        }

        /** Adds the tracks of the four arrays, fetching each remote playlist entry's streams. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            addEntries(files, titles, descriptions, trackTypes, true);
            return this;
        }

        /** The playlist, or null if expansion failed or was cancelled. */
        public Playlist build() {
            // Null even when some items were added before the cancel or failure, so a partial list
            // is never built.
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            // All metadata fields are copied first, including folder. folder is derived from path
            // only if the expander did not set one.
            playlist.copyMetadata(this);
            playlist.id = ownerClassName;
            playlist.name = name;
            playlist.path = path;
            if (folder == null) {
                playlist.folder = folderOf(path);
            }
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // An index outside the list leaves the playlist at -1.
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
            // The field is read once into a local, since the worker thread may clear it between
            // the check and the call.
            HttpURLConnection current = connection;
            if (current != null) {
                // Disconnecting makes a blocked connect or read on the worker thread throw, so
                // expansion stops without waiting for the timeouts.
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made but not yet expanding. */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        private void addEntries(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            // started is set before running, so isPending() is false by the time isRunning() can
            // be true.
            started = true;
            running = true;
            try {
                // files sets the count; a title, description or type array that is shorter or null
                // gives "" for the missing entries. The first failure or a cancel stops the loop.
                for (int i = 0; (i < files.length) && !cancelled && !failed; i++) {
                    AudioItem item = new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
                            AudioItem.TrackType.parse(entry(types, i)));
                    if (expand && item.type.isExpandable()) {
                        try {
                            items.addAll(fetchStreams(item));
                        } catch (IOException e) {
                            // One remote playlist that cannot be fetched fails the whole build.
                            failed = true;
                        }
                    } else {
                        items.add(item);
                    }
                }
            } finally {
                // In finally so that running is cleared even when an unchecked exception leaves
                // the loop.
                running = false;
            }
        }

        /** The streams a remote m3u playlist lists; #EXTINF titles name them. */
        private List<AudioItem> fetchStreams(AudioItem entry) throws IOException {
            List<AudioItem> streams = new ArrayList<AudioItem>();
            URL url = new URL(entry.uri);
            HttpURLConnection current = (HttpURLConnection) url.openConnection();
            // Each limit is 10 s, so a stalled server fails the expansion instead of holding the
            // worker thread.
            current.setConnectTimeout(10000);
            current.setReadTimeout(10000);
            // The connection is published before connecting so cancel() can disconnect it. A
            // cancel that came before this line is caught by the flag check below.
            connection = current;
            try {
                if (cancelled) {
                    return streams;
                }
                // getResponseCode() is what opens the connection.
                if (current.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + current.getResponseCode() + " for " + entry.uri);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(current.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                String line;
                while (!cancelled && ((line = reader.readLine()) != null)) {
                    line = line.trim();
                    // "#EXTINF:-1,Morning Show" gives the title "Morning Show" to the next stream
                    // line. With no comma the title is null and the entry's own title is used.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // Relative lines are resolved against the playlist's own address.
                        String address = new URL(url, line).toString();
                        streams.add(new AudioItem(TextUtils.isEmpty(title) ? entry.title : title,
                                entry.description, address, AudioItem.TrackType.STREAM));
                        // A title names only the one stream line that follows it.
                        title = null;
                    }
                }
                reader.close();
            } finally {
                // The field is cleared before disconnecting, so a later cancel() does not touch a
                // finished connection.
                connection = null;
                current.disconnect();
            }
            return streams;
        }

        private static String entry(String[] values, int index) {
            return ((values != null) && (index < values.length)) ? values[index] : "";
        }

        /** The key "Station/name" names the asset folder "Station"; a key without a folder gives "". */
        private static String folderOf(String key) {
            if (key == null) {
                return "";
            }
            int slash = key.lastIndexOf('/');
            // "Station/name" gives "Station", "A/B/c" gives "A/B", and a key that starts with "/"
            // gives "".
            return (slash > 0) ? key.substring(0, slash) : "";
        }
    }

    /**
     * Saves a playlist to a JSON file in internal storage, with the time of the save, and loads it
     * back in two steps: load() reads the file and its timestamp, createPlaylist() builds the list.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        private static final String KEY_TIMESTAMP = "timestamp";
        private static final String KEY_ID = "id";
        private static final String KEY_NAME = "name";
        private static final String KEY_PATH = "path";
        private static final String KEY_CURRENT_INDEX = "currentIndex";
        private static final String KEY_DESCRIPTION = "description";
        private static final String KEY_METADATA = "metadata";
        private static final String KEY_ITEMS = "items";
        private static final String KEY_TITLE = "title";
        private static final String KEY_URI = "uri";
        private static final String KEY_TYPE = "type";
        private static final String KEY_ARTIST = "artist";
        private static final String KEY_ALBUM = "album";
        private static final String KEY_YEAR = "year";

        /**
         * Changed only through setState(), which never replaces CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Time of the save the loaded file holds, in ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this.playlist = null;
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file from internal storage and its timestamp.
         *
         * @throws FileNotFoundException if there is no such file
         * @throws IOException if it cannot be read or is not a saved playlist
         */
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.LOADING);
            try {
                InputStream in = new FileInputStream(new File(context.getFilesDir(), filename));
                String text;
                try {
                    text = readAll(in);
                } finally {
                    in.close();
                }
                json = new JSONObject(text);
                // A file without a timestamp is reported as not a saved playlist.
                timestamp = json.getLong(KEY_TIMESTAMP);
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Not a saved playlist: " + filename, e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** Builds the playlist read by load(); null if nothing was read or loading was cancelled. */
        public Playlist createPlaylist(Context context) {
            if ((json == null) || isCancelled()) {
                return null;
            }
            List<AudioItem> items = new ArrayList<AudioItem>();
            JSONArray array = json.optJSONArray(KEY_ITEMS);
            for (int i = 0; (array != null) && (i < array.length()); i++) {
                // Entries that are not objects are skipped.
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    AudioItem item = new AudioItem(string(object, KEY_TITLE), string(object, KEY_DESCRIPTION),
                            string(object, KEY_URI), AudioItem.TrackType.parse(string(object, KEY_TYPE)));
                    item.artist = string(object, KEY_ARTIST);
                    item.album = string(object, KEY_ALBUM);
                    item.year = string(object, KEY_YEAR);
                    items.add(item);
                }
            }
            Playlist loaded = new Playlist(items);
            loaded.id = string(json, KEY_ID);
            loaded.name = string(json, KEY_NAME);
            loaded.path = string(json, KEY_PATH);
            JSONObject metadata = json.optJSONObject(KEY_METADATA);
            if (metadata != null) {
                loaded.readMetadata(metadata);
            }
            // A missing or out-of-range index leaves the list with no current track.
            loaded.setCurrentIndex(json.optInt(KEY_CURRENT_INDEX, -1));
            return loaded;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.SAVING);
            try {
                JSONObject object = new JSONObject();
                object.put(KEY_TIMESTAMP, System.currentTimeMillis());
                // With org.json, put() with a null value leaves the key out, and string() then
                // reads it back as null.
                object.put(KEY_ID, playlist.id);
                object.put(KEY_NAME, playlist.name);
                object.put(KEY_PATH, playlist.path);
                object.put(KEY_CURRENT_INDEX, playlist.currentIndex);
                JSONObject metadata = new JSONObject();
                playlist.writeMetadata(metadata);
                object.put(KEY_METADATA, metadata);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put(KEY_TITLE, item.title);
                    entry.put(KEY_DESCRIPTION, item.description);
                    entry.put(KEY_URI, item.uri);
                    // The type is stored by its code and read back through TrackType.parse.
                    entry.put(KEY_TYPE, item.type.getCode());
                    entry.put(KEY_ARTIST, item.artist);
                    entry.put(KEY_ALBUM, item.album);
                    entry.put(KEY_YEAR, item.year);
                    array.put(entry);
                }
                object.put(KEY_ITEMS, array);
                // Any earlier save under the same name is overwritten.
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                // The stamp is read back from the object, so the field holds exactly the time
                // written to the file. It is set only after the write succeeded.
                timestamp = object.getLong(KEY_TIMESTAMP);
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return (state == LoaderState.LOADING) || (state == LoaderState.SAVING);
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /** A cancel, set from another thread, is never overwritten. */
        private synchronized void setState(LoaderState newState) {
            // After a cancel, load() and save() still do their work but leave the state CANCELLED,
            // and createPlaylist() then returns null.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private static String readAll(InputStream in) throws IOException {
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        }

        private static String string(JSONObject object, String key) {
            // Missing keys and JSON nulls both give null.
            return object.isNull(key) ? null : object.optString(key, null);
        }
    }
}
