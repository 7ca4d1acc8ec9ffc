package com.calvelor.axc;

final class Audio503237Closure16 implements LoadListener.Callback {
	final Audio503237 audio;
	final AudioItem item;
	
	Audio503237Closure16(Audio503237 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onLoaded(StreamMetadata result) {
		Audio503237.access$3300(audio, item, result);
	}
	
	@Override
	public void onError(String message, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = message;
		default:
			break;
		}
	}
}
