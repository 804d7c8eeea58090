/*
 * Reads the user's chosen player type from the default shared preferences; when nothing is stored,
 * STREAM is used.
 */
package com.mivorio.dev455241.app414934;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's audio settings, kept in the app's default preferences. */
final class PodcastPreferences
{
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences()
    {
    }

    static PlayerType getPlayerType(Context context)
    {
        // valueOf throws IllegalArgumentException when the stored text is not the exact name of a
        // PlayerType constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
