package com.lannotra.murottal.abu.bakar.alshatri;

/**
 * A file's artist, album and year tags.
 */
public class TrackTags {
	public String artist;
	public String album;
	public String year;
}
