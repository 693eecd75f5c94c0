package com.mivorio.dev130378.app151528;

import android.content.Context;

/**
 * The audio pages' shared settings.
 */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.mivorio.dev130378.app151528.PodcastPreferences";

    private PodcastPreferences() {
    }

    /**
     * The player type chosen in the settings, STREAM unless one was stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("PlayerType", PlayerType.STREAM.name());
        return PlayerType.fromString(name);
    }
}
