/*
 * Handles a failed track-info request: dialog 3 is removed and a long Toast shows the
 * unable_to_get_track_info string instead of the info dialog.
 */
package com.renvolor.djharusnyaaku;

import android.widget.Toast;

final class Audioplayer_1607049958_1da1e6e948_TrackInfoErrorRunnable implements Runnable {

	final Audioplayer_1607049958_1da1e6e948 audioPlayer;
	
	Audioplayer_1607049958_1da1e6e948_TrackInfoErrorRunnable(Audioplayer_1607049958_1da1e6e948 audioPlayer) {
		this.audioPlayer = audioPlayer;
	}
	
	@Override
	public final void run() {
		audioPlayer.removeDialog(3);
		
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
