package com.lannotra.murottal.abu.bakar.alshatri;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's title tag from its URL.
 */
final class RemoteMetadataTask extends TrackInfoTask<String> {

	/** @param listener Told of the title read. */
	RemoteMetadataTask(IMetadataProgressListener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
		} catch (RuntimeException e) {
			release(retriever);
			return TrackMetadata.empty();
		}
		return readTitle(retriever);
	}
}
