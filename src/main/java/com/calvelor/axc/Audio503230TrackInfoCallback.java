package com.calvelor.axc;

/**
 * Fills the info dialog from an item's tags. A null result blanks artist, album and year so stale
 * values do not show.
 */
final class Audio503230TrackInfoCallback implements MetadataCallback {
  final Audio503230 audio;
  final AudioItem item;

  Audio503230TrackInfoCallback(Audio503230 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackInfo trackInfo){
    audio.removeDialog(3);
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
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
    audio.showDialog(2);
  }
}
