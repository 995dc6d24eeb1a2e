package com.renvolor.djharusnyaaku;

final class Audioplayer_1607048001_5db8ccac5b_ShowTrackInfoRunnable implements Runnable {

	final Audioplayer_1607048001_5db8ccac5b activity;
	final AudioItem item;

	Audioplayer_1607048001_5db8ccac5b_ShowTrackInfoRunnable(Audioplayer_1607048001_5db8ccac5b audioplayer, AudioItem audioItem)
    {
        activity = audioplayer;
        item = audioItem;
    }

	/**
	 * Shows the info dialog with only the item's title and URL. Unlike the callback, it calls
	 * removeInfoDialog before the fields are filled.
	 */
	@Override
	public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1607048001_5db8ccac5b.cancelInfoRequest(activity);
        Audioplayer_1607048001_5db8ccac5b.removeInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audioplayer_1607048001_5db8ccac5b.composeInfoText(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
	
}
