package com.lannotra.murottal.abu.bakar.alshatri;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings that the screens read on start.
 */
final class PodcastPreferences {

	/** The preference file */
	static final String PREFS_NAME = "com.lannotra.murottal.abu.bakar.alshatri.PodcastPreferences";

	/** The player type key */
	static final String PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/**
	 * Returns the stored player type, or {@link PlayerType#STREAM} when none is stored.
	 */
	static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return PlayerType.valueOf(prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
