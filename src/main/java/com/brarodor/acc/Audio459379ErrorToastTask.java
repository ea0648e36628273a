/*
 * Runnable that closes owner's progress dialog and shows a long toast saying the track info could
 * not be fetched.
 */
package com.brarodor.acc;

import android.widget.Toast;

final class Audio459379ErrorToastTask implements Runnable
{
    public final void run()
    {
        owner.removeDialog(Audio459379.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio459379 owner;
    
    Audio459379ErrorToastTask(final Audio459379 owner)
    {
        this.owner = owner;
    }
}
