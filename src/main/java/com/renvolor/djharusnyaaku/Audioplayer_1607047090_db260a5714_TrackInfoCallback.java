/*
 * Copies a track-info result for one item into the outer activity: title and path come from the
 * item, artist, album and year from the info, and the comment is blank. It then composes the text,
 * marks info as showing and replaces dialog 3 with dialog 2.
 */
package com.renvolor.djharusnyaaku;

final class Audioplayer_1607047090_db260a5714_TrackInfoCallback implements TrackInfoCallback
{

	final Audioplayer_1607047090_db260a5714 outer ;
	final AudioItem item ;

	Audioplayer_1607047090_db260a5714_TrackInfoCallback ( final Audioplayer_1607047090_db260a5714 activity , final AudioItem audioItem )
	{
		outer = activity ;
		item = audioItem ;
	}

	@Override
	public final void onTrackInfo ( TrackInfo info )
	{
		outer.removeDialog ( 3 ) ;
		Audioplayer_1607047090_db260a5714.cancelInfoRequest ( outer ) ;
		outer.infoTitle = item.title ;
		// A null info leaves only title and path, the same fields ShowTrackInfoRunnable fills.
		if ( info != null )
		{
			outer.infoArtist = info.artist ;
			outer.infoAlbum = info.album ;
			outer.infoYear = info.year ;
		}
		else
		{
			outer.infoArtist = "" ;
			outer.infoAlbum = "" ;
			outer.infoYear = "" ;
		}
		outer.infoComment = "" ;
		outer.infoPath = item.path ;
		Audioplayer_1607047090_db260a5714.composeInfoText ( outer ) ;
		outer.showingInfo = true ;
		Audioplayer_1607047090_db260a5714.removeInfoDialog ( outer ) ;
		outer.showDialog ( 2 ) ;
	}
}
