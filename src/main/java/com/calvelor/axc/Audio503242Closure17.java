package com.calvelor.axc;

final class Audio503242Closure17
  implements MetadataCallback
{
  final Audio503242 outer;
  final AudioItem item;
  
  Audio503242Closure17(Audio503242 paramAudio503242, AudioItem paramAudioItem)
  {
    this.outer = paramAudio503242;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(TrackInfo paramTrackInfo)
  {
    this.outer.removeDialog(3);
    Audio503242.access$5300(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.outer.trackInfoArtist = paramTrackInfo.artist;
      this.outer.trackInfoAlbum = paramTrackInfo.album;
      this.outer.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio503242.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    Audio503242.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
