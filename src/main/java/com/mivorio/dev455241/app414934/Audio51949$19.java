package com.mivorio.dev455241.app414934;

import android.widget.Toast;

final class Audio51949$19 implements Runnable
{
  final Audio51949 audio;

  Audio51949$19(Audio51949 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Removes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
