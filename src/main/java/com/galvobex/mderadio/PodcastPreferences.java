/*
 * Reads which player the user picked, stored by name in the default shared preferences under the
 * key PLAYER_TYPE.
 */
package com.galvobex.mderadio;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The player the user chose; STREAM unless a preference says otherwise. */
	public static PlayerType getPlayerType(Context context) {
		// valueOf throws IllegalArgumentException if the stored string matches no PlayerType
		// constant.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
