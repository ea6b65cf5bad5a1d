/*
 * Passes HtmlLoadTask results for one AudioItem to Audio525024: metadata goes to showTrackInfo,
 * and a parse or HTTP status failure stores the URL in lastBadHtml.
 */
package com.MinoVik.SongsAppMusics;

final class ContentLoadCallback implements HtmlLoadTask.ItemCallback {
	/** Outer class */
	final Audio525024 activity;
	/** Method parameter */
	final AudioItem item;
	
ContentLoadCallback(Audio525024 owner, AudioItem audioItem) {
		activity = owner;
		item = audioItem;
	}
@Override
public final void onLoaded (TrackMetadata trackMetadata) {
		activity.showTrackInfo(item, trackMetadata);
	}
@Override
public final void onLoadFailed (String badUrl, int errCode) {
		// Other error codes are ignored.
		switch(errCode) {
		case HtmlLoadTask.ERROR_PARSE:
			activity.lastBadHtml = badUrl;
			break;
		case HtmlLoadTask.ERROR_HTTP_STATUS:
			activity.lastBadHtml = badUrl;
			break;
		}
	}
}
