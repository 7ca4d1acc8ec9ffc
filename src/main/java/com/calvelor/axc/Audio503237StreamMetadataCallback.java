package com.calvelor.axc;

/**
 * Stream metadata goes to the screen. Codes -3 and -1 fall through to store the URL, and other
 * codes do nothing.
 */
final class Audio503237StreamMetadataCallback implements LoadListener.Callback {
	final Audio503237 audio;
	final AudioItem item;
	
	Audio503237StreamMetadataCallback(Audio503237 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onLoaded(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public void onError(String url, int code) {
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml = url;
		default:
			break;
		}
	}
}
