package com.lannotra.murottal.abu.bakar.alshatri;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, through the application's ConnectivityManager that
 * {@link AudioApplication} hands in at start.
 */
final class NetworkUtil {

	/** The application's connectivity manager */
	private static ConnectivityManager connectivityManager;

	private NetworkUtil() {
	}

	static void setConnectivityManager(ConnectivityManager manager) {
		connectivityManager = manager;
	}

	/**
	 * True when the active network is connected; false with no network or no manager.
	 */
	static boolean isOnline() {
		NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
