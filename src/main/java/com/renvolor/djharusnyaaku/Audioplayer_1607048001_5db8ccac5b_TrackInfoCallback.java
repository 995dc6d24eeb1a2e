package com.renvolor.djharusnyaaku;

final class Audioplayer_1607048001_5db8ccac5b_TrackInfoCallback implements TrackInfoCallback {
	
	final Audioplayer_1607048001_5db8ccac5b activity;
	final AudioItem item;

	Audioplayer_1607048001_5db8ccac5b_TrackInfoCallback(Audioplayer_1607048001_5db8ccac5b audioplayer, AudioItem audioItem)
    {
        activity = audioplayer;
        item = audioItem;
    }

	/**
	 * Title and URL always come from the item. Artist, album and genre come from trackInfo, or are
	 * blank when it is null. Dialog 3 is removed before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audioplayer_1607048001_5db8ccac5b.cancelInfoRequest(activity);
        activity.infoTitle = item.title;
        if(trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audioplayer_1607048001_5db8ccac5b.composeInfoText(activity);
        activity.trackInfoShown = true;
        Audioplayer_1607048001_5db8ccac5b.removeInfoDialog(activity);
        activity.showDialog(2);
    }
	
}
