package com.calvelor.axc;

/**
 * A SHOUTcast server's status, as its 7.html page gives it.
 */
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The status that stands for "none".
     * @return the one empty instance.
     */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The title of the song playing.
     * @return the song title, empty if none.
     */
    String getSongTitle() {
        return songTitle;
    }
}
