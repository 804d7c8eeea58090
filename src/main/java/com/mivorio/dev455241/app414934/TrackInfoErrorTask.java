/*
 * Runnable that removes dialog 3 from the Audio51952 and shows a long toast that track info could
 * not be fetched.
 */
package com.mivorio.dev455241.app414934;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio51952 outer;

    TrackInfoErrorTask(Audio51952 audio51952) {
        super();
        outer = audio51952;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
