package com.calvelor.axc;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; no track info field changes.
 */
final class Audio503242TrackInfoFailed
  implements Runnable
{
  final Audio503242 audio;
  
  Audio503242TrackInfoFailed(Audio503242 audio)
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
