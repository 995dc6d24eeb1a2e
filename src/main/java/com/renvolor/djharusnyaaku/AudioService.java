/*
 * Plays one URL at a time, building a fresh MediaPlayer for each track, preparing it
 * asynchronously and starting it from onPrepared. The playlist lives in a static volatile field
 * that the playlist hooks replace. When a track ends, onCompletion scans that field for the
 * finished track and starts the next one, or stops the service when there is none. Errors, stops
 * and destruction release the player.
 */
package com.renvolor.djharusnyaaku;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays one track at a time with a MediaPlayer. It keeps the playlist the playlist services hand
 * it, and when a track ends it goes on to the next track of that playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final String ACTION_PLAY = "com.renvolor.djharusnyaaku.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.renvolor.djharusnyaaku.AudioService.action.STOP";
    static final String EXTRA_URL = "com.renvolor.djharusnyaaku.AudioService.extra.URL";
    static final String EXTRA_TITLE = "com.renvolor.djharusnyaaku.AudioService.extra.TITLE";

    /**
     * Static so the hooks can set it without a service instance, and volatile so a write from
     * another thread is seen here.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;
    String currentUrl;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Intent createPlayIntent(Context context, String url, String title) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Guards against a null intent; any action other than PLAY or STOP is ignored.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent.getStringExtra(EXTRA_URL));
        } else if (ACTION_STOP.equals(action)) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void play(String url) {
        // The old player is released before the new one is made, so only one track plays at a
        // time.
        release();
        currentUrl = url;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w("AudioService", "Cannot play " + url, e);
            release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    /** Goes on to the track after the one that ended, when the kept playlist holds it. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The field is read once, so a replacement during the scan cannot switch lists halfway.
        Playlist current = playlist;
        if (current != null) {
            // The loop stops before the last track, so a finished last track or an unmatched URL
            // ends the service. Example: with tracks A and B and B downloaded, B's path plays when
            // A ends.
            for (int i = 0; i + 1 < current.tracks.size(); i++) {
                AudioItem item = current.tracks.get(i);
                if (item.url.equals(currentUrl) || item.path.equals(currentUrl)) {
                    AudioItem next = current.tracks.get(i + 1);
                    play(next.path.isEmpty() ? next.url : next.path);
                    return;
                }
            }
        }
        stopSelf();
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        return true;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is driven only by start intents.
        return null;
    }
}
