/*
 * Fills the outer activity's info fields for an item from its title and path alone, blanks artist,
 * album, year and comment, then ends any pending info request and replaces dialog 3 with dialog 2.
 */
package com.renvolor.djharusnyaaku;

final class Audioplayer_1607047090_db260a5714_ShowTrackInfoRunnable implements Runnable
{

	final Audioplayer_1607047090_db260a5714 outer ;
	final AudioItem item ;

	Audioplayer_1607047090_db260a5714_ShowTrackInfoRunnable ( final Audioplayer_1607047090_db260a5714 activity , final AudioItem audioItem )
	{
		outer = activity ;
		item = audioItem ;
	}

	@Override
	public final void run ()
	{
		outer.removeDialog ( 3 ) ;
		Audioplayer_1607047090_db260a5714.cancelInfoRequest ( outer ) ;
		// Unlike the track info listener, this calls removeInfoDialog before the fields are filled.
		Audioplayer_1607047090_db260a5714.removeInfoDialog ( outer ) ;
		outer.infoTitle = item.title ;
		outer.infoArtist = "" ;
		outer.infoAlbum = "" ;
		outer.infoYear = "" ;
		outer.infoComment = "" ;
		outer.infoPath = item.path ;
		// All six info fields are assigned before composeInfoText is called and before showingInfo
		// is set.
		Audioplayer_1607047090_db260a5714.composeInfoText ( outer ) ;
		outer.showingInfo = true ;
		outer.showDialog ( 2 ) ;
	}
}
