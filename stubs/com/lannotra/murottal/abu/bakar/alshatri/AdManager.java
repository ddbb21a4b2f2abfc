package com.lannotra.murottal.abu.bakar.alshatri;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no banner and
 * fetches nothing. The screen keeps its calls, so a real ad manager can take its place.
 */
final class AdManager {

	private AdManager() {
	}

	/** Would load a banner into the layout; the stand-in leaves the layout empty. */
	static void loadBanner(Activity activity, LinearLayout layout) {
	}

	/** Would fetch the next ad ahead of time; the stand-in does nothing. */
	static void prefetch() {
	}
}
