/*
 * Runnable that closes the owner's getting-track-info dialog and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.brarodor.acc;

import android.widget.Toast;

final class Audio459293ErrorToastTask implements Runnable {
	final Audio459293 owner;
	
	Audio459293ErrorToastTask(Audio459293 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio459293._DIALOG_GETTING_TRACK_INFO_);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
}
