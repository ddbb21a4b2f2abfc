package com.lannotra.murottal.abu.bakar.alshatri;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
