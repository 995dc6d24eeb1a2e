package com.renvolor.djharusnyaaku;

import android.content.Intent;

/**
 * Player screen 1607047090_db260a5714, with its own playlist service, track listeners and info fields.
 */
public class Audioplayer_1607047090_db260a5714 extends AudioplayerActivity {
    String infoTitle = "", infoArtist = "", infoAlbum = "", infoYear = "", infoComment = "", infoPath = "";
    boolean showingInfo;
    String lastErrorMessage;

    /** Composes dialog 2's text from the info fields. */
    static void composeInfoText(Audioplayer_1607047090_db260a5714 activity) {
        activity.infoText = activity.composeInfo(
                R.string.info_title, activity.infoTitle,
                R.string.info_artist, activity.infoArtist,
                R.string.info_album, activity.infoAlbum,
                R.string.info_year, activity.infoYear,
                R.string.info_comment, activity.infoComment,
                R.string.info_path, activity.infoPath);
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1607047090_db260a5714_PlaylistManager.createLoadIntent(this, playlistFilename());
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1607047090_db260a5714_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1607047090_db260a5714_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607047090_db260a5714_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1607047090_db260a5714_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    String takeTrackError() {
        String message = lastErrorMessage;
        lastErrorMessage = null;
        return message;
    }

    @Override
    TrackLoader.TrackLoadListener trackLoadListener(AudioItem item) {
        return new Audioplayer_1607047090_db260a5714_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1607047090_db260a5714_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1607047090_db260a5714_ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audioplayer_1607047090_db260a5714_TrackInfoErrorRunnable(this);
    }
}
