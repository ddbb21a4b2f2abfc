package com.lannotra.murottal.abu.bakar.alshatri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Finishes a download that belongs to a cache file other than the current one: SET_DOWNLOADED
 * marks KEY downloaded and cached at PATH in the cache file named AUDIO_CACHE_FILENAME (its
 * registered map, else the file) and saves that file, then broadcasts SAVED, CANCELLED or ERROR
 * with the request's extras. It is started with startForegroundService, so it runs in the
 * foreground.
 */
public class AudioCacheUpdater extends IntentService {

	/** Set when the service is destroyed, so an update not yet written is reported cancelled */
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.lannotra.murottal.abu.bakar.alshatri.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.KEY");
		String path = intent.getStringExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.PATH");
		String outcome;
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
			if (cacheMap == null) {
				try {
					cacheMap = AudioCacheLoader.read(this, fileName);
				} catch (FileNotFoundException e) {
					cacheMap = new AudioCacheMap(null);
				}
			}
			cacheMap.setFlag(key, true);
			cacheMap.getItem(key).filename = new File(path).getName();
			cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
			if (cancelled) {
				outcome = "CANCELLED";
			} else {
				AudioCacheSaver.write(this, fileName, cacheMap);
				outcome = "SAVED";
			}
		} catch (IOException | RuntimeException e) {
			outcome = "ERROR";
		}
		Intent broadcast = new Intent("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheUpdater.broadcast." + outcome);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
