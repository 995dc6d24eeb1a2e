/*
 * Forwards a loaded track for its AudioItem to playLoadedTrack and keeps selected load error
 * messages on the player.
 */
package com.renvolor.djharusnyaaku;

final class Audioplayer_1607049958_1da1e6e948_TrackLoadListener implements TrackLoader.TrackLoadListener {

	final Audioplayer_1607049958_1da1e6e948 audioPlayer;
	final AudioItem item;
	
	Audioplayer_1607049958_1da1e6e948_TrackLoadListener(Audioplayer_1607049958_1da1e6e948 audioPlayer, AudioItem item) {
		this.audioPlayer = audioPlayer;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(TrackResult result) {
		Audioplayer_1607049958_1da1e6e948.playLoadedTrack(audioPlayer, item, result);
	}
	@Override
	public final void onLoadError(String message, int statusCode) {
		// Only status codes -3 and -1 store the message. Other codes leave trackErrorMessage
		// unchanged, and nothing is shown to the user here.
		if(statusCode == -3 ||
				statusCode == -1) {
			audioPlayer.trackErrorMessage = message;
		}
	}
}
