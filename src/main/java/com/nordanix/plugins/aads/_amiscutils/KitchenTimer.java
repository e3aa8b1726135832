package com.nordanix.plugins.aads._amiscutils;

import android.os.SystemClock;

/**
 * A one-shot countdown: it runs from start(millis) until that time has passed or it is cancelled.
 */
public class KitchenTimer {

	private long endsAt;

	public void start(long millis) {
		endsAt = SystemClock.uptimeMillis() + millis;
	}

	public boolean isRunning() {
		return SystemClock.uptimeMillis() < endsAt;
	}

	public void cancel() {
		endsAt = 0;
	}

	public void destroy() {
		cancel();
	}
}
