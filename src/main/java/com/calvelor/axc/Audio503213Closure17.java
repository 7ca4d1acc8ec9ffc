package com.calvelor.axc;

	final class Audio503213Closure17 implements ResultCallback
    {

       final AudioItem item;
       final Audio503213 audio;

    	Audio503213Closure17(Audio503213 audio, AudioItem item)
        {
            this.audio=audio;
            this.item=item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo)
        {
            audio.removeDialog(3);
            Audio503213.access$5300(audio);
            audio.trackInfoTitle = item.title;
            if(trackInfo != null)
            {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else
            {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio503213.access$5100(audio);
            audio.showingTrackInfo = true;
            Audio503213.access$5500(audio);
            audio.showDialog(2);
        }
     
    }
