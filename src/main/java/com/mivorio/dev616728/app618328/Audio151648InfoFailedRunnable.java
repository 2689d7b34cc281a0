/*
 * Runs when a track info lookup fails on Audio151594: closes dialog 3 and shows a long error
 * toast.
 */
package com.mivorio.dev616728.app618328;

import android.widget.Toast;

final class Audio151648InfoFailedRunnable implements Runnable
{
  final Audio151594 audio;

  Audio151648InfoFailedRunnable(Audio151594 audio)
  {
    this.audio=audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
