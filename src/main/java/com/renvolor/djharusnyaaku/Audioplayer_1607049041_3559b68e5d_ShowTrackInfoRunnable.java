/*
 * Shows the track-info dialog from the item's title and URL alone. It clears any pending info
 * request and dialog, blanks the other metadata fields, builds the text, marks it ready, then
 * shows dialog 2.
 */
package com.renvolor.djharusnyaaku;

final class Audioplayer_1607049041_3559b68e5d_ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1607049041_3559b68e5d outer;
	final AudioItem item;
	
	Audioplayer_1607049041_3559b68e5d_ShowTrackInfoRunnable(Audioplayer_1607049041_3559b68e5d outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1607049041_3559b68e5d.cancelInfoRequest(outer);
		Audioplayer_1607049041_3559b68e5d.removeInfoDialog(outer);

		outer.infoTitle = item.title;
		// Blanking these fields keeps metadata from an earlier track out of the text that
		// composeInfoText builds.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;

		Audioplayer_1607049041_3559b68e5d.composeInfoText(outer);
		// The flag is set only after composeInfoText, so it means the text is already built.
		outer.trackInfoReady = true;

		outer.showDialog(2);
	}

}
