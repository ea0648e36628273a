package com.brarodor.acc;

import android.widget.Toast;

final class Audio459394ErrorToastTask implements Runnable {

	Audio459394ErrorToastTask(Audio459394 audio) {
		this.this$0 = audio;
	}
	final Audio459394 this$0;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
