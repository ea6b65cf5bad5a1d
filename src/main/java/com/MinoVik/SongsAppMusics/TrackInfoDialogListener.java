/*
 * Takes the TrackInfo for one AudioItem, removes dialog 3, fills the activity's track info fields
 * from the item and the TrackInfo, resets scroll and shows dialog 2.
 */
package com.MinoVik.SongsAppMusics;

final class TrackInfoDialogListener implements TrackInfoListener {
	/** Outer class */
	final Audio525024 activity;
	/** Method parameter */
	final AudioItem item;
	
	TrackInfoDialogListener(Audio525024 owner, AudioItem audioItem) {
		activity = owner;
		item = audioItem;
	}
	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.resetBlink();
		activity.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with empty artist, album and year.
		if(trackInfo == null) {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		} else {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.stopRefreshAnimation();
		activity.showDialog(2);
	}
}
