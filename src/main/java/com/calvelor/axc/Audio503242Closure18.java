package com.calvelor.axc;

final class Audio503242Closure18
  implements Runnable
{
  final Audio503242 outer;
  final AudioItem item;
  
  Audio503242Closure18(Audio503242 paramAudio503242, AudioItem paramAudioItem)
  {
    this.outer = paramAudio503242;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.trackInfoItem = null;
    this.outer.trackInfoTask = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
