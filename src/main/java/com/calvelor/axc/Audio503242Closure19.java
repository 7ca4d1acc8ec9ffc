package com.calvelor.axc;

import android.widget.Toast;

final class Audio503242Closure19
  implements Runnable
{
  final Audio503242 outer;
  
  Audio503242Closure19(Audio503242 paramAudio503242)
  {
    this.outer = paramAudio503242;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
