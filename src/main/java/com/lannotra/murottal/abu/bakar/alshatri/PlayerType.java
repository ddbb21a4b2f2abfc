package com.lannotra.murottal.abu.bakar.alshatri;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
	/** Plays through the app's own media player service */
	STREAM
}
