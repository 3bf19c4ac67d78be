package com.mivorio.dev679314.app844633;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the playback settings from the app's default preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
