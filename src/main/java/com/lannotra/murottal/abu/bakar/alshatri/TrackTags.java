package com.lannotra.murottal.abu.bakar.alshatri;

/**
 * A file's artist, album and year tags.
 */
public class TrackTags {
	/** The artist tag */
	public String artist;
	/** The album tag */
	public String album;
	/** The year tag */
	public String year;
}
