package com.calvelor.axc;

import android.widget.Toast;

final class Audio503237Closure19 implements Runnable {
	final Audio503237 audio;
	
	Audio503237Closure19(Audio503237 audio) {
		this.audio = audio;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
					Toast.LENGTH_LONG).show();
	}
}
