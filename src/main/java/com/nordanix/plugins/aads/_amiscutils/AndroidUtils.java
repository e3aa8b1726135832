package com.nordanix.plugins.aads._amiscutils;

import android.os.Handler;
import android.os.Looper;

public class AndroidUtils {

	/**
	 * Runs the task on the main thread: at once when called there, otherwise posted to it.
	 */
	public static void runOnUIThread(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			new Handler(Looper.getMainLooper()).post(task);
		}
	}
}
