/*
 * Passes a loaded track result, together with the item it was requested for, to the outer
 * activity's playLoadedTrack.
 */
package com.renvolor.djharusnyaaku;

final class Audioplayer_1607047090_db260a5714_TrackLoadListener implements TrackLoader.TrackLoadListener
{

	final Audioplayer_1607047090_db260a5714 outer ;
	final AudioItem item ;

	Audioplayer_1607047090_db260a5714_TrackLoadListener ( final Audioplayer_1607047090_db260a5714 activity , final AudioItem audioItem )
	{
		outer = activity ;
		item = audioItem ;
	}

	@Override
	public final void onTrackLoaded ( TrackResult response )
	{
		Audioplayer_1607047090_db260a5714.playLoadedTrack ( outer , item , response ) ;
	}

	@Override
	public final void onLoadError ( String message , int code )
	{
		// Only codes -3 and -1 store their message in lastErrorMessage; a message with any other
		// code is dropped.
		if ( code == -3 || code == -1 )
		{
			outer.lastErrorMessage = message ;
		}
	}
}
