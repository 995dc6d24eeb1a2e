/*
 * Dismisses dialog 3 on the outer activity and shows a long toast with the
 * unable_to_get_track_info string, using the activity as the Context.
 */
package com.renvolor.djharusnyaaku;

import android.widget.Toast;

final class Audioplayer_1607047090_db260a5714_TrackInfoErrorRunnable implements Runnable
{

	final Audioplayer_1607047090_db260a5714 outer ;

	Audioplayer_1607047090_db260a5714_TrackInfoErrorRunnable ( final Audioplayer_1607047090_db260a5714 activity )
	{
		outer = activity ;
	}

	@Override
	public final void run ()
	{
		outer.removeDialog ( 3 ) ;
		Toast.makeText ( outer , R.string.unable_to_get_track_info , Toast.LENGTH_LONG ).show () ;
	}
}
