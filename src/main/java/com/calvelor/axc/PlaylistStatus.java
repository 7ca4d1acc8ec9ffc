package com.calvelor.axc;

/**
 * The state of a playlist manager, persisted and broadcast by name.
 */
public enum PlaylistStatus {
    /**
     * Persisted and broadcast by name, so renaming a constant breaks stored and received values.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
