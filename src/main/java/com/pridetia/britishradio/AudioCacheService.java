/*
 * Keeps an in-memory map of cached audio items, keyed by source URI and tied to a named cache
 * file, and coordinates downloads, saves, loads and merges by starting helper services and
 * listening for their local broadcasts. A download goes from startDownload to FileDownloader, and
 * the key stays in pendingKeys while activeCount keeps the service in the foreground.
 * FileDownloaderReceiver then updates item state and the progress notification, and releases the
 * count when the download ends. Switching cache files goes through selectFile and switchCache,
 * which use the static cacheMaps registry, and loadFile and saveCache track the request in flight
 * in loadingFilename and savingFilename. Status changes in the current map are stamped in
 * lastChangeTime and relayed as STATUS_CHANGE broadcasts, and hasChanges decides whether a save is
 * needed.
 */
package com.pridetia.britishradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.pridetia.britishradio.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves two kinds of client: bound clients get a ServiceBinder wrapping this instance, and
 * started clients send actions that onStartCommand dispatches.
 */
public class AudioCacheService extends Service implements CacheSession {
    public AudioCacheService() {
    }

    /**
     * Reacts to the downloader's broadcasts. Each branch needs a non-empty FROM_URI key and acts
     * on the current map only when the broadcast names the current cache file or the current map
     * already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.pridetia.britishradio.extra.AUDIO_CACHE_FILENAME");
            // Whether the broadcast belongs to the currently selected cache file.
            boolean sameFile = filename != null && filename.equals(currentFilename);

            if ("com.pridetia.britishradio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.pridetia.britishradio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Example: with current file "a", a DOWNLOADING broadcast stamped with file
                    // "b" still updates the item when map "a" also holds that URI.
                    if (sameFile || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.pridetia.britishradio.extra.TO_PATH");
                        cacheMap.setState(key, CacheState.DOWNLOADING);
                        // Recording the key lets the later DOWNLOADED, CANCELLED or ERROR handler
                        // tell whether this service must release a count for it. The set keeps one
                        // entry when DOWNLOADING arrives more than once.
                        addPendingDownload(key);
                        broadcastDownloading(key, path);
                    }
                }
                return;
            }

            if ("com.pridetia.britishradio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.pridetia.britishradio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (sameFile || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.pridetia.britishradio.extra.TO_PATH");
                        cacheMap.setFlag(key, true);
                        cacheMap.setState(key, CacheState.DOWNLOADED);

                        // The caller's PendingIntent is sent only when the download asked for
                        // autoplay. A cancelled PendingIntent is dropped so that the rest of the
                        // completion handling still runs.
                        boolean autoplay = intent.getBooleanExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Ignore.
                                }
                            }
                        }

                        // This must be read before removePendingDownload clears the key. It is
                        // true for the current file whatever the pending set holds, and for
                        // another file only if the key was pending. For example, sameFile false
                        // and key pending gives true, and sameFile false and key not pending gives
                        // false.
                        boolean isPending = ((!sameFile) && (!isPending(key))) ? false : true;
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        if (isPending) {
                            // Releasing the count only in those cases keeps one decrement per
                            // started download. When the count reaches zero, the map is saved if
                            // changed and the foreground notification is removed.
                            decrementActiveCount();
                        }
                    }

                    // This check sits outside the block above, so it also runs when the current
                    // map lacks the key. A download stamped with another cache file is written
                    // into that file by AudioCacheUpdater. Its SAVED, CANCELLED and ERROR replies
                    // arrive at AudioCacheUpdaterReceiver.
                    if (!sameFile) {
                        String path = intent.getStringExtra("com.pridetia.britishradio.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("com.pridetia.britishradio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras go first and the explicit puts after them,
                                // so the names used by the updater take precedence.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.pridetia.britishradio.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.pridetia.britishradio.extra.KEY", key);
                            updateIntent.putExtra("com.pridetia.britishradio.extra.PATH", path);
                            // From Android O on, an app in the background must use
                            // startForegroundService to start a service. Older versions use a
                            // plain start.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(updateIntent); else startService(updateIntent);
                        }

                    }

                }
                return;
            }

            if ("com.pridetia.britishradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.pridetia.britishradio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (sameFile || cacheMap.hasItem(key)) {
                        long progress = intent.getLongExtra("com.pridetia.britishradio.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.pridetia.britishradio.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.pridetia.britishradio.extra.TO_PATH");
                        if (path == null) {
                            path = "";
                        }
                        // The display name is the text after the last '/', or after the last '\\'
                        // when there is no '/'. For example, "/cache/show.mp3" gives "show.mp3", a
                        // path with no separator is shown whole, and a missing path gives "".
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        String displayName = (pos >= 0) ? path.substring(pos + 1) : path;

                        // The shared builder is reused, so only the text and progress change
                        // between updates. The byte counts are narrowed to int for the progress
                        // bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // This uses the same id passed to startForeground, so progress replaces
                        // the foreground notification in place rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.pridetia.britishradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pridetia.britishradio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (sameFile || cacheMap.hasItem(key)) {
                        // The state is set for any matching key, but the count is released only
                        // for the current file or a key still pending. This mirrors the DOWNLOADED
                        // branch.
                        cacheMap.setState(key, CacheState.CANCELLED);
                        if (sameFile || isPending(key)) {
                            removePendingDownload(key);
                            decrementActiveCount();
                        }
                    }
                }
                return;
            }

            if ("com.pridetia.britishradio.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pridetia.britishradio.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (sameFile || cacheMap.hasItem(key)) {
                        cacheMap.setState(key, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // The downloader's message is sent in the FILE extra, whereas
                            // broadcastErrorMessage puts the key in FILE and the message in
                            // ERROR_MESSAGE. Listeners must handle both layouts.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pridetia.britishradio.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.pridetia.britishradio.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            broadcastError();
                        }
                        if (sameFile || isPending(key)) {
                            removePendingDownload(key);
                            decrementActiveCount();
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Only the save named in savingFilename is acted on. Each outcome clears savingFilename so
     * that saveCache accepts that name again, and then requests a load of pendingFilename when it
     * is non-empty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pridetia.britishradio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pridetia.britishradio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping lastLoadTime at save time makes hasChanges false until a later
                    // change moves lastChangeTime past it. The saved state then counts as the
                    // baseline.
                    lastLoadTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            if ("com.pridetia.britishradio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pridetia.britishradio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            if ("com.pridetia.britishradio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pridetia.britishradio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles loader replies in two modes. Replies with MERGE_AND_DELETE fold another cache file
     * into the current one. Plain replies complete a load of the current file, and plain replies
     * for any other file are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pridetia.britishradio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pridetia.britishradio.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.pridetia.britishradio.extra.MERGE_AND_DELETE", false)) {
                        boolean wasMerged = false;
                        // A merge reply for the current file itself is skipped. mergeAndDelete
                        // never requests that case either.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap newCacheMap = getCacheMap(filename);
                            if (newCacheMap != null) {
                                // The listeners are attached before the loaded map replaces the
                                // current one, so status and delete callbacks from it reach this
                                // service.
                                newCacheMap.mapListener = mapListener;
                                newCacheMap.statusListener = statusListener;
                                boolean isDifferent = newCacheMap != cacheMap;
                                if (isDifferent && cacheMap != null) {
                                    // The current map's entries are merged into the loaded map,
                                    // which then becomes the current map and is registered under
                                    // the current file name, not its own.
                                    newCacheMap.mergeFrom(cacheMap);
                                }
                                cacheMap = newCacheMap;
                                registerCacheMap(currentFilename, cacheMap);
                                // The merged source file is removed from app-private storage on a
                                // background task, and its result is ignored.
                                File deleteFile = getFileStreamPath(filename);
                                String deleteFilePath = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    task.execute(deleteFilePath);
                                }
                                // The "notfound_" flag set here makes later mergeAndDelete calls
                                // skip this file, so a file already merged is not requested again.
                                markFileNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                wasMerged = true;
                            }
                        }

                        if (wasMerged) {
                            // Moving lastChangeTime forward makes hasChanges true, so the next
                            // save writes the merged content under the current file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }

                    else if (filename.equals(currentFilename)) {
                        // loadingFilename is cleared only after switchCache. If switchCache misses
                        // the registry and calls loadFile again, loadFile sees the same name still
                        // loading and returns without starting a second load.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // After a load, lastChangeTime is later than lastLoadTime, so hasChanges
                        // reports true until the next successful save.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }

                }
                return;
            }

            if ("com.pridetia.britishradio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pridetia.britishradio.extra.FILENAME");
                // Clearing loadingFilename lets a later loadFile call request the same file again.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            if ("com.pridetia.britishradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.pridetia.britishradio.extra.FILENAME");

                // A missing file during a merge is only recorded in preferences, and no error is
                // broadcast. markFileNotFound ignores a null or empty name.
                boolean mergeAndDelete = intent.getBooleanExtra("com.pridetia.britishradio.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.pridetia.britishradio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pridetia.britishradio.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.pridetia.britishradio.extra.MERGE_AND_DELETE", false);

                // Merge loads never set loadingFilename, so their errors are dropped here. Only an
                // error for the load in flight is reported and cleared.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }

        }
    }

    /**
     * Receives the outcome of SET_DOWNLOADED requests, which are started for downloads that belong
     * to a cache file other than the current one. A key's count is released at most once, by
     * whichever handler still finds it pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pridetia.britishradio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pridetia.britishradio.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.pridetia.britishradio.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Ignore.
                            }
                        }
                    }

                    if (isPending(key)) {
                        removePendingDownload(key);
                        // DOWNLOADED is broadcast on both branches. The branches differ only in
                        // whether a pending count is released.
                        broadcastDownloaded(key, path);
                        decrementActiveCount();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            if ("com.pridetia.britishradio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pridetia.britishradio.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        decrementActiveCount();
                    }
                }
                return;
            }

            if ("com.pridetia.britishradio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pridetia.britishradio.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        decrementActiveCount();
                    }
                }
                return;
            }
        }
    }




    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Holds the file whose plain load is in flight, or "" when there is none. loadFile uses it to
     * drop duplicate requests, and the loader receiver reacts only to replies that name it.
     */
    private String loadingFilename;
    /**
     * Holds the file being saved, or "" when there is none. saveCache refuses to start a second
     * save of the same name while this is set.
     */
    private String savingFilename;
    /**
     * Counts downloads started and not yet finished. It never goes below zero, and reaching zero
     * triggers a save if needed and the end of foreground mode.
     */
    private int activeCount;
    /**
     * Created on first add and reset to null once empty, so every reader goes through isPending,
     * which treats null as empty.
     */
    private Set<String> pendingKeys;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Names the cache file that cacheMap belongs to, and stays "" until a file is selected. It is
     * stamped into download and cancel intents so that broadcasts can be matched back with
     * sameFile.
     */
    private @NonNull String currentFilename = "";
    private @NonNull String pendingFilename = "";
    private @Nullable CacheSession.Listener listener;
    /**
     * Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast with a
     * localized message naming the path.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted == true) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * This field is replaced whenever the cache file changes and set to null in onDestroy, which
     * is why the public accessors check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * hasChanges compares lastChangeTime with lastLoadTime. lastChangeTime moves on status
     * changes, loads and merges, and lastLoadTime moves only when a save succeeds.
     */
    private long lastChangeTime;
    private long lastLoadTime;
    /**
     * Attached to each map made current. It stamps lastChangeTime before broadcasting, so any
     * reported change also makes the next conditional save run.
     */
    private @Nullable CacheSession.Listener statusListener = new CacheSession.Listener() {
        @Override
        public final void onStatusChanged(String key, CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Static, so it outlives any single service instance, and keyed by cache file name. It is
     * created lazily on the first registration.
     */
    private static @Nullable Map<String, AudioCacheMap> cacheMaps;
    /**
     * The filename and map checks keep null out of the ConcurrentHashMap, which rejects null keys
     * and values. Passing a null map removes the entry, and an empty name is ignored.
     */
    public static void registerCacheMap(@Nullable String filename, @Nullable AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when the name has no entry.
     */
    public static @Nullable AudioCacheMap getCacheMap(@Nullable String filename) {
        AudioCacheMap result;
        if (filename != null && filename.length() > 0) {
            result = (cacheMaps != null ? cacheMaps.get(filename) : null);
        }
        else {
            result = null;
        }
        return result;
    }

    private void saveIfChanged() {
        if (hasChanges()) {
            saveCache(currentFilename, cacheMap);
        }
    }

    /**
     * Writes "notfound_" plus the file name, for example "notfound_radio.cache", into the private
     * "AudioCacheService" preferences. apply persists the value asynchronously.
     */
    private static void markFileNotFound(@NonNull Context context, @Nullable String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Has two cases. On a registry miss, a fresh map is created, seeded from the old one when
     * merge is set, registered and filled by a load request. On a hit, the registered map is
     * reused, its listeners are reattached, and the current map is merged in when merge is set and
     * the maps differ.
     */
    private void switchCache(@Nullable String filename, boolean merge) {
        AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(filename);

        if (newCacheMap == null) {
            AudioCacheMap oldCacheMap = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            if (merge && oldCacheMap != null) {
                cacheMap.mergeFrom(oldCacheMap);
            }
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            newCacheMap.mapListener = mapListener;
            newCacheMap.statusListener = statusListener;
            boolean isDifferent = newCacheMap != cacheMap;

            if (merge && cacheMap != null && isDifferent) {
                newCacheMap.mergeFrom(cacheMap);
            }

            cacheMap = newCacheMap;
        }

        // currentFilename is set after the load request, but before its asynchronous LOADED reply,
        // which the loader receiver matches against this name.
        currentFilename = filename;
    }

    private boolean hasChanges() {
        return (lastChangeTime > lastLoadTime);
    }

    /**
     * Built once and reused, so every progress update keeps the same title, icon and ongoing,
     * alert-once behaviour.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext()) {
                        // The 25.3.1 builder has no channel: from Android O on, the notification is rebuilt on "audio_cache".
                        @Override
                        public Notification build() {
                            Notification notification = super.build();
                            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? Notification.Builder.recoverBuilder(mContext, notification).setChannelId("audio_cache").build() : notification;
                        }
                    }
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Example: with two downloads running, the first end takes the count from 2 to 1, and the
     * second takes it to 0, which saves if changed and calls stopForeground(true) to remove the
     * notification.
     */
    private void decrementActiveCount() {
        if (activeCount > 0) {
            activeCount--;
        }
        if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private void incrementActiveCount() {
        activeCount++;
    }

    /**
     * A save is skipped for an empty name, a null map, or a name already being saved. The intent
     * carries only the file name, so the map is registered under that name first and
     * savingFilename is set before the saver starts.
     */
    private void saveCache(@Nullable String filename, @Nullable AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(filename, map);
            intent.putExtra("com.pridetia.britishradio.extra.FILENAME", filename);
            savingFilename = filename;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent); else startService(intent);
        }
    }

    private void addPendingDownload(@Nullable String key) {
        if (pendingKeys == null) {
            pendingKeys = new ArraySet<>();
        }
        pendingKeys.add(key);
    }

    private void removePendingDownload(@Nullable String key) {
        if (pendingKeys != null) {
            pendingKeys.remove(key);
            if (pendingKeys.isEmpty()) {
                pendingKeys = null;
            }
        }
    }

    @Override
    public final void setItemStatus(final @NonNull String key, final @NonNull CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    @Override
    public final void setItemProgress(final @NonNull String key, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemFlag(final @NonNull String key, final boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Reselecting the current file does nothing. With no file chosen yet, the switch merges so
     * that entries created before any selection carry over. Otherwise the old map is registered
     * and saved under its own name, and the switch runs without merging.
     */
    @Override
    public final void selectFile(final @NonNull String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    // Same file as current, ignore.
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                registerCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename, cacheMap);
            }

            // This is also reached when cacheMap is null. Nothing is saved then, and the switch
            // never merges.
            switchCache(filename, false);
        }
    }

    /**
     * A plain download does not overwrite, does not autoplay and passes no PendingIntent.
     */
    public final boolean downloadFile(@NonNull final String uri) {
        return startDownload(uri, false, false, null);
    }

    final boolean isPending(@Nullable String key) {
        return (pendingKeys != null && key != null && pendingKeys.contains(key));
    }

    /**
     * Returns true when the key is already pending, is already cached with its file present, or a
     * download was started. It returns false for a missing map, an empty URI, or when caching is
     * not allowed.
     */
    public final boolean startDownload(final @NonNull String uri, boolean overwrite, boolean autoplay, final @Nullable PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        final Notification notification = getNotificationBuilder().setContentText("").build();

        // The count goes up before startForeground, and every path past the pending check has
        // already incremented it. A path that starts no download counts it down again.
        incrementActiveCount();

        // Each call past the pending check enters foreground mode. On an early exit,
        // decrementActiveCount leaves it again once the count drops to zero. Example: count 0,
        // already cached, gives 1 and then 0, followed by stopForeground.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            decrementActiveCount();
            return false;
        }

        if (! overwrite) {
            // We have item and file.
            if (cacheMap.isCached(uri)) {
                String path = cacheMap.getFilePath(uri);
                File file = new File(path);
                // When the map says cached but the file is gone from disk, the download goes ahead
                // and fetches it again.
                if (file.exists()) {
                    cacheMap.setState(uri, CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    decrementActiveCount();
                    return true;
                }
            }
        }

        if (! CacheSettings.isCachingAllowed()) {
            decrementActiveCount();
            return false;
        }

        // The item is marked QUEUED before any download starts, so cancelDownload already accepts
        // it.
        cacheMap.setState(uri, CacheState.QUEUED);

        File dirFile = new File(cacheMap.getDirectory());
        dirFile.mkdirs();

        // The path from makeFilePath is stored in the map, and TO_PATH is then read back with
        // getFilePath, so the downloader writes to the path the map records.
        final String path = cacheMap.makeFilePath(uri);
        cacheMap.setPath(uri, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", uri);
        intent.putExtra("com.pridetia.britishradio.extra.TO_PATH", cacheMap.getFilePath(uri));
        String accept = "audio/*";
        intent.putExtra("com.pridetia.britishradio.extra.ACCEPT_HEADER", accept);
        intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", autoplay);
        // Stamping the cache file lets the receivers tell this download's broadcasts apart from
        // those of another file, even if the user switches files mid-download.
        intent.putExtra("com.pridetia.britishradio.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.pridetia.britishradio.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.pridetia.britishradio.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.pridetia.britishradio.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // The key is recorded as pending right after the download service is asked to start. The
        // later DOWNLOADING broadcast adds it again without creating a duplicate.
        addPendingDownload(uri);

        return true;
    }

    public final void cancelDownload(@Nullable String key) {
        if (cacheMap == null) {
            return;
        }
        if (key == null || key.length() <= 0) {
            return;
        }
        CacheState state = cacheMap.getState(key);
        // A cancel is sent only for QUEUED or DOWNLOADING items. The state does not change here,
        // and the CANCELLED broadcast from the downloader sets it and releases the count.
        if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.pridetia.britishradio.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", key);
            cancelIntent.putExtra("com.pridetia.britishradio.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.pridetia.britishradio.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(cancelIntent);
        }
    }


    /**
     * Returns true whenever the item is cached and caching is allowed, whatever the outcome of the
     * background delete. That outcome is reported only through DELETED or ERROR broadcasts.
     */
    public final boolean deleteCachedFile(@Nullable final String key) {
        if (cacheMap == null) {
            return false;
        }
        if (key == null || key.length() <= 0) {
            return false;
        }

        if (! CacheSettings.isCachingAllowed()) {
            return false;
        }

        if (cacheMap.isCached(key)) {
            final String path = cacheMap.getFilePath(key);
            boolean result = false;
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setFlag(key, false);
                                cacheMap.setState(key, CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                }
                else {
                    cacheMap.setFlag(key, false);
                    cacheMap.setState(key, CacheState.READY);
                }
            }
            result = true;

            return result;
        }
        return false;
    }

    /**
     * After onDestroy, when cacheMap is null, these accessors return empty values instead of
     * failing: an empty item, false, or "".
     */
    public final @NonNull CacheItem getItem(@Nullable String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(@Nullable String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        else {
            return false;
        }
    }

    public final boolean isCached(@Nullable String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        else {
            return false;
        }
    }

    public final @NonNull String getFilePath(@Nullable String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        else {
            return "";
        }
    }

    /**
     * A request for a name already loading is ignored. loadingFilename is set before the loader
     * starts, so a reply can only match the latest request.
     */
    final void loadFile(final @Nullable String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.pridetia.britishradio.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * A merge is requested only if earlier attempts did not mark the file as not found or merged,
     * and the file is not the current one. The loader receiver branches on the same
     * MERGE_AND_DELETE flag when the reply comes back.
     */
    public final void mergeAndDelete(final @NonNull String filename) {
        if (filename.length() <= 0) {
            return;
        }

        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        boolean loading = filename.equals(currentFilename);

        boolean readyToMerge = (! notFound) && (! loading);

        if (readyToMerge) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pridetia.britishradio.extra.FILENAME", filename);
            intent.putExtra("com.pridetia.britishradio.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }

    }

    /**
     * Every AudioCache broadcast below goes through LocalBroadcastManager, so only receivers in
     * this process get it. Each one adds CATEGORY_DEFAULT.
     */
    final void broadcastLoaded(@NonNull String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pridetia.britishradio.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pridetia.britishradio.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(@NonNull String key, @Nullable String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pridetia.britishradio.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.pridetia.britishradio.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(@NonNull String key, @Nullable String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pridetia.britishradio.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.pridetia.britishradio.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastSaved(@NonNull String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pridetia.britishradio.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pridetia.britishradio.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(@NonNull String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pridetia.britishradio.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pridetia.britishradio.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This sends an empty FILE extra, so listeners get no key or message for the failure.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pridetia.britishradio.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pridetia.britishradio.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The key goes in FILE and the text in ERROR_MESSAGE. A null message is still sent as an
     * extra.
     */
    final void broadcastErrorMessage(@NonNull String key, @Nullable String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pridetia.britishradio.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.pridetia.britishradio.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastAlreadyInCache(@NonNull String key, @Nullable String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pridetia.britishradio.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.pridetia.britishradio.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(@NonNull String key, @Nullable String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pridetia.britishradio.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.pridetia.britishradio.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The state is sent by enum name, so a listener can turn it back with CacheState.valueOf.
     */
    final void broadcastStatusChange(@NonNull String key, @NonNull CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pridetia.britishradio.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pridetia.britishradio.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.pridetia.britishradio.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Assigned in onCreate, and used for every receiver registration and every outgoing broadcast.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public @NonNull IBinder onBind(Intent intent) {
        // Each bind returns a new binder around this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The "audio_cache" channel must exist before any notification is posted on Android O and
        // later. Its id matches the one getNotificationBuilder's build override applies. Low
        // importance, a secret lockscreen, no badge, no lights and no vibration keep progress
        // quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already creates a map. It is replaced only when it is null or the
        // shared EMPTY instance, so listeners are never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null. onDestroy resets the fields
        // after unregistering, so a later onCreate registers them again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pridetia.britishradio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pridetia.britishradio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pridetia.britishradio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pridetia.britishradio.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pridetia.britishradio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pridetia.britishradio.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pridetia.britishradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pridetia.britishradio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pridetia.britishradio.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pridetia.britishradio.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pridetia.britishradio.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Dispatches on the intent's action. Save and load requests without a file name fall back to
     * the current file. START_NOT_STICKY tells the system not to recreate the service after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.pridetia.britishradio.AudioCache.action.START")) {
            // Nothing to do.
        }

        else if (action.equals("com.pridetia.britishradio.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.pridetia.britishradio.extra.FILENAME");
            if ((filename == null || filename.length() <= 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.pridetia.britishradio.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a save runs only when lastChangeTime is later than
            // lastLoadTime. Otherwise it always runs.
            if ((! onlyIfChanged) || hasChanges()) {
                saveCache(filename, cacheMap);
            }
        }

        else if (action.equals("com.pridetia.britishradio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pridetia.britishradio.extra.FILENAME");
            if ((filename == null || filename.length() <= 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        }

        else if (action.equals("com.pridetia.britishradio.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        }

        else if (action.equals("com.pridetia.britishradio.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.pridetia.britishradio.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.pridetia.britishradio.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }

        else if (action.equals("com.pridetia.britishradio.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.pridetia.britishradio.extra.FROM_URI");
            deleteCachedFile(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first so that no late broadcast touches the map while it
        // is being saved and detached.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // saveCache registers the map under the current name before cacheMap is cleared below, so
        // the saver can still reach it by that name.
        saveIfChanged();

        // Detaching the listeners stops a map that stays in the static registry from calling back
        // into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

}
