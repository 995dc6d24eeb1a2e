package com.renvolor.djharusnyaaku;

final class Audioplayer_1607049958_1da1e6e948_ShowTrackInfoRunnable implements Runnable {

	final Audioplayer_1607049958_1da1e6e948 audioPlayer;
	final AudioItem item;
	
	Audioplayer_1607049958_1da1e6e948_ShowTrackInfoRunnable(Audioplayer_1607049958_1da1e6e948 audioPlayer, AudioItem item) {
		this.audioPlayer = audioPlayer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audioPlayer.removeDialog(3);
		
		// Unlike the callback path, this path has no track info, so all metadata except title and
		// description is blank. removeInfoDialog runs before the fields are set.
		Audioplayer_1607049958_1da1e6e948.cancelInfoRequest(audioPlayer);
		
		Audioplayer_1607049958_1da1e6e948.removeInfoDialog(audioPlayer);
		audioPlayer.trackInfoTitle = item.title;
		audioPlayer.trackInfoAlbum = "";
		audioPlayer.trackInfoArtist = "";
		audioPlayer.trackInfoGenre = "";
		audioPlayer.trackInfoComment = "";
		audioPlayer.trackInfoDescription = item.description;
		
		Audioplayer_1607049958_1da1e6e948.composeInfoText(audioPlayer);
		
		audioPlayer.showTrackInfo = true;
		
		audioPlayer.showDialog(2);
	}
}
