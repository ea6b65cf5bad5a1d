package com.MinoVik.SongsAppMusics;

/**
 * How the audio screens play their tracks: STREAM plays each track from its source.
 */
public enum PlayerType {
    STREAM
}
