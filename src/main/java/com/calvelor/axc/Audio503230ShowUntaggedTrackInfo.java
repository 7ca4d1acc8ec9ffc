package com.calvelor.axc;

/**
 * Shows the info dialog for an untagged item: it removes dialog 3, fills the title and
 * description, and blanks the rest before showing dialog 2.
 */
final class Audio503230ShowUntaggedTrackInfo implements Runnable {
  final Audio503230 audio;
  final AudioItem item;

  Audio503230ShowUntaggedTrackInfo(Audio503230 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.pendingItem = null;
    audio.trackInfoTask = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
