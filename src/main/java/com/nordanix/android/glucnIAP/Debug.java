package com.nordanix.android.glucnIAP;

import android.util.Log;

/**
 * Debug log of the carrier billing; each message carries its own "[glucn]" prefix.
 */
public class Debug {
	public static void d(String msg) {
		Log.d("glucn", msg);
	}
}
