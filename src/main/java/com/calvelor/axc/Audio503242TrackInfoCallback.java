package com.calvelor.axc;

/**
 * Fills the info dialog from an item's tags. Null tags blank artist, album and year, and the title
 * and description always come from the item.
 */
final class Audio503242TrackInfoCallback
  implements MetadataCallback
{
  final Audio503242 audio;
  final AudioItem item;
  
  Audio503242TrackInfoCallback(Audio503242 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoItem = null;
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.trackInfoTask = null;
    this.audio.showDialog(2);
  }
}
