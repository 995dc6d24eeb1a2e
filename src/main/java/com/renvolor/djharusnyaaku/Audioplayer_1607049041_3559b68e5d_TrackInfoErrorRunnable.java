/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.renvolor.djharusnyaaku;

import android.widget.Toast;

final class Audioplayer_1607049041_3559b68e5d_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1607049041_3559b68e5d outer;
	
	Audioplayer_1607049041_3559b68e5d_TrackInfoErrorRunnable(Audioplayer_1607049041_3559b68e5d outer) {
		this.outer = outer;
	}


	@Override
	public final void run() {
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
