package com.MinoVik.SongsAppMusics;

final class Audio525022$18 implements Runnable {
    final Audio525022 audio;
    final AudioItem item;

    Audio525022$18(Audio525022 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }

    /**
     * Shows the info dialog with only the item's title and description. Unlike the listener
     * variant, access$5500 runs before the fields are filled.
     */
    public final void run() {
        this.audio.removeDialog(3);
        Audio525022.access$5300(this.audio);
        Audio525022.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio525022.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
