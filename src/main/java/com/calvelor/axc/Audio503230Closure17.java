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
    Audio503230.access$5300(activity);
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
    Audio503230.access$5100(activity);
    activity.showingTrackInfo = true;
    Audio503230.access$5500(activity);
    activity.showDialog(2);
  }
}
