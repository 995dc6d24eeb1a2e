/*
 * Receives fetched track metadata for an item, fills the outer activity's info fields from it,
 * builds the text and shows dialog 2. It removes dialog 3 and cancels the request first, and
 * removes the info dialog only after the text is built.
 */
package com.renvolor.djharusnyaaku;

final class Audioplayer_1607049041_3559b68e5d_TrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1607049041_3559b68e5d outer;
	final AudioItem item;
	
	Audioplayer_1607049041_3559b68e5d_TrackInfoCallback(Audioplayer_1607049041_3559b68e5d outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1607049041_3559b68e5d.cancelInfoRequest(outer);

		outer.infoTitle = item.title;

		// A null result still produces a dialog, with the item's title and URL and blank artist,
		// album and genre.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;

		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}

		// The comment field is never taken from trackInfo and is always blanked here.
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Audioplayer_1607049041_3559b68e5d.composeInfoText(outer);
		outer.trackInfoReady = true;

		Audioplayer_1607049041_3559b68e5d.removeInfoDialog(outer);
		outer.showDialog(2);
	}

}
