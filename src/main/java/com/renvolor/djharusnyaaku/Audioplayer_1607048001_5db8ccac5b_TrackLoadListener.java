/*
 * Receives track-load results for one AudioItem. A loaded result is passed with the item to the
 * activity's static playLoadedTrack. An error only stores its message in trackErrorMessage when
 * the code is -3 or -1, and other codes are ignored.
 */
package com.renvolor.djharusnyaaku;

final class Audioplayer_1607048001_5db8ccac5b_TrackLoadListener implements TrackLoader.TrackLoadListener {

	final Audioplayer_1607048001_5db8ccac5b activity;
	final AudioItem item;
	
	Audioplayer_1607048001_5db8ccac5b_TrackLoadListener(Audioplayer_1607048001_5db8ccac5b audioplayer, AudioItem audioItem)
    {
        activity = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackResult result)
    {
        Audioplayer_1607048001_5db8ccac5b.playLoadedTrack(activity, item, result);
    }

    @Override
    public final void onLoadError(String message, int code)
    {
        if(code == -3 || code == -1)
            activity.trackErrorMessage = message;
    }

	
}
