/*
 * Shows track info for an item with no tag data: it clears dialog 3, pendingItem and infoTask,
 * fills the title and description from the item with blank tag fields, resets the scroll and shows
 * dialog 2.
 */
package com.calvelor.axc;

final class Audio503219ShowUntaggedTrackInfo implements Runnable
{

	final Audio503219 audio;
	final AudioItem item;

	Audio503219ShowUntaggedTrackInfo(Audio503219 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
