package com.MinoVik.SongsAppMusics;

/**
 * The owner type of the track-info callbacks left by another screen of the same template as
 * {@link Audio524962}. That screen's own code and playlist are gone, so it is not declared as an
 * activity; its callbacks act on the fields and methods it shares with {@link Audio524962}.
 */
class Audio525024 extends Audio524962 {
}
