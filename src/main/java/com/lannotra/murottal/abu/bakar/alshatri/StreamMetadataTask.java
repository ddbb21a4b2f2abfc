package com.lannotra.murottal.abu.bakar.alshatri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, 7.html at the stream's scheme, host and port,
 * whose body is
 * currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
final class StreamMetadataTask extends TrackInfoTask<String> {

	/**
	 * Told of a stream's metadata, or of the page that could not be read as such.
	 */
	interface Listener {
		/** Told of the metadata read from the status page. */
		void onMetadata(TrackMetadata metadata);

		/** Told of a page that could not be read as a status page, with an error code. */
		void onError(String badHTML, int errorCode);
	}

	/** The most of the page that is read */
	private static final int MAX_PAGE_BYTES = 16384;

	/** @param listener Told of the figures read. */
	StreamMetadataTask(IMetadataProgressListener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		try {
			URL stream = new URL(uris[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Shoutcast servers answer 7.html only to a browser; others get the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return TrackMetadata.empty();
				}
				return parse(readPage(connection.getInputStream()));
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			return TrackMetadata.empty();
		}
	}

	private static String readPage(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int count;
			while (bytes.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		return bytes.toString("UTF-8");
	}

	/**
	 * Parses the page's text without its tags: six figures and the song title, which may hold
	 * commas itself. Anything else gives {@link TrackMetadata#empty()}.
	 */
	static TrackMetadata parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length != 7) {
			return TrackMetadata.empty();
		}
		try {
			TrackMetadata metadata = new TrackMetadata();
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			metadata.setSongTitle(fields[6].trim());
			return metadata;
		} catch (NumberFormatException e) {
			return TrackMetadata.empty();
		}
	}
}
