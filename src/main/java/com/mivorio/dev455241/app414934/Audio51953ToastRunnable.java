/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on the owner.
 */
package com.mivorio.dev455241.app414934;

import android.widget.Toast;

final class Audio51953ToastRunnable implements Runnable {
	Audio51953ToastRunnable(Audio51953 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Audio51953 owner;
}
