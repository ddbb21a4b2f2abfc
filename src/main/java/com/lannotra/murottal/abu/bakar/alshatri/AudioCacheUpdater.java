package com.lannotra.murottal.abu.bakar.alshatri;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
