package com.calvelor.axc;

/**
 * Stream metadata goes to the screen; only error codes -3 and -1 store the URL in lastBadHtml.
 */
final class Audio503230StreamMetadataCallback implements LoadListener.Callback {
  final Audio503230 audio;
  final AudioItem item;

  Audio503230StreamMetadataCallback(Audio503230 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamMetadata metadata) {
    this.audio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String url, int code) {
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = url;
  }
}
