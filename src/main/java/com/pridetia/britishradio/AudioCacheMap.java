package com.pridetia.britishradio;

import android.os.Environment;

import com.pridetia.britishradio.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by the download URI. Every change of an entry is reported to
 * statusListener, which is how the service knows the map has unsaved changes. The map is written
 * to and read from a cache file (the ".dat" files) by AudioCacheSaver and AudioCacheLoader.
 * Its methods are synchronized because the screens' cache pass calls them from a worker thread.
 */
public class AudioCacheMap {

    /** Told of the outcome of deleting an entry's file. */
    public interface Listener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** Stands for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public Listener mapListener;
    public CacheSession.Listener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(Listener listener) {
        mapListener = listener;
    }

    public synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** A copy of the entry, or an empty entry for a key the map doesn't hold. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheState getState(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.state : CacheState.NONE;
    }

    /** Sets the entry's state, creating the entry when the key is new. */
    public void setState(String key, CacheState state) {
        boolean changed;
        // The listener is called after the lock is released, so it can call back into the map. A
        // new key counts as a change even when the state equals the new entry's default.
        synchronized (this) {
            // isNew is taken before obtain(), which would add the key.
            boolean isNew = key != null && !items.containsKey(key);
            CacheItem item = obtain(key);
            // obtain() returns null for a null or empty key, so such keys are ignored without a
            // report.
            changed = item != null && (isNew || item.state != state);
            if (changed) {
                item.state = state;
            }
        }
        if (changed) {
            notifyChanged(key, state);
        }
    }

    public void setFlag(String key, boolean cached) {
        boolean changed;
        synchronized (this) {
            boolean isNew = key != null && !items.containsKey(key);
            CacheItem item = obtain(key);
            changed = item != null && (isNew || item.cached != cached);
            if (changed) {
                item.cached = cached;
            }
        }
        if (changed) {
            // Reports the entry's current state, because this call changes only the flag.
            notifyChanged(key, getState(key));
        }
    }

    public void setProgress(String key, int progress) {
        boolean changed;
        synchronized (this) {
            boolean isNew = key != null && !items.containsKey(key);
            CacheItem item = obtain(key);
            changed = item != null && (isNew || item.progress != progress);
            if (changed) {
                item.progress = progress;
            }
        }
        if (changed) {
            notifyChanged(key, getState(key));
        }
    }

    public void setPath(String key, String path) {
        boolean changed;
        synchronized (this) {
            boolean isNew = key != null && !items.containsKey(key);
            CacheItem item = obtain(key);
            // A null path is stored as "", so the stored path is never null after this call.
            String value = (path != null) ? path : "";
            changed = item != null && (isNew || !value.equals(item.filePath));
            if (changed) {
                item.filePath = value;
            }
        }
        if (changed) {
            notifyChanged(key, getState(key));
        }
    }

    /** Whether the entry is flagged as held in the cache. */
    public synchronized boolean isCached(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return item != null && item.cached;
    }

    /** The stored file's path for a key, or "" when there is none. */
    public synchronized String getFilePath(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null && item.filePath != null) ? item.filePath : "";
    }

    /** The folder the downloads are stored in: the app's own folder on external storage. */
    public String getDirectory() {
        // For example, <external
        // storage>/Android/data/com.pridetia.britishradio/files/audio_cache.
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache");
        return dir.getAbsolutePath();
    }

    /**
     * A file path in the cache folder for a URI: its last path segment, made safe for a file name,
     * behind the URI's hash so that equal names from different addresses don't collide.
     */
    public String makeFilePath(String key) {
        String name = (key != null) ? key : "";
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // With no '/', lastIndexOf gives -1 and the whole name is kept. A key ending in '/' leaves
        // an empty name, and the path is then the hash alone.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // toHexString prints a negative hashCode as eight unsigned hex digits, so the name never
        // holds a minus sign.
        String hash = Integer.toHexString((key != null) ? key.hashCode() : 0);
        return new File(getDirectory(), name.length() > 0 ? hash + "_" + name : hash).getAbsolutePath();
    }

    /** Takes over the other map's entries; where both hold a key, the other map's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        // Merging a map into itself does nothing.
        if (other == null || other == this) {
            return;
        }
        // Entries are copied under the other map's lock and inserted under this map's lock, never
        // both at once, so two maps merging into each other can't deadlock.
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copy.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            // No status reports are sent for merged entries.
            items.putAll(copy);
        }
    }

    /**
     * File layout: an entry count, then for each entry its key, state name, path, cached flag and
     * progress. read() must consume exactly this order. writeUTF rejects a string over 65535
     * encoded bytes.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeUTF(item.filePath != null ? item.filePath : "");
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
        }
    }

    /**
     * Adds to the existing entries without clearing them. A key read again replaces its earlier
     * entry, and no listener is called.
     */
    synchronized void read(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.state = CacheState.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException e) {
                // An unknown state name is turned into an IOException, so callers treat it like
                // any unreadable file.
                throw new IOException("Unknown cache state", e);
            }
            item.filePath = in.readUTF();
            item.cached = in.readBoolean();
            item.progress = in.readInt();
            items.put(key, item);
        }
    }

    private CacheItem obtain(String key) {
        if (key == null || key.length() <= 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChanged(String key, CacheState state) {
        // The field is read once, so a concurrent change can't null it between the check and the
        // call.
        CacheSession.Listener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }
}
