/*
 * A listener that fills the owner's track info fields from a lookup result, then closes dialog 3
 * and opens dialog 2 scrolled to the top.
 */
package com.MinoVik.SongsAppMusics;

 final class Audio525027_TrackInfoDialogListener 
   implements TrackInfoListener
 {
   final Audio525027 owner;
   final AudioItem item;

   Audio525027_TrackInfoDialogListener(Audio525027 owner, AudioItem item)
   {
     this.owner = owner;
     this.item = item;
   }
 
   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
     this.owner.removeDialog(3);
     this.owner.resetBlink();
     this.owner.trackInfoTitle = this.item.title;
 
     // A null result blanks artist, album and year rather than leaving values from an earlier
     // track.
     if (trackInfo != null)
     {
       this.owner.trackInfoArtist = trackInfo.artist;
       this.owner.trackInfoAlbum = trackInfo.album;
       this.owner.trackInfoYear = trackInfo.year;
     }
     else
     {
       this.owner.trackInfoArtist = "";
       this.owner.trackInfoAlbum = "";
       this.owner.trackInfoYear = "";
     }
 
     // Cleared on both paths, since TrackInfo supplies no value for it.
     this.owner.trackInfoShoutcast = "";
     this.owner.trackInfoDescription = this.item.description;
     this.owner.trackInfoScrollY = 0;
     this.owner.showingTrackInfo = true;
     this.owner.stopRefreshAnimation();
     this.owner.showDialog(2);
   }
 }
