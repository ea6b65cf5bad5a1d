/*
 * Receives the track info fetched for one item and shows it: it closes dialog 3, resets the blink,
 * fills the owning screen's track-info fields and opens dialog 2. The Shoutcast text is always
 * cleared and the scroll position reset to 0.
 */
package com.MinoVik.SongsAppMusics;

final class Audio525022_TrackInfoDialogListener implements TrackInfoListener {
    final Audio525022 audio;
    final AudioItem item;

    Audio525022_TrackInfoDialogListener(Audio525022 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.resetBlink();
        this.audio.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year blank; the title and
        // description always come from the item.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so it is already true when the dialog is created.
        this.audio.showingTrackInfo = true;
        this.audio.stopRefreshAnimation();
        this.audio.showDialog(2);
    }
}
