package com.lannotra.murottal.abu.bakar.alshatri;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;

/**
 * The application: hands the app-wide services to the helpers that use them.
 */
public class AudioApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		NetworkUtil.setConnectivityManager(
			(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
		AudioCacheMap.setDirectory(new File(getCacheDir(), "audio").getAbsolutePath());
	}
}
