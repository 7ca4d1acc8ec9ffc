package com.calvelor.axc;

/**
 * The checks that gate the offline cache. The cache lives in internal
 * storage, which is always there, and no setting restricts it, so both
 * checks allow.
 */
public final class NetworkPrefs {
    /**
     * The class holds only static checks and is never instantiated.
     */
    private NetworkPrefs() {
    }

    /**
     * Whether downloaded files may be used.
     * @return true.
     */
    public static boolean canUseCache() {
        return true;
    }

    /**
     * Whether files may be downloaded now.
     * @return true.
     */
    public static boolean canDownload() {
        return true;
    }
}
