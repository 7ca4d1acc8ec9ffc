package com.calvelor.axc;

/**
 * The kinds of player an audio screen can use.
 */
public enum PlayerType {
    /**
     * Plays through {@link AudioService}.
     */
    STREAM
}
