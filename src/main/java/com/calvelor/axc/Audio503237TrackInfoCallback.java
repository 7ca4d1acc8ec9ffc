/*
 * Receives fetched metadata and does the same as the untagged path, except that artist, album and
 * year come from the TrackInfo when one is supplied.
 */
package com.calvelor.axc;

final class Audio503237TrackInfoCallback implements MetadataCallback {
	final Audio503237 audio;
	final AudioItem item;
	
	Audio503237TrackInfoCallback(Audio503237 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onMetadata(TrackInfo trackInfo) {
		audio.removeDialog(Audio503237.DIALOG_GETTING_TRACK_INFO);
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with blank tag fields instead of an error.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		audio.showDialog(Audio503237.DIALOG_TRACK_INFO);
	}
}
