package com.calvelor.axc;

import android.widget.Toast;

	/**
	 * Closes the progress dialog and shows a long toast; no track info field is touched.
	 */
	final class Audio503213TrackInfoFailed  implements Runnable
    {

       final Audio503213 audio;

        Audio503213TrackInfoFailed(Audio503213 audio)
        {
            this.audio=audio;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(Audio503213.DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
