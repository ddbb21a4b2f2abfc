package com.lannotra.murottal.abu.bakar.alshatri;

/**
 * Told once of the metadata a track-info task read.
 */
public interface IMetadataProgressListener {

	/**
	 * @param audioItem The item the task was given, or null when it was given only a source.
	 * @param trackMetadata What was read, or {@link TrackMetadata#empty()}.
	 */
	void onMetadataProgress(AudioItem audioItem, TrackMetadata trackMetadata);
}
