package com.calvelor.axc;

final class Audio503230Closure17 implements MetadataCallback {
  final Audio503230 activity;
  final AudioItem item;

  Audio503230Closure17(Audio503230 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackInfo trackInfo){
    activity.removeDialog(3);
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.trackInfoTask = null;
    activity.showDialog(2);
  }
}
