package com.MinoVik.SongsAppMusics;

final class Audio525022_ShowTrackInfoTask implements Runnable {
    final Audio525022 audio;
    final AudioItem item;

    Audio525022_ShowTrackInfoTask(Audio525022 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }

    /**
     * Shows the info dialog with only the item's title and description. Unlike the listener
     * variant, stopRefreshAnimation runs before the fields are filled.
     */
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetBlink();
        this.audio.stopRefreshAnimation();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
