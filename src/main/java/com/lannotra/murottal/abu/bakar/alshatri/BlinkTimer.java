package com.lannotra.murottal.abu.bakar.alshatri;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every {@link #interval} milliseconds on the main thread while {@link #running}
 * is set. The owner starts it by posting {@link #tick} and stops it by removing the tick.
 */
final class BlinkTimer {

	/** The blink interval in milliseconds */
	final long interval = 500L;

	/** The main thread handler the tick is posted to */
	final Handler handler = new Handler(Looper.getMainLooper());

	/** True while the tick chain is posted */
	boolean running;

	/** The action run on each tick */
	private final Runnable action;

	/** Runs the action and posts itself again while running */
	final Runnable tick = new Runnable() {
		@Override
		public void run() {
			action.run();
			if (running) {
				handler.postDelayed(this, interval);
			}
		}
	};

	BlinkTimer(Runnable action) {
		this.action = action;
	}
}
