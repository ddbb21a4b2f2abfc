package com.lannotra.murottal.abu.bakar.alshatri;

/**
 * Told of the tags read from a file, or of null when there were none.
 */
public interface TrackTagsListener {

	/** @param metadata The tags read, or null for none. */
	void onTagsRead(TrackTags metadata);
}
