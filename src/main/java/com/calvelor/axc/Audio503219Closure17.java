package com.calvelor.axc;

final class Audio503219Closure17 implements MetadataCallback
{

	final Audio503219 audio;
	final AudioItem item;

	Audio503219Closure17(Audio503219 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackInfo t)
	{
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		if (t != null)
		{
			audio.trackInfoArtist = t.artist;
			audio.trackInfoAlbum = t.album;
			audio.trackInfoYear = t.year;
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
		audio.infoTask = null;
		audio.showDialog(2);
	}
}
