/*
 * Dismisses the progress dialog and shows a long toast when track info cannot be retrieved.
 */
package com.calvelor.axc;

import android.widget.Toast;

final class Audio503237TrackInfoFailed implements Runnable {
	final Audio503237 audio;
	
	Audio503237TrackInfoFailed(Audio503237 audio) {
		this.audio = audio;
	}
	
	@Override
	public void run() {
		audio.removeDialog(Audio503237.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
					Toast.LENGTH_LONG).show();
	}
}
