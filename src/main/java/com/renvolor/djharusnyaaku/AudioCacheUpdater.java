package com.renvolor.djharusnyaaku;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes a finished download (KEY, at PATH) into the cache file AUDIO_CACHE_FILENAME, other than
 * the one AudioCacheService has selected, then broadcasts SAVED or ERROR with the extras of the
 * request. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_FILENAME = "com.renvolor.djharusnyaaku.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.renvolor.djharusnyaaku.extra.KEY";
    private static final String EXTRA_PATH = "com.renvolor.djharusnyaaku.extra.PATH";
    private static final String BROADCAST_PREFIX = "com.renvolor.djharusnyaaku.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            // A map still held in memory is updated too, so its next save keeps the download.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
        stopForeground(true);
    }
}
