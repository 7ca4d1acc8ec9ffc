package com.calvelor.axc;

import java.io.Serializable;

/**
 * The cache entry of one track: its download state, downloaded flag,
 * local file name and saved position.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The state of a cached track.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The shared item returned for a track that has no entry.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The state of the track.
     */
    public CacheState state = CacheState.NONE;

    /**
     * True if the track's file is on local storage.
     */
    public boolean downloaded;

    /**
     * The name of the local file in the cache directory.
     */
    public String fileName = "";

    /**
     * The saved position.
     */
    public int progress;

    /**
     * Gets the shared item for a track that has no entry.
     * @return the empty item.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
