/*
 * Runnable that closes the fetching-track-info dialog and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.brarodor.acc;

import android.widget.Toast;

final class Audio459376ErrorToastTask implements Runnable {
	Audio459376ErrorToastTask(Audio459376 parent) {
		activity = parent;
	}

	final Audio459376 activity;

	@Override
	public final void run() {
		activity.removeDialog(Audio459376.DIALOG_GET_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
