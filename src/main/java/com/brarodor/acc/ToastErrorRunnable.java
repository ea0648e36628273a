/*
 * Removes dialog 3 from outer and shows a long toast with the unable_to_get_track_info string.
 */
package com.brarodor.acc;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {

	final Audio459375 outer;

	ToastErrorRunnable(Audio459375 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
