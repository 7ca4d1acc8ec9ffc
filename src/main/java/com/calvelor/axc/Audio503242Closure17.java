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
    this.outer.trackInfoItem = null;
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
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.trackInfoTask = null;
    this.outer.showDialog(2);
  }
}
