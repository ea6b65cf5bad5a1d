/*
 * Reports a failed track info fetch by closing dialog 3 and showing a long toast, without opening
 * the info dialog.
 */
package com.MinoVik.SongsAppMusics;

import android.widget.Toast;

final class Audio525022_TrackInfoErrorTask implements Runnable {
    final Audio525022 audio;

    Audio525022_TrackInfoErrorTask(Audio525022 audio) {
        this.audio = audio;
    }

    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
