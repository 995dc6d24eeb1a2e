/*
 * Implements Runnable holding only the activity; when run, it removes that activity's dialog 3 and
 * shows a long toast with the unable_to_get_track_info message.
 */
package com.renvolor.djharusnyaaku;

import android.widget.Toast;

final class Audioplayer_1607048001_5db8ccac5b_TrackInfoErrorRunnable implements Runnable {

	final Audioplayer_1607048001_5db8ccac5b activity;

	Audioplayer_1607048001_5db8ccac5b_TrackInfoErrorRunnable(Audioplayer_1607048001_5db8ccac5b audioplayer)
    {
        activity = audioplayer;
    }

	@Override
	public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
	
}
