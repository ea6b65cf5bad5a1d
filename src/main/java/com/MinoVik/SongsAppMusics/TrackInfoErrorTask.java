/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.MinoVik.SongsAppMusics;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	
	final Audio525024 activity;
	
TrackInfoErrorTask(Audio525024 owner) {
		activity = owner;
	}
@Override
public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
