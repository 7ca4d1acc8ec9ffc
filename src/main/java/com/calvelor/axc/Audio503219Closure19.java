package com.calvelor.axc;

import android.widget.Toast;

final class Audio503219Closure19 implements Runnable
{

	final Audio503219 audio;

	Audio503219Closure19(Audio503219 audio1)
	{
		audio = audio1;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
