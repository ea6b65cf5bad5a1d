/*
 * A task that closes dialog 3 and shows a long toast, using the owner as its context, when track
 * info cannot be fetched.
 */
package com.MinoVik.SongsAppMusics;

import android.widget.Toast;

 final class Audio525027_TrackInfoErrorTask 
   implements Runnable
 {
   final Audio525027 owner;

   Audio525027_TrackInfoErrorTask(Audio525027 owner)
   {
     this.owner = owner;
   }
 
   @Override
   public final void run()
   {
     this.owner.removeDialog(3);
     Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
 }
