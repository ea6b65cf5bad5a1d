/*
 * A task that closes dialog 3, stops the blink and the refresh animation, and opens dialog 2 with
 * only the item's title and description.
 */
package com.MinoVik.SongsAppMusics;

 final class Audio525027_ShowTrackInfoTask 
   implements Runnable
 {
   final Audio525027 owner;
   final AudioItem item;

   Audio525027_ShowTrackInfoTask(Audio525027 owner, AudioItem item)
   {
     this.owner = owner;
     this.item = item;
   }
 
   @Override
   public final void run()
   {
     this.owner.removeDialog(3);
     this.owner.resetBlink();
     this.owner.stopRefreshAnimation();
     this.owner.trackInfoTitle = this.item.title;
     // The artist, album, year and shoutcast fields are blanked so that earlier values do not
     // show.
     this.owner.trackInfoArtist = "";
     this.owner.trackInfoAlbum = "";
     this.owner.trackInfoYear = "";
     this.owner.trackInfoShoutcast = "";
     this.owner.trackInfoDescription = this.item.description;
     this.owner.trackInfoScrollY = 0;
     this.owner.showingTrackInfo = true;
     this.owner.showDialog(2);
   }
 }
