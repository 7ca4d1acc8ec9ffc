package com.calvelor.axc;

/**
 * Marks the holder of the audio cache that the screens bind to.
 */
public interface AudioCacheHolder {
}
