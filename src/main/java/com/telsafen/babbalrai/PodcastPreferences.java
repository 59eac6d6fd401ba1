/*
 * Reads the player type from the private PodcastPreferences shared preferences file, turning the
 * stored constant name back into a PlayerType.
 */
package com.telsafen.babbalrai;

import android.content.Context;

/**
 * The player's stored settings.
 */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PlayerType";

    /**
     * @return the stored player type, STREAM when none is stored
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf needs an exact constant name, so a stored string that names no PlayerType
        // constant makes it throw IllegalArgumentException.
        return PlayerType.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
