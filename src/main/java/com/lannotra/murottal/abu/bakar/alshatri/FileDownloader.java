package com.lannotra.murottal.abu.bakar.alshatri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP, asking for ACCEPT_HEADER and refusing the
 * UNACCEPTABLE_MIME_TYPES, into a temporary file beside TO_PATH that then becomes TO_PATH. It
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each with the request's
 * extras. A CANCEL for a uri stops its downloads requested before it, also the one under way.
 */
public class FileDownloader extends IntentService {

	/** The cancel times by uri; the downloads of a uri requested (TIMESTAMP) before it stop */
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is taken here, before the queue, so it reaches the download under way.
		if (intent != null && "com.lannotra.murottal.abu.bakar.alshatri.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (fromUri != null) {
				cancels.put(fromUri, intent.getLongExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.TIMESTAMP", System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.lannotra.murottal.abu.bakar.alshatri.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String toPath = intent.getStringExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.TO_PATH");
		File toFile = new File(toPath);
		File tempFile = new File(toPath + ".tmp");
		if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && toFile.exists()) {
			broadcast(intent, "DOWNLOADED");
			return;
		}
		broadcast(intent, "DOWNLOADING");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException(code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			List<String> refused = intent.getStringArrayListExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(type)) {
				throw new IOException(type);
			}
			long total = connection.getContentLength();
			long done = 0;
			long lastProgress = 0;
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tempFile);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while (!(cancelled = isCancelled(intent)) && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					done += count;
					// At most four progress updates a second.
					if (System.currentTimeMillis() - lastProgress >= 250) {
						lastProgress = System.currentTimeMillis();
						Intent progress = broadcastIntent(intent, "PROGRESS");
						progress.putExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.PROGRESS_BYTES", done);
						progress.putExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.TOTAL_BYTES", total);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				tempFile.delete();
				broadcast(intent, "CANCELLED");
			} else if (tempFile.renameTo(toFile)) {
				broadcast(intent, "DOWNLOADED");
			} else {
				throw new IOException(toPath);
			}
		} catch (IOException | RuntimeException e) {
			tempFile.delete();
			Intent error = broadcastIntent(intent, "ERROR");
			error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
				getString(R.string.unable_to_download_file, fromUri, e.getMessage()));
			LocalBroadcastManager.getInstance(this).sendBroadcast(error);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** True when a cancel for the request's uri came after the request */
	private boolean isCancelled(Intent intent) {
		Long cancelTime = cancels.get(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		return cancelTime != null && cancelTime >= intent.getLongExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.TIMESTAMP", 0);
	}

	/** A broadcast of the outcome, carrying back the request's extras */
	private static Intent broadcastIntent(Intent request, String outcome) {
		Intent intent = new Intent("com.lannotra.murottal.abu.bakar.alshatri.FileDownloader.broadcast." + outcome);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	private void broadcast(Intent request, String outcome) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, outcome));
	}
}
