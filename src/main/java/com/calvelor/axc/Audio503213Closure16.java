package com.calvelor.axc;

	final class Audio503213Closure16 implements StreamInfoTask.PlaylistCallback
    {
       final  Audio503213 audio;
        final   AudioItem item;

    	Audio503213Closure16(Audio503213 audio, AudioItem item) {
        this.audio=audio;
        this.item=item;
        }
		@Override
		public final void onItemResult(PlaylistResult result) {
	        com.calvelor.axc.Audio503213.access$3300(audio, item, result);
        }
		@Override
		public final void onItemError(String message, int trackType) {
			if(trackType == -3 || trackType == -1)
				audio.lastBadHtml = message;
        }
    }
