package com.calvelor.axc;

/**
 * Stream metadata goes to the screen; only error codes -3 and -1 record the URL.
 */
final class Audio503219StreamMetadataCallback implements LoadListener.Callback
{
	final Audio503219 audio;
	final AudioItem item;

	Audio503219StreamMetadataCallback(Audio503219 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code)
	{
		if (code == -3 || code == -1)
		{
			audio.lastBadHtml = url;
		}
	}
}
