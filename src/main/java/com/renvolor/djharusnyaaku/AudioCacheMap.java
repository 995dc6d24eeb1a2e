/*
 * Keeps per-URI download records in an access-ordered LinkedHashMap capped at a fixed size. Every
 * get or put counts as a use, and once the cap is passed the least recently used record is evicted
 * and its file deleted. Setters create a record on demand, while getters return defaults for
 * untracked URIs without adding one. write and read turn the map into tab-separated lines and back
 * in iteration order, so a reread map keeps its recency order. Access to the records goes through
 * methods synchronized on the map.
 */
package com.renvolor.djharusnyaaku;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: a CacheItem for each track URI, at most size of them. Past the size the least
 * recently used item is dropped and its file deleted.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * Its cap of zero makes removeEldestEntry ask to drop an entry on every insertion.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public CacheListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true orders entries by access rather than insertion, so the eldest
        // entry is the least recently used; removeEldestEntry runs after each put.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with size 2 holding A then B: get(A) moves A last, and putting C makes
                // three entries, so B, now eldest, is dropped.
                if (size() <= size) {
                    return false;
                }
                // Only an existing file is deleted and reported, and the listener gets the delete
                // result; the record is dropped even when deletion fails.
                String path = eldest.getValue().path;
                if (path.length() > 0 && new File(path).exists()) {
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The get refreshes the record's recency, and putting a new record may evict the least
     * recently used one.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);
        // The listener hears only real changes, so setting the same status twice notifies once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setProgressState(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public synchronized void setFlag(String uri, boolean value) {
        item(uri).flag = value;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    /**
     * Untracked URIs read as READY and are not added to the map.
     */
    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.Status.READY : item.status;
    }

    /** The item of uri, or an empty one when uri is not tracked. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /**
     * A file counts only when the flag is set and a path is recorded; either one alone is not
     * enough.
     */
    public synchronized boolean hasCachedFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.flag && item.path.length() > 0;
    }

    public synchronized String getCachePath(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? "" : item.path;
    }

    public synchronized String getCacheFileName(String uri) {
        return new File(getCachePath(uri)).getName();
    }

    /** The folder of the downloaded files, in the app's storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /** A path in the folder for the file of uri, named after the URI's last segment. */
    public String allocatePath(String uri) {
        // Takes the last path segment and turns every character outside letters, digits, dot,
        // underscore and dash into an underscore, so ".../My Song!.mp3" gives "My_Song_.mp3".
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The URI's hashCode as eight hex digits keeps URIs that share a last segment apart in
        // most cases; a negative hash code prints as its two's-complement hex.
        return new File(getDirectory(), String.format("%08x_%s", uri.hashCode(), name)).getPath();
    }

    /** Takes in the items of other, which replace those of the same URI. */
    public synchronized void merge(AudioCacheMap other) {
        // putAll goes through put, so merged items count as recent and may evict older ones past
        // the cap, deleting their files.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /** Writes the index, one item a line: URI, status, progress, flag and path, tab-separated. */
    public synchronized void write(OutputStream out) throws IOException {
        // The writer is flushed, not closed, so the caller keeps ownership of out and must close
        // it.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        // Iteration runs from least to most recently used, and read restores that order by putting
        // the lines back in sequence.
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            writer.write(e.getKey() + "\t" + item.status.name() + "\t" + item.progress + "\t"
                    + item.flag + "\t" + item.path + "\n");
        }
        writer.flush();
    }

    /** Reads an index that write wrote. */
    public static AudioCacheMap read(InputStream in, int size) throws IOException {
        AudioCacheMap map = new AudioCacheMap(size, null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            // A limit of five keeps any tabs after the fourth one inside the path field.
            String[] fields = line.split("\t", 5);
            if (fields.length < 5) {
                throw new IOException("Not a cache index line: " + line);
            }
            CacheItem item = new CacheItem();
            try {
                item.status = CacheItem.Status.valueOf(fields[1]);
                item.progress = Integer.parseInt(fields[2]);
            } catch (IllegalArgumentException e) {
                // NumberFormatException from parseInt is an IllegalArgumentException too, so a bad
                // status name and a bad number both become an IOException.
                throw new IOException("Not a cache index line: " + line, e);
            }
            // Any text other than true, ignoring case, reads as false.
            item.flag = Boolean.parseBoolean(fields[3]);
            item.path = fields[4];
            // Records go in through put, so a file with more lines than size loses its earliest
            // lines to eviction, and their files are deleted too.
            map.items.put(fields[0], item);
        }
        return map;
    }
}
