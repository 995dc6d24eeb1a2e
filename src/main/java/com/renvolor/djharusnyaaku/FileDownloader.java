package com.renvolor.djharusnyaaku;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the extras of the request. CANCEL is taken at once
 * in onStartCommand: it stops the downloads of that URI requested up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.renvolor.djharusnyaaku.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.renvolor.djharusnyaaku.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.renvolor.djharusnyaaku.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** The time of the last cancel of each URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"),
                    intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
    }

    /** Broadcasts the result with the extras of the request, and the error message where there is one. */
    private void broadcast(Intent request, String result, String errorMessage) {
        Intent intent = result(request, result);
        if (errorMessage != null) {
            intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static Intent result(Intent request, String result) {
        return new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String uri = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        File file = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        if (isCancelled(request)) {
            broadcast(request, "CANCELLED", null);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                broadcast(request, "ERROR", getString(R.string.download_failed_status, code, uri));
                return;
            }
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcast(request, "ERROR", getString(R.string.download_not_audio, mimeType, uri));
                return;
            }
            broadcast(request, "DOWNLOADING", null);
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; !(cancelled = isCancelled(request)) && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, "PROGRESS")
                                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                file.delete();
                broadcast(request, "CANCELLED", null);
            } else {
                broadcast(request, "DOWNLOADED", null);
            }
        } catch (IOException | RuntimeException e) {
            file.delete();
            broadcast(request, "ERROR", getString(R.string.download_failed, uri));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
