/*
 * Removes the track-info progress dialog and tells the user, with a long toast, that the info
 * could not be had.
 */
package com.brarodor.acc;

import android.widget.Toast;

final class Audio459394ErrorToastTask implements Runnable {

	Audio459394ErrorToastTask(Audio459394 owner) {
		this.owner = owner;
	}
	final Audio459394 owner;

	@Override
	public final void run() {
		owner.removeDialog(Audio459394.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
