package com.calvelor.axc;

final class Audio503237Closure17 implements ResultCallback {
	final Audio503237 audio;
	final AudioItem item;
	
	Audio503237Closure17(Audio503237 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onResult(TrackInfo result) {
		audio.removeDialog(3);
		Audio503237.access$5300(audio);
		audio.trackInfoTitle = item.title;
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio503237.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio503237.access$5500(audio);
		audio.showDialog(2);
	}
}
