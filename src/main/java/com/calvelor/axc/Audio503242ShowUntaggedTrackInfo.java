package com.calvelor.axc;

/**
 * Shows the info dialog for an untagged item. Dialog 3 is removed and dialog 2 shown, with only
 * the title and description set.
 */
final class Audio503242ShowUntaggedTrackInfo
  implements Runnable
{
  final Audio503242 audio;
  final AudioItem item;
  
  Audio503242ShowUntaggedTrackInfo(Audio503242 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoItem = null;
    this.audio.trackInfoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
