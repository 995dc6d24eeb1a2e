/*
 * Runs every task on one shared single-thread executor, so load and loadInfo tasks run one at a
 * time in submission order. Every answer is posted to the main looper through one Handler. load
 * prefers a downloaded file; otherwise it opens an HTTP connection and judges the URL by status
 * and content type. loadInfo reads four tags with MediaMetadataRetriever. shutdown interrupts the
 * running task and drops queued ones, whose listeners then hear nothing.
 */
package com.renvolor.djharusnyaaku;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Checks on a worker thread that a track can be played, and reads its tags, then answers on the
 * main thread.
 */
public class TrackLoader {
    public interface TrackLoadListener {
        void onTrackLoaded(TrackResult result);

        /** code -1: the source can't be reached; -3: the server answered an error; -2: not audio. */
        void onLoadError(String message, int code);
    }

    private final Context context;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    public TrackLoader(Context context) {
        this.context = context;
    }

    /**
     * Plays the downloaded file when path names one, else the URL once its server answers with
     * audio. After a failure the listener hears onLoadError, then onTrackLoaded(null).
     */
    public void load(final AudioItem item, final TrackLoadListener listener) {
        worker.execute(() -> {
            String message = null;
            int code = 0;
            // A path that names an existing file wins with no network access, and an empty path
            // skips the file check.
            if (isDownloaded(item)) {
                post(listener, new TrackResult(item, item.path), null, 0);
                return;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                int status = connection.getResponseCode();
                // String.valueOf turns a missing content type into "null", which fails both prefix
                // checks and so reports not audio.
                String type = String.valueOf(connection.getContentType());
                // Status is checked first: a 404 that reports audio/mpeg is still -3, while a 200
                // with text/html is -2.
                if (status >= 400) {
                    message = context.getString(R.string.track_server_error, status, item.url);
                    code = -3;
                } else if (!type.startsWith("audio/") && !type.startsWith("application/ogg")) {
                    message = context.getString(R.string.track_not_audio, item.url);
                    code = -2;
                }
            } catch (IOException | RuntimeException e) {
                message = context.getString(R.string.track_unreachable, item.url);
                code = -1;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // code stays 0 only when no branch above set an error.
            post(listener, code == 0 ? new TrackResult(item, item.url) : null, message, code);
        });
    }

    private static boolean isDownloaded(AudioItem item) {
        return !item.path.isEmpty() && new File(item.path).isFile();
    }

    private void post(final TrackLoadListener listener, final TrackResult result, final String message,
                      final int code) {
        main.post(() -> {
            // On error the listener hears onLoadError and then onTrackLoaded with null, in that
            // order, within one main-thread message.
            if (result == null) {
                listener.onLoadError(message, code);
            }
            listener.onTrackLoaded(result);
        });
    }

    /**
     * Reads artist, album, genre and year; the callback gets null when the track has none of them,
     * and onFailure runs when the track can't be read.
     */
    public Future<?> loadInfo(final AudioItem item, final TrackInfoCallback callback, final Runnable onFailure) {
        return worker.submit(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (isDownloaded(item)) {
                    retriever.setDataSource(item.path);
                } else {
                    retriever.setDataSource(item.url, new HashMap<String, String>());
                }
                final TrackInfo info = new TrackInfo();
                info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
                info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
                // Each tag is empty when absent, so the concatenation is empty only if all four
                // are, and then the callback gets null.
                final boolean found = !(info.artist + info.album + info.genre + info.year).isEmpty();
                main.post(() -> callback.onTrackInfo(found ? info : null));
            } catch (RuntimeException e) {
                main.post(onFailure);
            } finally {
                // release runs whatever happened, and its own failure is ignored so it cannot
                // disturb the answer already posted.
                try {
                    retriever.release();
                } catch (IOException | RuntimeException ignore) {
                }
            }
        });
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }

    public void shutdown() {
        worker.shutdownNow();
    }
}
