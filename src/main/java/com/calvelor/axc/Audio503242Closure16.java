package com.calvelor.axc;

final class Audio503242Closure16
  implements LoadListener.Callback
{
  final Audio503242 outer;
  final AudioItem item;
  
  Audio503242Closure16(Audio503242 paramAudio503242, AudioItem paramAudioItem)
  {
    this.outer = paramAudio503242;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(StreamMetadata paramStreamMetadata)
  {
    Audio503242.access$3300(this.outer, this.item, paramStreamMetadata);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1)) {
      this.outer.lastBadHtml = paramString;
    }
  }
}
