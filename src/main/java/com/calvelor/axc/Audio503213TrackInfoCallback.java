/*
 * Receives the metadata lookup result for an item, copies it into the track-info fields of
 * Audio503213 and swaps the progress dialog for the track-info dialog.
 */
package com.calvelor.axc;

	final class Audio503213TrackInfoCallback implements MetadataCallback
    {

       final AudioItem item;
       final Audio503213 audio;

    	Audio503213TrackInfoCallback(Audio503213 audio, AudioItem item)
        {
            this.audio=audio;
            this.item=item;
        }

        @Override
        public final void onMetadata(TrackInfo trackInfo)
        {
            audio.removeDialog(Audio503213.DIALOG_GETTING_TRACK_INFO);
            audio.gettingTrackInfoItem = null;
            audio.trackInfoTitle = item.title;
            // A null result still shows the dialog, with the title and description from the item
            // and blank artist, album and year.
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
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.trackInfoLoader = null;
            audio.showDialog(Audio503213.DIALOG_TRACK_INFO);
        }
     
    }
