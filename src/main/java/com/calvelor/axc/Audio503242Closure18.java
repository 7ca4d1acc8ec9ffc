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
    Audio503242.access$5300(this.outer);
    Audio503242.access$5500(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio503242.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
