package com.calvelor.axc;

final class Audio503219Closure16 implements LoadListener.Callback
{
	final Audio503219 audio;
	final AudioItem item;

	Audio503219Closure16(Audio503219 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onLoaded(StreamMetadata streammetadata)
	{
		Audio503219.access$3300(audio, item, streammetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			audio.lastHtml = s;
		}
	}
}
