/*
 * Exercises AudioCacheService through the same routes an app uses: a bound LocalBinder for direct
 * calls, local broadcasts for results and startService intents for saving. setUp registers a
 * receiver that records the suffix of every cache broadcast and keeps ERROR intents. It then binds
 * the service and selects the index file cache_a. Audio URLs come from a TestServer that is closed
 * after each test. The last test uses AudioCacheMap directly to check which entry it drops when
 * full.
 */
package com.renvolor.djharusnyaaku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService as Android runs it: bound through LocalBinder and sent its intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions are this prefix plus a suffix such as DOWNLOADED; the receiver strips the prefix, so
     * broadcasts holds bare suffixes.
     */
    private static final String BROADCAST = "com.renvolor.djharusnyaaku.AudioCache.broadcast.";
    private static final String EXTRA = "com.renvolor.djharusnyaaku.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * ERROR intents are kept whole so tests can read the message extra of the latest one.
     */
    private final List<Intent> errors = new ArrayList<>();
    private Host host;
    private TestServer server;
    private AudioCacheManager cache;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new TestServer();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().substring(BROADCAST.length());
                broadcasts.add(name);
                if (name.equals("ERROR")) {
                    errors.add(intent);
                }
            }
        }, filter);
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // cache is set only in this callback, so the settle after bindService has to run
                // before selectFile uses it.
                service = ((LocalBinder<AudioCacheService>) binder).getService();
                cache = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.settle();
        // Gives every test a named index file that tests can switch away from and back to.
        cache.selectFile("cache_a");
        host.settle();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Queues one URL through enqueueDownload, lets it finish and returns the path the cache
     * reports for it.
     */
    private String downloaded(String url) {
        assertTrue(cache.enqueueDownload(url, false, false, null));
        host.settle();
        return cache.getCachePath(url);
    }

    @Test
    public void downloadLandsInTheCacheAndSendsTheAutoplayIntent() {
        String url = server.url("/audio/opening.mp3");
        PendingIntent autoplay = PendingIntent.getService(app, 0,
                AudioService.createPlayIntent(app, "file:///autoplay.mp3", "Opening"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(cache.enqueueDownload(url, false, true, autoplay));
        // Checked before settling: the service is already in the foreground while the download is
        // queued.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        host.settle();

        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(cache.hasCachedFile(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
        File file = new File(cache.getCachePath(url));
        assertEquals(TestServer.SIZE, file.length());
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals("file:///autoplay.mp3", host.service(AudioService.class).currentUrl);
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request finds the file in the cache, and leaves no notification behind.
        broadcasts.clear();
        assertTrue(cache.download(url));
        host.settle();
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() {
        String url = server.url("/slow/night.mp3");
        assertTrue(cache.download(url));
        // The cancel is sent only once the item reports DOWNLOADING, and the slow response is
        // released only after the cancel is delivered, so the cancel lands mid-download.
        host.settleUntil(() -> cache.getCacheItem(url).status == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(url);
        host.deliver();
        server.release();
        host.settleUntil(() -> cache.getCacheItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(cache.hasCachedFile(url));
        // No partial file may remain at the cache path.
        assertFalse(new File(cache.getCachePath(url)).exists());
    }

    @Test
    public void httpErrorsAndPagesEndInError() {
        for (String path : new String[]{"/missing/track.mp3", "/page/track.mp3"}) {
            String url = server.url(path);
            downloaded(url);
            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url).status);
            assertFalse(cache.hasCachedFile(url));
            // errors grows across both loop turns, so only the latest ERROR intent belongs to this
            // URL.
            assertTrue(errors.get(errors.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains(url));
        }
    }

    @Test
    public void deleteRemovesTheFile() {
        String url = server.url("/audio/opening.mp3");
        File file = new File(downloaded(url));
        assertTrue(cache.deleteCache(url));
        host.settleUntil(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.hasCachedFile(url));
        // A second delete of a URL that is no longer tracked returns false.
        assertFalse(cache.deleteCache(url));
    }

    @Test
    public void itemCallsGoThroughTheBinder() {
        String url = server.url("/audio/sunrise.mp3");
        cache.setItemProgressState(url, 40, CacheItem.Status.DOWNLOADING);
        assertTrue(cache.isTracked(url));
        assertEquals(40, cache.getCacheItem(url).progress);
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getCacheItem(url).status);
        cache.setItemProgress(url, 60);
        cache.setItemStatus(url, CacheItem.Status.READY);
        cache.setItemFlag(url, true);
        assertEquals(60, cache.getCacheItem(url).progress);
        // Progress, status and flag alone do not make a cached file.
        assertFalse(cache.hasCachedFile(url));
        host.settle();
        // The test expects exactly two STATUS_CHANGE broadcasts from the four setter calls above.
        assertEquals(2, broadcasts.stream().filter("STATUS_CHANGE"::equals).count());
    }

    @Test
    public void theIndexIsSavedOnSwitchAndLoadedBack() throws Exception {
        String url = server.url("/audio/opening.mp3");
        String path = downloaded(url);
        cache.selectFile("cache_b");
        host.settle();
        // Switching away writes cache_a to the files folder, and the newly selected index does not
        // know the URL.
        assertTrue(app.getFileStreamPath("cache_a").exists());
        assertFalse(cache.isTracked(url));

        // As after a restart: nothing held in memory, so selecting the file loads it.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        cache.selectFile("cache_a");
        host.settle();
        assertTrue(cache.hasCachedFile(url));
        assertEquals(path, cache.getCachePath(url));

        Intent save = new Intent("com.renvolor.djharusnyaaku.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // A forced save runs first, with ONLY_IF_CHANGED false, so the conditional save right
        // after finds nothing changed and sends no SAVED.
        app.startService(new Intent(save).putExtra(EXTRA + "ONLY_IF_CHANGED", false));
        host.settle();
        broadcasts.clear();
        app.startService(save);
        host.settle();
        assertFalse(broadcasts.contains("SAVED"));
        // The short sleep puts the status change later in time than the last save before the
        // conditional save is tried again.
        Thread.sleep(5);
        cache.setItemStatus(url, CacheItem.Status.READY);
        app.startService(save);
        host.settle();
        assertTrue(broadcasts.contains("SAVED"));
    }

    @Test
    public void mergeAndDeleteTakesInAnOldIndex() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath("http://old/track.mp3", "/old/track.mp3");
        old.setFlag("http://old/track.mp3", true);
        // Writes a ten-entry index holding one flagged entry whose file need not exist, for the
        // merge to take in.
        AudioCacheSaver.save(app, "cache_old", old);

        cache.startMergeAndDelete("cache_old");
        // The merge counts as finished once cache_old has been deleted.
        host.settleUntil(() -> !app.getFileStreamPath("cache_old").exists());
        assertTrue(broadcasts.contains("LOADED"));
        assertTrue(cache.hasCachedFile("http://old/track.mp3"));
        assertEquals("/old/track.mp3", cache.getCachePath("http://old/track.mp3"));
    }

    @Test
    public void aDownloadForAnotherFileIsWrittenIntoThatFile() throws Exception {
        String url = server.url("/audio/opening.mp3");
        assertTrue(cache.download(url));
        // Switches files before the download finishes, so its result must land in cache_a's saved
        // index, read back with size 10, and not in cache_b.
        cache.selectFile("cache_b");
        host.settle();

        assertFalse(cache.isTracked(url));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        try (FileInputStream in = app.openFileInput("cache_a")) {
            AudioCacheMap saved = AudioCacheMap.read(in, 10);
            assertTrue(saved.hasCachedFile(url));
            assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
            assertEquals(TestServer.SIZE, new File(saved.getCachePath(url)).length());
        }
    }

    @Test
    public void aFailedDownloadForAnotherFileEndsItsNotification() {
        String url = server.url("/missing/track.mp3");
        assertTrue(cache.download(url));
        cache.selectFile("cache_b");
        host.settle();
        assertFalse(cache.isTracked(url));
        // Even for an index no longer selected, the failure stops the foreground notification and
        // clears the pending entry.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.isPendingDownload(url));
    }

    @Test
    public void theFirstSelectionKeepsWhatWasHeldInMemory() {
        Host fresh = new Host();
        AudioCacheService started = fresh.service(AudioCacheService.class);
        // Set on a service started directly, before any file is selected, so the first selectFile
        // must keep it.
        started.setItemStatus("http://host/queued.mp3", CacheItem.Status.QUEUED);
        started.selectFile("cache_c");
        fresh.settle();
        assertEquals(CacheItem.Status.QUEUED, started.getCacheItem("http://host/queued.mp3").status);
    }

    @Test
    public void aMapPastItsSizeDeletesTheDroppedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Size 2; the listener records each dropped URI and whether deleting its file succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(map.allocatePath("http://host/track" + i + ".mp3"));
            files[i].getParentFile().mkdirs();
            assertTrue(files[i].createNewFile());
            map.setPath("http://host/track" + i + ".mp3", files[i].getPath());
            // Reading track0 after track1 is added makes track1 the least recently used, turning
            // the order 0,1 into 1,0. Adding track2 then exceeds size 2 and drops track1, so only
            // its file is deleted and the listener sees "track1 true".
            if (i == 1) {
                map.getItem("http://host/track0.mp3");
            }
        }
        assertArrayEquals(new Object[]{"http://host/track1.mp3 true"}, deleted.toArray());
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && files[2].exists());
    }
}
