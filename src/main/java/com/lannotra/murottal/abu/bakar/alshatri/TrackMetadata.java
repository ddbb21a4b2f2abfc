package com.lannotra.murottal.abu.bakar.alshatri;

/**
 * What a track-info task read: a stream server's listener figures and song title, or a file's
 * title tag. {@link #empty()} is the one value for nothing read.
 */
public class TrackMetadata {

	/** The value for nothing read */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	/** The listeners now */
	public int currentListeners;
	/** Nonzero while the stream's source is connected */
	public int status;
	/** The most listeners at once so far */
	public int peakListeners;
	/** The most listeners the server takes */
	public int maxListeners;
	/** The distinct listeners now */
	public int uniqueListeners;
	/** The bitrate in kbit/s */
	public int bitrate;
	/** The song playing, or a file's title tag */
	private String songTitle = "";

	/** The shared value for nothing read */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/** The song title, "" when none */
	public String getSongTitle() {
		return songTitle;
	}

	/** Sets the song title; null is kept as "" */
	void setSongTitle(String title) {
		songTitle = title != null ? title : "";
	}
}
