package com.calvelor.axc;

final class Audio503230Closure16 implements LoadListener.Callback {
  final Audio503230 activity;
  final AudioItem item;

  Audio503230Closure16(Audio503230 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamMetadata metadata) {
    this.activity.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int status) {
    if ((status == -3) || (status == -1))
      this.activity.lastBadHtml = html;
  }
}
