package com.lannotra.murottal.abu.bakar.alshatri;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's title tag through its file descriptor.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

	AssetMetadataTask(IMetadataProgressListener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			AssetFileDescriptor fd = files[0];
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} catch (RuntimeException e) {
			release(retriever);
			return TrackMetadata.empty();
		}
		return readTitle(retriever);
	}
}
