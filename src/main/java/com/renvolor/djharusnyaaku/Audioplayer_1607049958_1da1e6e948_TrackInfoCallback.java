/*
 * Handles the answer to a track-info request for one AudioItem. It takes the title and description
 * from the item, and album, artist and genre from trackInfo, then rebuilds the info text and shows
 * dialog 2. Dialog 3 is removed and the pending request cancelled first.
 */
package com.renvolor.djharusnyaaku;

final class Audioplayer_1607049958_1da1e6e948_TrackInfoCallback implements TrackInfoCallback {

	final Audioplayer_1607049958_1da1e6e948 audioPlayer;
	final AudioItem item;
	
	Audioplayer_1607049958_1da1e6e948_TrackInfoCallback(Audioplayer_1607049958_1da1e6e948 audioPlayer, AudioItem item) {
		this.audioPlayer = audioPlayer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audioPlayer.removeDialog(3);
		
		Audioplayer_1607049958_1da1e6e948.cancelInfoRequest(audioPlayer);
		
		audioPlayer.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with album, artist and genre blank.
		if(trackInfo != null) {
			audioPlayer.trackInfoAlbum = trackInfo.album;
			audioPlayer.trackInfoArtist = trackInfo.artist;
			audioPlayer.trackInfoGenre = trackInfo.genre;
		}
		else {
			audioPlayer.trackInfoAlbum = "";
			audioPlayer.trackInfoArtist = "";
			audioPlayer.trackInfoGenre = "";
		}
		audioPlayer.trackInfoComment = "";
		audioPlayer.trackInfoDescription = item.description;
		
		Audioplayer_1607049958_1da1e6e948.composeInfoText(audioPlayer);
		
		audioPlayer.showTrackInfo = true;
		
		Audioplayer_1607049958_1da1e6e948.removeInfoDialog(audioPlayer);
		
		audioPlayer.showDialog(2);
	}
}
