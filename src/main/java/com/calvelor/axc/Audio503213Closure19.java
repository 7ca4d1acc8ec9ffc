package com.calvelor.axc;

import android.widget.Toast;

	final class Audio503213Closure19  implements Runnable
    {

       final Audio503213 audio;

        Audio503213Closure19(Audio503213 audio)
        {
            this.audio=audio;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
        }
    }
