package com.MinoVik.SongsAppMusics;

 final class Audio525027_ContentLoadCallback 
   implements HtmlLoadTask.ItemCallback
 {
   final Audio525027 owner;
   final AudioItem item;

   Audio525027_ContentLoadCallback(Audio525027 owner, AudioItem item)
   {
     this.owner = owner;
     this.item = item;
   }
 
   @Override
   public final void onLoaded(TrackMetadata metadata)
   {
     this.owner.showTrackInfo(this.item, metadata);
   }
 
   @Override
   public final void onLoadFailed(String html, int errorCode)
   {
     // Only error codes -3 and -1 keep the URL in lastBadHtml; -4, -2 and every other code leave
     // it unchanged.
     switch (errorCode)
     {
     default:
       return;
 
     case HtmlLoadTask.ERROR_PARSE:
     case HtmlLoadTask.ERROR_HTTP_STATUS:
     }
 
     this.owner.lastBadHtml = html;
   }
 }
