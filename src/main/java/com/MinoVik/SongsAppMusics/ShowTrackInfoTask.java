/*
 * Runnable that removes dialog 3, stops the blink and refresh animation, then shows dialog 2 with
 * only the item's title and description, blanking the other track fields and resetting scroll.
 */
package com.MinoVik.SongsAppMusics;

final class ShowTrackInfoTask implements Runnable {
	/** Outer class */
	final Audio525024 activity;
	/** Method parameter */
	final AudioItem item;
	
ShowTrackInfoTask(Audio525024 owner, AudioItem audioItem) {
		activity = owner;
		item = audioItem;
	}
@Override
public final void run() {
		activity.removeDialog(3);
		activity.resetBlink();
		activity.stopRefreshAnimation();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
