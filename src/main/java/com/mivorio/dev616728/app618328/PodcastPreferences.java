/*
 * Holds static preference readers; only the player type is read here, from the app's default
 * shared preferences.
 */
package com.mivorio.dev616728.app618328;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast player settings the screens read when they start.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // Without a saved value the type defaults to STREAM; a stored name matching no PlayerType
        // constant makes valueOf throw IllegalArgumentException.
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
