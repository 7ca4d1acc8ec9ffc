package com.calvelor.axc;

import android.widget.Toast;

final class Audio503230Closure19 implements Runnable {
  final Audio503230 activity;

  Audio503230Closure19(Audio503230 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
