package com.calvelor.axc;

	final class Audio503213Closure16 implements LoadListener.Callback
    {
       final  Audio503213 audio;
        final   AudioItem item;

    	Audio503213Closure16(Audio503213 audio, AudioItem item) {
        this.audio=audio;
        this.item=item;
        }
		@Override
		public final void onLoaded(StreamMetadata result) {
	        com.calvelor.axc.Audio503213.access$3300(audio, item, result);
        }
		@Override
		public final void onError(String message, int trackType) {
			if(trackType == -3 || trackType == -1)
				audio.lastBadHtml = message;
        }
    }
