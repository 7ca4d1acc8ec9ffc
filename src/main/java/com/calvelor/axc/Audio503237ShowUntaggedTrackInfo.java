/*
 * Shows track info for an item whose tags are unavailable: it dismisses the progress dialog, drops
 * the pending task, fills Audio503237's track-info fields from the item's title and description
 * with blank tag fields, resets the scroll position and opens the info dialog.
 */
package com.calvelor.axc;

final class Audio503237ShowUntaggedTrackInfo implements Runnable {
	final Audio503237 audio;
	final AudioItem item;
	
	Audio503237ShowUntaggedTrackInfo(Audio503237 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		audio.removeDialog(Audio503237.DIALOG_GETTING_TRACK_INFO);
		audio.trackInfoItem = null;
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio503237.DIALOG_TRACK_INFO);
	}
}
