package com.calvelor.axc;

/**
 * Listener for state changes of cache entries.
 */
public interface CacheListener {
    /**
     * Called when an entry's state changes.
     * @param fromUri the source URI of the entry.
     * @param newState the new state.
     */
    void cacheChanged(String fromUri, CacheItem.CacheState newState);
}
