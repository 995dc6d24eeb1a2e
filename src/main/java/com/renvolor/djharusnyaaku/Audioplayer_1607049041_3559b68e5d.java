package com.renvolor.djharusnyaaku;

import android.content.Intent;

/**
 * Player screen 1607049041_3559b68e5d, with its own playlist service, track listeners and info fields.
 */
public class Audioplayer_1607049041_3559b68e5d extends AudioplayerActivity {
    String infoTitle = "", infoArtist = "", infoAlbum = "", infoGenre = "", infoComment = "", infoUrl = "";
    boolean trackInfoReady;
    String trackErrorMessage;

    /** Composes dialog 2's text from the info fields. */
    static void composeInfoText(Audioplayer_1607049041_3559b68e5d activity) {
        activity.infoText = activity.composeInfo(
                R.string.info_title, activity.infoTitle,
                R.string.info_artist, activity.infoArtist,
                R.string.info_album, activity.infoAlbum,
                R.string.info_genre, activity.infoGenre,
                R.string.info_comment, activity.infoComment,
                R.string.info_url, activity.infoUrl);
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1607049041_3559b68e5d_PlaylistManager.createLoadIntent(this, playlistFilename());
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1607049041_3559b68e5d_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1607049041_3559b68e5d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607049041_3559b68e5d_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1607049041_3559b68e5d_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    String takeTrackError() {
        String message = trackErrorMessage;
        trackErrorMessage = null;
        return message;
    }

    @Override
    TrackLoader.TrackLoadListener trackLoadListener(AudioItem item) {
        return new Audioplayer_1607049041_3559b68e5d_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1607049041_3559b68e5d_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1607049041_3559b68e5d_ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoError() {
        return new Audioplayer_1607049041_3559b68e5d_TrackInfoErrorRunnable(this);
    }
}
