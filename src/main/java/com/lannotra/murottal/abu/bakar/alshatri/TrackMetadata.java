package com.lannotra.murottal.abu.bakar.alshatri;

/**
 * What a track-info task read: a stream server's listener figures and song title, or a file's
 * title tag. {@link #empty()} is the one value for nothing read.
 */
public class TrackMetadata {

	/** The value for nothing read */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	public int currentListeners;
	/** Nonzero while the stream's source is connected */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	/** The bitrate in kbit/s */
	public int bitrate;
	private String songTitle = "";

	/** The shared value for nothing read */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/** The song title, "" when none */
	public String getSongTitle() {
		return songTitle;
	}

	void setSongTitle(String title) {
		songTitle = title != null ? title : "";
	}
}
