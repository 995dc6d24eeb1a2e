package com.renvolor.djharusnyaaku;

import android.content.Intent;

/**
 * Player screen 1607049958_1da1e6e948, with its own playlist service, track listeners and info fields.
 */
public class Audioplayer_1607049958_1da1e6e948 extends AudioplayerActivity {
    String trackInfoTitle = "", trackInfoArtist = "", trackInfoAlbum = "", trackInfoGenre = "",
            trackInfoComment = "", trackInfoDescription = "";
    boolean showTrackInfo;
    String trackErrorMessage;

    /** Composes dialog 2's text from the info fields. */
    static void composeInfoText(Audioplayer_1607049958_1da1e6e948 activity) {
        activity.infoText = activity.composeInfo(
                R.string.info_title, activity.trackInfoTitle,
                R.string.info_artist, activity.trackInfoArtist,
                R.string.info_album, activity.trackInfoAlbum,
                R.string.info_genre, activity.trackInfoGenre,
                R.string.info_comment, activity.trackInfoComment,
                R.string.info_description, activity.trackInfoDescription);
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1607049958_1da1e6e948_PlaylistManager.createLoadIntent(this, playlistFilename());
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1607049958_1da1e6e948_PlaylistManager.getKeyPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1607049958_1da1e6e948_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607049958_1da1e6e948_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1607049958_1da1e6e948_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    String takeTrackError() {
        String message = trackErrorMessage;
        trackErrorMessage = null;
        return message;
    }

    @Override
    TrackLoader.TrackLoadListener trackLoadListener(AudioItem item) {
        return new Audioplayer_1607049958_1da1e6e948_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1607049958_1da1e6e948_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1607049958_1da1e6e948_ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audioplayer_1607049958_1da1e6e948_TrackInfoErrorRunnable(this);
    }
}
