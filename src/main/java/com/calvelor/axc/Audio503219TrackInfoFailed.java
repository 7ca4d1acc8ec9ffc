package com.calvelor.axc;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast, without changing any track info.
 */
final class Audio503219TrackInfoFailed implements Runnable
{

	final Audio503219 audio;

	Audio503219TrackInfoFailed(Audio503219 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
