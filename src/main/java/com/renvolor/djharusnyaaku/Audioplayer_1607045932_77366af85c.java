/*
 * A concrete player screen that hands every playlist operation to the static methods of its own
 * playlist manager class and plays loaded tracks through the shared playLoadedTrack. Its load
 * listener keeps some load error messages in trackErrorMessage, which takeTrackError hands over
 * once. It overrides no track info listener, so its long-press list has no info entry.
 */
package com.renvolor.djharusnyaaku;

import android.content.Intent;

/**
 * Player screen 1607045932_77366af85c, with its own playlist service. It has no track info listeners.
 */
public class Audioplayer_1607045932_77366af85c extends AudioplayerActivity {
    /**
     * Set by onLoadError, then read and cleared by takeTrackError; null means there is no message.
     */
    String trackErrorMessage;

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1607045932_77366af85c_PlaylistManager.createLoadIntent(this, playlistFilename());
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1607045932_77366af85c_PlaylistManager.getKeyPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1607045932_77366af85c_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607045932_77366af85c_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1607045932_77366af85c_PlaylistManager.isLoading(this);
    }

    @Override
    String takeTrackError() {
        // Clearing the field ties the message to a single failed play.
        String message = trackErrorMessage;
        trackErrorMessage = null;
        return message;
    }

    @Override
    TrackLoader.TrackLoadListener trackLoadListener(final AudioItem item) {
        return new TrackLoader.TrackLoadListener() {
            @Override
            public void onTrackLoaded(TrackResult result) {
                playLoadedTrack(Audioplayer_1607045932_77366af85c.this, item, result);
            }

            @Override
            public void onLoadError(String message, int code) {
                // As on the other screens, only codes -3 and -1 keep the message.
                if (code == -3 || code == -1) {
                    trackErrorMessage = message;
                }
            }
        };
    }
}
