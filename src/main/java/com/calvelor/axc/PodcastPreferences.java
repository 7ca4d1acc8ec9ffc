package com.calvelor.axc;

import android.content.Context;

/**
 * Player preferences of the audio screens.
 */
public final class PodcastPreferences {
    /**
     * Not instantiable.
     */
    private PodcastPreferences() {
    }

    /**
     * Gets the player the audio screens use.
     * @param context the runtime context.
     * @return the player type; always {@link PlayerType#STREAM}.
     */
    public static PlayerType getPlayerType(final Context context) {
        return PlayerType.STREAM;
    }
}
