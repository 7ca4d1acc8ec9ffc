package com.calvelor.axc;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; track info is untouched.
 */
final class Audio503230TrackInfoFailed implements Runnable {
  final Audio503230 audio;

  Audio503230TrackInfoFailed(Audio503230 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
