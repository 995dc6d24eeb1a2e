/*
 * Lists the calls a bound screen makes on the audio cache. AudioplayerActivity selects a file with
 * selectFile once connected, downloads, cancels or deletes per track URI, and reads hasCachedFile
 * and getCachePath to fill in each track's path.
 */
package com.renvolor.djharusnyaaku;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on the audio cache (AudioCacheService, through LocalBinder).
 */
public interface AudioCacheManager {
    void selectFile(String filename);

    void startMergeAndDelete(String filename);

    boolean download(String uri);

    boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    boolean deleteCache(String uri);

    CacheItem getCacheItem(String uri);

    /**
     * AudioplayerActivity checks this before setItemProgress, so progress for URIs the cache does
     * not track is ignored.
     */
    boolean isTracked(String uri);

    boolean hasCachedFile(String uri);

    String getCachePath(String uri);

    String getCacheFileName(String uri);

    String getCacheDirectory();

    void setItemProgress(String uri, int progress);

    void setItemProgressState(String uri, int progress, CacheItem.Status status);

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemFlag(String uri, boolean value);
}
