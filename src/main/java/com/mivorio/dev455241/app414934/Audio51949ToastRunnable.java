/*
 * Closes dialog 3 of its Audio51949 and shows the unable_to_get_track_info string as a long toast;
 * the refresh progress is left running.
 */
package com.mivorio.dev455241.app414934;

import android.widget.Toast;

final class Audio51949ToastRunnable implements Runnable
{
  final Audio51949 audio;

  Audio51949ToastRunnable(Audio51949 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
