package com.lannotra.murottal.abu.bakar.alshatri;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file by name from the app's files and registers its map under that name with
 * {@link AudioCacheService#putCacheMap}, then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with the file name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

	/** Set when the service is destroyed, so a load under way is reported cancelled */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String outcome;
		try {
			AudioCacheMap cacheMap = read(this, fileName);
			if (cancelled) {
				outcome = "CANCELLED";
			} else {
				AudioCacheService.putCacheMap(fileName, cacheMap);
				outcome = "LOADED";
			}
		} catch (FileNotFoundException e) {
			outcome = "FILE_NOT_FOUND";
		} catch (IOException | RuntimeException e) {
			outcome = "ERROR";
		}
		Intent broadcast = new Intent("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheLoader.broadcast." + outcome);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		broadcast.putExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Reads a cache file of the app's files into a new map.
	 *
	 * @throws FileNotFoundException when there is no such file.
	 */
	static AudioCacheMap read(Context context, String fileName) throws IOException {
		AudioCacheMap cacheMap = new AudioCacheMap(null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
		try {
			cacheMap.read(in);
		} finally {
			in.close();
		}
		return cacheMap;
	}
}
