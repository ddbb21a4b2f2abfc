package com.lannotra.murottal.abu.bakar.alshatri;

import android.content.Context;

/**
 * The app's title, as the share texts name it.
 */
final class AppTitle {

	private AppTitle() {
	}

	/**
	 * Returns the resource id of the application's label.
	 */
	static int getResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * Returns the title for the resource id, or the application's label when the id is not set.
	 */
	static String getTitle(Context context, int resId) {
		return resId > 0 ? context.getString(resId)
			: String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
