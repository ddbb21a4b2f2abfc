package com.lannotra.murottal.abu.bakar.alshatri;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background read of a track's metadata, reported once to its listener on the main thread. A
 * cancelled task reports nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

	/** Told once of the result */
	private final IMetadataProgressListener listener;

	/** @param listener Told once of the result, on the main thread. */
	TrackInfoTask(IMetadataProgressListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (listener != null) {
			listener.onMetadataProgress(null, metadata);
		}
	}

	/**
	 * Reads the title tag from a retriever whose source is set: a metadata holding the title, or
	 * {@link TrackMetadata#empty()} without one. The retriever is released.
	 */
	static TrackMetadata readTitle(MediaMetadataRetriever retriever) {
		try {
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			if (title == null || title.length() == 0) {
				return TrackMetadata.empty();
			}
			TrackMetadata metadata = new TrackMetadata();
			metadata.setSongTitle(title);
			return metadata;
		} finally {
			release(retriever);
		}
	}

	/**
	 * Releases a retriever; a failed release changes nothing for the reader.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// Nothing is left to read from it either way.
		}
	}
}
