package com.MinoVik.SongsAppMusics;

import android.widget.Toast;

final class Audio524962$19 implements Runnable {
    final Audio524962 audio;

    Audio524962$19(Audio524962 audio) {
        this.audio = audio;
    }

    public final void run() {
        this.audio.removeDialog(3);
        // Closes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
