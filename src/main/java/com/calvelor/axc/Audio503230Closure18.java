package com.calvelor.axc;

final class Audio503230Closure18 implements Runnable {
  final Audio503230 activity;
  final AudioItem item;

  Audio503230Closure18(Audio503230 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio503230.access$5300(activity);
    Audio503230.access$5500(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio503230.access$5100(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
