package com.MinoVik.SongsAppMusics;

final class Audio525022$17 implements TrackInfoListener {
    final Audio525022 audio;
    final AudioItem item;

    Audio525022$17(Audio525022 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio525022.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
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
        Audio525022.access$5100(this.audio);
        // The flag is set before showDialog(2), so it is already true when the dialog is created.
        this.audio.showingTrackInfo = true;
        Audio525022.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
