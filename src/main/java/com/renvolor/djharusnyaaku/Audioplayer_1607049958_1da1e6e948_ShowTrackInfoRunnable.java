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
		// description is blank. access$5500 runs before the fields are set.
		Audioplayer_1607049958_1da1e6e948.access$5300(audioPlayer);
		
		Audioplayer_1607049958_1da1e6e948.access$5500(audioPlayer);
		audioPlayer.trackInfoTitle = item.title;
		audioPlayer.trackInfoAlbum = "";
		audioPlayer.trackInfoArtist = "";
		audioPlayer.trackInfoGenre = "";
		audioPlayer.trackInfoComment = "";
		audioPlayer.trackInfoDescription = item.description;
		
		Audioplayer_1607049958_1da1e6e948.access$5100(audioPlayer);
		
		audioPlayer.showTrackInfo = true;
		
		audioPlayer.showDialog(2);
	}
}
