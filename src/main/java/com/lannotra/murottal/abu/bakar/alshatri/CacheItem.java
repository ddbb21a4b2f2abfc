package com.lannotra.murottal.abu.bakar.alshatri;

/**
 * One entry of the audio cache: the state of a track's download and play, whether its file is
 * cached, the file's name in the cache folder and the stored play position.
 */
public class CacheItem {

	/** The states of an entry */
	public enum CacheState {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	/** The entry that stands for none */
	private static final CacheItem EMPTY = new CacheItem("");

	/** True when the file is in the cache */
	public boolean cached;
	public CacheState status = CacheState.NONE;
	/** The file's name in the cache folder */
	public String filename;
	/** The temporary file's path while downloading, or null */
	public String tempPath;
	/** The stored play position in milliseconds */
	public int progress;

	public CacheItem(String filename) {
		this.filename = filename;
	}

	/** The shared entry that stands for none */
	public static CacheItem empty() {
		return EMPTY;
	}
}
