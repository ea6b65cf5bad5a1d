package com.MinoVik.SongsAppMusics;

/**
 * Receives the tags of a track for the track-info dialog; a null info means none were found.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
