package com.renvolor.djharusnyaaku;

/**
 * Forwards TrackLoader results for a single AudioItem to the activity.
 */
final class Audioplayer_1607048001_5db8ccac5b_TrackLoadListener implements TrackLoader.TrackLoadListener {

	final Audioplayer_1607048001_5db8ccac5b activity;
	final AudioItem item;
	
	Audioplayer_1607048001_5db8ccac5b_TrackLoadListener(Audioplayer_1607048001_5db8ccac5b audioplayer_1607048001_5db8ccac5b, AudioItem audioitem)
    {
        activity = audioplayer_1607048001_5db8ccac5b;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackresult)
    {
        Audioplayer_1607048001_5db8ccac5b.playLoadedTrack(activity, item, trackresult);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        // Only codes -3 and -1 store the message on the activity; other failure codes are ignored.
        if(i == -3 || i == -1)
            activity.trackErrorMessage = s;
    }

	
}
