package com.MinoVik.SongsAppMusics;

final class Audio524962$18 implements Runnable {
    final Audio524962 audio;
    final AudioItem item;

    Audio524962$18(Audio524962 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }

    /**
     * Shows the info dialog with only the item's title and description. Unlike the listener
     * variant, access$5500 runs before the fields are filled.
     */
    public final void run() {
        this.audio.removeDialog(3);
        Audio524962.access$5300(this.audio);
        Audio524962.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio524962.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
