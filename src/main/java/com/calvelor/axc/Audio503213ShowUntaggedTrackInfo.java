/*
 * Fills the track-info fields of Audio503213 for an item with no tags and shows the track-info
 * dialog after closing the progress dialog.
 */
package com.calvelor.axc;

	final class Audio503213ShowUntaggedTrackInfo implements Runnable
    {

      final AudioItem item;
      final Audio503213 audio;

        Audio503213ShowUntaggedTrackInfo(Audio503213 audio, AudioItem item)
        {
            this.audio=audio;
            this.item=item;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(Audio503213.DIALOG_GETTING_TRACK_INFO);
            audio.gettingTrackInfoItem = null;
            audio.trackInfoLoader = null;
            audio.trackInfoTitle = item.title;
            // Tag fields are blanked rather than left over from the previous track.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(Audio503213.DIALOG_TRACK_INFO);
        }
    }
