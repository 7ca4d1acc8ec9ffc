package com.calvelor.axc;

	final class Audio503213Closure18 implements Runnable
    {

      final AudioItem item;
      final Audio503213 audio;

        Audio503213Closure18(Audio503213 audio, AudioItem item)
        {
            this.audio=audio;
            this.item=item;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            Audio503213.access$5300(audio);
            Audio503213.access$5500(audio);
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio503213.access$5100(audio);
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }
