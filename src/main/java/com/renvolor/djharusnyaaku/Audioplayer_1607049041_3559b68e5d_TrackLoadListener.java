/*
 * Passes track-load results to the outer activity: a loaded result goes to playLoadedTrack
 * together with the item, and some load errors leave their message in the activity's
 * trackErrorMessage.
 */
package com.renvolor.djharusnyaaku;

final class Audioplayer_1607049041_3559b68e5d_TrackLoadListener implements TrackLoader.TrackLoadListener {
	final Audioplayer_1607049041_3559b68e5d outer;
	final AudioItem item;
	
	Audioplayer_1607049041_3559b68e5d_TrackLoadListener(Audioplayer_1607049041_3559b68e5d outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackResult result) {
		// The item held since construction is passed on with the result, so playback uses the item
		// this listener was made for.
		Audioplayer_1607049041_3559b68e5d.playLoadedTrack(outer, item, result);
	}

	@Override
	public final void onLoadError(String message, int statusCode) {
		// Only status codes -3 and -1 record the message. Other codes are ignored here.
		if (statusCode == -3 || statusCode == -1) {
			outer.trackErrorMessage = message;
		}
	}
}
