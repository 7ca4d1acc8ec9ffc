package com.calvelor.axc;

/**
 * Stream metadata goes to the screen. For codes -3 and -1 the URL is kept in lastBadHtml, and
 * other codes are ignored.
 */
final class Audio503242StreamMetadataCallback
  implements LoadListener.Callback
{
  final Audio503242 audio;
  final AudioItem item;
  
  Audio503242StreamMetadataCallback(Audio503242 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(StreamMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.audio.lastBadHtml = url;
    }
  }
}
