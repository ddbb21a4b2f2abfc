package com.lannotra.murottal.abu.bakar.alshatri;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's title tag through its file descriptor, which it closes once the retriever has
 * it.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

	/** @param listener Told of the title read. */
	AssetMetadataTask(IMetadataProgressListener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		AssetFileDescriptor fd = files[0];
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} catch (RuntimeException e) {
			release(retriever);
			return TrackMetadata.empty();
		} finally {
			try {
				fd.close();
			} catch (IOException e) {
				// The retriever has its own copy of the descriptor.
			}
		}
		return readTitle(retriever);
	}
}
