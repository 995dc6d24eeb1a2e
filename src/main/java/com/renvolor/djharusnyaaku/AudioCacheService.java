/*
 * Keeps one in-memory AudioCacheMap current, under the name in currentFilename, and a static
 * registry of maps by file name that registerCache and getCache share beyond this instance. Bound
 * clients, through AudioCacheManager, and start intents change the current map and start helper
 * services: FileDownloader for downloads, AudioCacheLoader and AudioCacheSaver to read and write
 * cache files, and AudioCacheUpdater to record a download that finished for a file that is no
 * longer current. Results come back as local broadcasts to four inner receivers, which update item
 * status, release the shared download notification and re-broadcast AudioCache.broadcast.* events.
 * Status changes stamp lastChangeTime and finished saves stamp lastSaveTime; comparing the two
 * decides whether a save is started. savingFilename and loadingFilename block a second saver or
 * loader for the same name until its result broadcast clears them.
 */
package com.renvolor.djharusnyaaku;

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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Background service that manages the AudioCacheMap and provides methods to
 * download audio tracks from the network, and save/load the cache
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Creates the notification channel in onCreate and replaces the download notification with
     * each PROGRESS update.
     */
    private NotificationManager notificationManager;
    /**
     * URIs whose download this service queued or saw reported as DOWNLOADING. Created on first add
     * and set back to null once emptied, so null and empty mean the same here.
     */
    private Set<String> pendingDownloads;
    /**
     * Set in onCreate. Every broadcast method and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Built once and reused, so each PROGRESS update only changes text and progress on the same
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name under which currentCache is registered and saved. It stays empty until the first
     * selectFile, and that empty value is what lets the first selection keep the existing
     * in-memory map.
     */
    private String currentFilename = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Both hold System.currentTimeMillis values and start at 0. A change stamped later than the
     * last save means unsaved edits.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Number of started downloads still holding the foreground notification. It goes up once per
     * enqueued download and down once per finished, cancelled or failed one.
     */
    private int activeDownloads;
    /**
     * Name whose saver is running, or empty. startSaver refuses a second save under the same name,
     * and the saver receiver drops results for any other name.
     */
    private String savingFilename;
    /**
     * Name whose loader is running, or empty. Results for other names are dropped by the loader
     * receiver, except merge-and-delete results.
     */
    private String loadingFilename;
    /**
     * A load to start once the running save reports back. startLoader clears it when it starts
     * that same name.
     */
    private String pendingLoadFilename = "";
    /**
     * When non-null, statusListener also passes each status change on to it, after the broadcast.
     */
    private CacheListener listener;

    /**
     * Handed to every map made current. It turns a map's delete report into a DELETED broadcast on
     * success, or an ERROR broadcast with the item URI as FILE.
     */
    private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already set here but
     * statusListener, declared later, is still null. That is why onCreate and setCurrentFile
     * attach statusListener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Static, so the registry outlives one service instance. ConcurrentHashMap rejects null keys
     * and values, which is why registerCache checks the name and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // Default maximum cache size
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call counts one more active download. startForeground reuses the same notification id,
     * so all downloads share one notification, and decrementActiveDownloads removes it when the
     * count returns to zero.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Called when a download finishes for a cache file other than the current one. The
     * downloader's extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT go along to the
     * updater. The three puts after them overwrite any extra of the same name.
     */
    private void startUpdater(String filename, String fromUri, String toPath,
                              Intent downloaderIntent) {
        // If any of the three values is empty, no updater is started and that download is not
        // recorded in the other file.
        if (filename == null || filename.isEmpty() ||
                fromUri == null || fromUri.isEmpty() ||
                toPath == null || toPath.isEmpty()) {
            return;
        }
        Intent intent = new Intent(
                "com.renvolor.djharusnyaaku.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (downloaderIntent != null) {
            intent.putExtras(downloaderIntent.getExtras());
        }
        intent.putExtra("com.renvolor.djharusnyaaku.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.renvolor.djharusnyaaku.extra.KEY", fromUri);
        intent.putExtra("com.renvolor.djharusnyaaku.extra.PATH", toPath);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * An empty name is ignored and a null map removes the entry. For example, registerCache("a",
     * null) removes "a", while registerCache("", map) does nothing.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cache == null) {
            cacheMaps.remove(filename);
        }
        else {
            cacheMaps.put(filename, cache);
        }
    }

    /**
     * Returns null for an empty name, before anything was ever registered, or when no map is held
     * under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 ||
                cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    // Marks an audio cache file as not found, to avoid unnecessary loads in the future
    private static void markNotFound(Context context, String filename) {
        // The flag is stored as "notfound_" plus the name in the private preferences file
        // "AudioCacheService", and startMergeAndDelete reads it from there. apply() writes it in
        // the background.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences preferences =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_"+filename, true);
        editor.apply();
    }

    /**
     * Registers the map before starting the saver, because the intent carries only the file name.
     * savingFilename is set before the start, so a repeat request for the same name is dropped
     * until the saver receiver clears it.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }
        // A save for this name is already running; its SAVED, CANCELLED or ERROR broadcast clears
        // savingFilename. A different name instead replaces savingFilename, and the earlier
        // saver's result is then ignored.
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.renvolor.djharusnyaaku.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no registered map, a placeholder becomes current and a loader is started: a fresh map,
     * or on the first selection (selectMatching true) the in-memory map itself. The LOADED
     * broadcast calls this again with selectMatching true. If a different map is registered under
     * the name by then, the placeholder's entries, including status changes made while loading,
     * are merged into it.
     */
    private void setCurrentFile(String filename, boolean selectMatching) {
        // Looks the name up in the shared registry first; a map found there skips the loader
        // completely.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            if (!selectMatching || currentCache == null) {
                currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            }
            // Attaching statusListener makes this map's status changes stamp lastChangeTime and go
            // out as STATUS_CHANGE broadcasts.
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            startLoader(filename);
        }
        else {
            // A map taken from the registry keeps whatever listeners it had before. Reattaching
            // both here sends its deletes and status changes through this service.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (selectMatching) {
                if (currentCache != null && cache != currentCache) {
                    cache.merge(currentCache);
                }
            }
            // From here on every AudioCacheManager call acts on this map.
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Handles a loader result that was requested with MERGE_AND_DELETE. For a current "a" and a
     * loaded "b": b's registered map takes in a's entries, becomes current and is registered under
     * "a". The file "b" is then deleted from the app's private files directory, "notfound_b" is
     * set and "b" leaves the registry. Returns true only when a map was registered under the
     * loaded name.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        if (filename.equals(currentFilename)) {
            return false;   // Didn't do anything yet
        }
        AudioCacheMap cache = getCache(filename);
        if (cache != null) {
            if (cache != null) {
                cache.deleteListener = deleteListener;
                cache.statusListener = statusListener;
                if (cache != currentCache && currentCache != null) {
                    cache.merge(currentCache);
                }
                currentCache = cache;
                // Registered under the current name, so later saves of currentFilename write the
                // merged map.
                registerCache(currentFilename, currentCache);
            }

            // getFileStreamPath resolves the bare name inside the app's private files directory.
            // Deletion runs in a background task, and its result is not used.
            File file = getFileStreamPath(filename);
            final String path = file.getAbsolutePath();
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                    }
                }).execute(path);
            }
            // Marks the name so that startMergeAndDelete no longer asks the loader for it.
            markNotFound(this, filename);
            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                cacheMaps.remove(filename);
            }
            return true;
        }
        return false;
    }

    /**
     * Used when the last active download ends and in onDestroy. It always saves currentCache under
     * currentFilename.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.renvolor.djharusnyaaku.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvolor.djharusnyaaku.extra.FROM_URI", uri);
        intent.putExtra("com.renvolor.djharusnyaaku.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, a change at 5000 and a save at 4000 gives true, and the next SAVED moves
     * lastSaveTime past 5000. With both still at 0, a new service reports no change.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate. setOnlyAlertOnce keeps
     * repeated progress updates from alerting again, and setOngoing keeps the user from swiping
     * the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Removing a URI that is not in the set does nothing. Nulling the emptied set lets
     * isPendingDownload return false at once.
     */
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * The count is clamped at 0, so an extra release cannot push it negative. Example: with two
     * downloads running, the first finish brings it to 1 and the notification stays. The second
     * brings it to 0, which starts a save if anything changed and removes the notification.
     */
    private void decrementActiveDownloads() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);   // true = remove notification
        }
    }

    /**
     * Takes the text after the last '/', or after the last '\' only when there is no '/'. For
     * example, "/x/y/track.mp3" gives "track.mp3", "C:\a\b.mp3" gives "b.mp3", a name with neither
     * separator comes back unchanged, and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            return path.substring(pos+1);
        }
        return path;
    }

    /**
     * The map written is always currentCache, whatever name is passed in.
     */
    private void saveToCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * ArraySet ignores duplicates, so adding a URI both here and on its DOWNLOADING broadcast
     * leaves one entry.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Starts a plain (not foreground) loader and records the name, so a repeat request is dropped
     * until LOADED for the current file, or CANCELLED, FILE_NOT_FOUND or ERROR, clears
     * loadingFilename.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.renvolor.djharusnyaaku.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
        }
    }

    /**
     * These setItem* methods forward to currentCache only, so after onDestroy has cleared it they
     * do nothing.
     */
    @Override
    public final void setItemProgress(String uri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setItemProgressState(String uri, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressState(uri, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(uri, status);
        }
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.renvolor.djharusnyaaku.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvolor.djharusnyaaku.extra.FROM_URI", uri);
        intent.putExtra("com.renvolor.djharusnyaaku.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setItemFlag(String uri, boolean value) {
        if (currentCache != null) {
            currentCache.setFlag(uri, value);
        }
    }

    /**
     * Returns true when the request is handled: already pending, already on disk, or just queued.
     * It returns false when nothing was started: no map, an empty URI, or no network. A cached
     * entry whose file is missing from disk is downloaded again.
     */
    @Override
    public final boolean enqueueDownload(String uri, boolean overwrite,
                                   boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(uri)) {
            return true;    // Already downloading
        }
        if (currentCache == null || uri == null || uri.length() <= 0) {
            return false;   // Download not complete
        }
        // With overwrite false and the file present, the item becomes READY and ALREADY_IN_CACHE
        // is sent, without any network check.
        if (!overwrite && currentCache.hasCachedFile(uri)) {
            String path = currentCache.getCachePath(uri);
            File file = new File(path);
            if (file.exists()) {
                currentCache.setStatus(uri, CacheItem.Status.READY);
                broadcastAlreadyInCache(uri, path);
                return true;    // Download complete
            }
        }
        // Respond to availability/non-availability of network
        if (!NetworkUtils.isOnline()) {
            return false;   // Download not complete
        }
        // QUEUED is set before the downloader starts, so cancelDownload can already cancel this
        // item.
        currentCache.setStatus(uri, CacheItem.Status.QUEUED);

        // Enqueue download
        File dirFile = new File(currentCache.getDirectory());
        // mkdirs returns false when the directory already exists, and its result is not checked.
        dirFile.mkdirs();
        // The allocated path is stored on the item, and TO_PATH reads it back through
        // getCachePath.
        String path = currentCache.allocatePath(uri);
        currentCache.setPath(uri, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.renvolor.djharusnyaaku.extra.FROM_URI", uri);
        intent.putExtra("com.renvolor.djharusnyaaku.extra.TO_PATH", currentCache.getCachePath(uri));
        intent.putExtra("com.renvolor.djharusnyaaku.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.renvolor.djharusnyaaku.extra.AUTOPLAY", autoplay);
        // Receivers compare this name with currentFilename to tell whether a result belongs to the
        // current map, even after a file switch.
        intent.putExtra("com.renvolor.djharusnyaaku.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.renvolor.djharusnyaaku.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.renvolor.djharusnyaaku.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.renvolor.djharusnyaaku.extra.OVERWRITE", false);    // We already checked, above
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.renvolor.djharusnyaaku.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
        // The notification starts with empty text until the first PROGRESS broadcast fills in the
        // file name. It goes to the foreground before the downloader is started.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(notification);
        startService(intent);
        // Added after the start. A DOWNLOADING broadcast for this URI adds it again, which does no
        // harm.
        addPendingDownload(uri);
        return true;    // Download not complete
    }

    @Override
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.renvolor.djharusnyaaku.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvolor.djharusnyaaku.extra.FROM_URI", uri);
        intent.putExtra("com.renvolor.djharusnyaaku.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        // Tell listeners of a generic error
        Intent intent = new Intent();
        intent.setAction("com.renvolor.djharusnyaaku.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvolor.djharusnyaaku.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void startMergeAndDelete(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        boolean isMarkedNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences =
                    getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                isMarkedNotFound = preferences.getBoolean("notfound_"+filename, false);
            }
        }
        if (!isMarkedNotFound && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.renvolor.djharusnyaaku.extra.FILENAME", filename);
            intent.putExtra("com.renvolor.djharusnyaaku.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * FILE carries whatever name the caller passes: an item URI for download and delete errors.
     */
    final void broadcastErrorMessage(String name, String message) {
        // Tell listeners of a specific error
        Intent intent = new Intent();
        intent.setAction("com.renvolor.djharusnyaaku.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvolor.djharusnyaaku.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.renvolor.djharusnyaaku.extra.FILE", name);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void selectFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (currentCache != null) {
            if (filename.equals(currentFilename)) {
                return; // No need to do anything: we are already set to the right info
            }
            if (currentFilename == null || currentFilename.length() <= 0) {
                setCurrentFile(filename, true);
                return;
            }
            // Registering before saving lets a later selectFile("a") take this map straight from
            // the registry without loading.
            registerCache(currentFilename, currentCache);
            saveToCache(currentFilename);
        }
        setCurrentFile(filename, false);
    }

    final boolean isPendingDownload(String uri) {
        // Null-safe on both the set and the URI.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    @Override
    public final boolean download(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    @Override
    public final void cancelDownload(String uri) {
        if (currentCache == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.Status status = currentCache.getStatus(uri);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.renvolor.djharusnyaaku.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.renvolor.djharusnyaaku.extra.FROM_URI", uri);
            intent.putExtra("com.renvolor.djharusnyaaku.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.renvolor.djharusnyaaku.extra.AUDIO_CACHE_FILENAME", currentFilename);

            startService(intent);
        }
    }

    @Override
    public final boolean deleteCache(String uri) {
        // True when the item has a cached file and its deletion was handled
        // False when there is no cache, no network or no cached file for the item
        if (currentCache != null && uri != null && uri.length() > 0) {
            // Checked first, so while offline no file is touched and false comes back.
            if (!NetworkUtils.isOnline()) {
                return false;
            }
            if (currentCache.hasCachedFile(uri)) {
                // An empty path still returns true with nothing changed.
                final String path = currentCache.getCachePath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Delete the file in a background task
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    currentCache.setFlag(uri, false);
                                    currentCache.setStatus(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri, path);
                                }
                                else {
                                    broadcastErrorMessage(uri,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    }
                    else {
                        // The file is already gone, so only the item is reset. No DELETED
                        // broadcast is sent in this case.
                        currentCache.setFlag(uri, false);
                        currentCache.setStatus(uri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        // With no map an empty CacheItem is returned instead of null.
        if (currentCache != null) {
            return currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String uri) {
        if (currentCache != null) {
            return currentCache.isTracked(uri);
        }
        return false;
    }

    @Override
    public final boolean hasCachedFile(String uri) {
        if (currentCache != null) {
            return currentCache.hasCachedFile(uri);
        }
        return false;
    }

    @Override
    public final String getCachePath(String uri) {
        if (currentCache != null) {
            return currentCache.getCachePath(uri);
        }
        return "";
    }

    @Override
    public final String getCacheFileName(String uri) {
        if (currentCache != null) {
            return currentCache.getCacheFileName(uri);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.renvolor.djharusnyaaku.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvolor.djharusnyaaku.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent bindingIntent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on Android O and later. This one is low importance, hidden on the
        // lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map that is missing or is the shared AudioCacheMap.EMPTY instance is replaced, so this
        // service writes only to a map of its own.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Needed because the field initializer built the first map while statusListener was still
        // null.
        currentCache.statusListener = statusListener;

        // Each receiver is registered only when its field is null. The saver and loader guards are
        // reset alongside, so no stale name blocks the first save or load.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renvolor.djharusnyaaku.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.renvolor.djharusnyaaku.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.renvolor.djharusnyaaku.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.renvolor.djharusnyaaku.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.renvolor.djharusnyaaku.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.renvolor.djharusnyaaku.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.renvolor.djharusnyaaku.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.renvolor.djharusnyaaku.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.renvolor.djharusnyaaku.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.renvolor.djharusnyaaku.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.renvolor.djharusnyaaku.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.renvolor.djharusnyaaku.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.renvolor.djharusnyaaku.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.renvolor.djharusnyaaku.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.renvolor.djharusnyaaku.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while currentCache is still set, and after savingFilename was reset to "", so the
        // duplicate-save guard cannot block this last save.
        saveIfChanged();
        if (currentCache != null) {
            // Detaching the listeners stops a map that stays in the static registry from calling
            // back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // With no current map, later bound calls return defaults or do nothing.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches by action. START and SET_ITEM only start the service and change nothing.
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // more start intents are waiting.
        final String action = intent.getAction();
        if (action.equals("com.renvolor.djharusnyaaku.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.renvolor.djharusnyaaku.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to the current file. For example, SAVE_CACHE
            // with ONLY_IF_CHANGED true, a change at 5000 and a save at 4000 saves currentCache
            // under currentFilename.
            String filename = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            if (!intent.getBooleanExtra("com.renvolor.djharusnyaaku.extra.ONLY_IF_CHANGED", false) ||
                    hasChangedSinceSave()) {
                saveToCache(filename);
            }
        }
        else if (action.equals("com.renvolor.djharusnyaaku.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With no name and no current file, startLoader gets an empty name and does nothing.
            startLoader(filename);
        }
        else if (action.equals("com.renvolor.djharusnyaaku.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.renvolor.djharusnyaaku.AudioCache.action.DOWNLOAD")) {
            enqueueDownload(
                    intent.getStringExtra("com.renvolor.djharusnyaaku.extra.FROM_URI"),
                    intent.getBooleanExtra("com.renvolor.djharusnyaaku.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.renvolor.djharusnyaaku.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.renvolor.djharusnyaaku.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.renvolor.djharusnyaaku.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.renvolor.djharusnyaaku.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles FileDownloader results. A result is applied to currentCache when it was started for
     * the current file, or when the current map tracks the URI. The active-download count is
     * released when the result belongs to the current file or its URI is pending here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the broadcast belongs to the currently selected cache file
            String filename = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = filename != null && filename.equals(currentFilename);
            if ("com.renvolor.djharusnyaaku.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Set the item status to downloading, add to pending downloads, and broadcast
                // the downloading operation
                String uri = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Adding the URI to the pending set ties a later DOWNLOADED, CANCELLED or
                    // ERROR to a counter release.
                    if (isCurrentCache || currentCache.isTracked(uri)) {
                        String path = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.TO_PATH");
                        currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.renvolor.djharusnyaaku.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.renvolor.djharusnyaaku.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.renvolor.djharusnyaaku.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // The action strings differ, so the plain if here still runs at most one branch per
            // broadcast.
            if ("com.renvolor.djharusnyaaku.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || currentCache.isTracked(uri)) {
                        String path = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.TO_PATH");
                        currentCache.setFlag(uri, true);
                        currentCache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // For another file the updater's SAVED broadcast sends the autoplay intent.
                        if (isCurrentCache && intent.getBooleanExtra("com.renvolor.djharusnyaaku.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.renvolor.djharusnyaaku.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Read before removing the URI. For the current file the counter is
                        // released even when the URI was never pending. Example: two downloads
                        // active, DOWNLOADED for the current file leaves one.
                        boolean wasPendingDownload = isCurrentCache || isPendingDownload(uri);
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, path);
                        if (wasPendingDownload) {
                            decrementActiveDownloads();
                        }
                    }
                    // The other file's data is updated through the updater. When the current map
                    // also tracks the URI, both paths run: DOWNLOADED goes out here, and the
                    // updater's SAVED broadcasts it again without a second release, because the
                    // URI has already left the pending set.
                    if (!isCurrentCache) {
                        String updaterPath = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.TO_PATH");
                        startUpdater(filename, uri, updaterPath, intent);
                    }
                }
            }
            else if ("com.renvolor.djharusnyaaku.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update AudioCacheService notification status with downloading notification
                // and mapped progress counts
                String uri = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache ||  currentCache.isTracked(uri)) {
                        // Both counts default to 0 when missing.
                        long downloadedBytes = intent.getLongExtra("com.renvolor.djharusnyaaku.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.renvolor.djharusnyaaku.extra.TOTAL_BYTES", 0);

                        // Update notification text to show the latest download's filename
                        String notificationText = "";
                        String toPath = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.TO_PATH");
                        if (toPath != null) {
                            notificationText = fileNameOf(toPath);
                        }
                        // Cast to int for setProgress(max, progress, indeterminate). For example,
                        // 1,000,000 of 4,000,000 bytes shows a quarter-full bar. Posting with the
                        // foreground notification id replaces that notification.
                        Notification notification = getNotificationBuilder()
                                .setContentText(notificationText)
                                .setProgress((int) totalBytes, (int) downloadedBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.renvolor.djharusnyaaku.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Set status to cancelled
                String uri = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || currentCache.isTracked(uri)) {
                        // Only the status changes; the flag and path stay as they were.
                        currentCache.setStatus(uri, CacheItem.Status.CANCELLED);
                    }
                    // Also for a URI queued under another file and not tracked in this one.
                    if (isCurrentCache || isPendingDownload(uri)) {
                        removePendingDownload(uri);
                        decrementActiveDownloads();
                    }
                }
            }
            else if ("com.renvolor.djharusnyaaku.FileDownloader.broadcast.ERROR".equals(action)) {
                // Set status to error and broadcast error message
                String uri = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || currentCache.isTracked(uri)) {
                        currentCache.setStatus(uri, CacheItem.Status.ERROR);
                        // The downloader's message is forwarded in ERROR_MESSAGE, with the URI as
                        // FILE. With no message, the generic error with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(uri, errorMessage);
                        }
                        else {
                            broadcastError();
                        }
                    }
                    // The same release rule as for CANCELLED.
                    if (isCurrentCache || isPendingDownload(uri)) {
                        removePendingDownload(uri);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * Only results for the name in savingFilename count; results from an earlier saver are
     * ignored. Each of the three outcomes clears savingFilename and then starts any waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvolor.djharusnyaaku.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The time of receipt is used, so any change stamped before now counts as
                    // saved, even one made while the saver ran. CANCELLED and ERROR leave
                    // lastSaveTime alone, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saverIntent = new Intent();
                    saverIntent.setAction("com.renvolor.djharusnyaaku.AudioCache.broadcast.SAVED");
                    saverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saverIntent.putExtra("com.renvolor.djharusnyaaku.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saverIntent);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.renvolor.djharusnyaaku.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Re-broadcast as AudioCache CANCELLED carrying the file name.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.renvolor.djharusnyaaku.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Used for both a cancelled save and a cancelled load, with the file name as the only extra.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.renvolor.djharusnyaaku.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvolor.djharusnyaaku.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheLoader results. Merge-and-delete results go their own way, with no check
     * against loadingFilename. An ordinary load counts only when its name is still the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvolor.djharusnyaaku.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.renvolor.djharusnyaaku.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            // Stamping a change makes the next saveIfChanged write the merged map
                            // under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // With selectMatching true, the placeholder's entries, including statuses
                        // set while loading, are merged into the loaded map, which then becomes
                        // current.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        // The load itself is stamped as a change, so the merged result is written
                        // by the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.renvolor.djharusnyaaku.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.renvolor.djharusnyaaku.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.FILENAME");
                // For a merge-and-delete request, a missing file is only remembered, so
                // startMergeAndDelete skips that name from then on.
                if (intent.getBooleanExtra("com.renvolor.djharusnyaaku.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.renvolor.djharusnyaaku.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.FILENAME");
                // Errors from merge-and-delete loads produce no broadcast and change nothing.
                if (!intent.getBooleanExtra("com.renvolor.djharusnyaaku.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache file that is not
     * current. On SAVED the autoplay intent is sent first, then DOWNLOADED goes out. The counter
     * is released only if the key is still pending, so a URI already released by the downloader
     * receiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvolor.djharusnyaaku.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.PATH");
                    if (intent.getBooleanExtra("com.renvolor.djharusnyaaku.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.renvolor.djharusnyaaku.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        decrementActiveDownloads();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.renvolor.djharusnyaaku.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR only release the counter; neither sends a broadcast of its
                // own.
                String key = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        decrementActiveDownloads();
                    }
                }
            }
            else if ("com.renvolor.djharusnyaaku.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.renvolor.djharusnyaaku.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * Attached to each map made current. Each status change stamps lastChangeTime, which marks the
     * map unsaved, and goes out as STATUS_CHANGE with the enum name in STATUS and the item's path
     * in FILE.
     */
    private final CacheListener statusListener = new CacheListener() {
        @Override
        public void onStatusChanged(String path, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.renvolor.djharusnyaaku.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.renvolor.djharusnyaaku.extra.STATUS", status.name());
            intent.putExtra("com.renvolor.djharusnyaaku.extra.FILE", path);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(path, status);
            }
        }
    };
}
