package com.lannotra.murottal.abu.bakar.alshatri;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under a cache file's name ({@link AudioCacheService#getCacheMap})
 * to that file in the app's files, then broadcasts SAVED, CANCELLED or ERROR with the file name.
 * It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

	/** Set when the service is destroyed, so a save not yet written is reported cancelled */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, foregroundNotification(this));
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
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		String outcome;
		if (cacheMap == null) {
			outcome = "ERROR";
		} else if (cancelled) {
			outcome = "CANCELLED";
		} else {
			try {
				write(this, fileName, cacheMap);
				outcome = "SAVED";
			} catch (IOException e) {
				outcome = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.lannotra.murottal.abu.bakar.alshatri.AudioCacheSaver.broadcast." + outcome);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Writes a map to a cache file of the app's files, replacing it.
	 */
	static void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
			context.openFileOutput(fileName, Context.MODE_PRIVATE)));
		try {
			cacheMap.write(out);
		} finally {
			out.close();
		}
	}

	/**
	 * The notification of a cache file being written, on the cache service's channel.
	 */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setShowWhen(false)
			.build();
	}
}
