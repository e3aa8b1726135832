/*
 * Both DDD overloads forward to Log.d only while the shared public flag m_debugLogEnabled is true,
 * and it starts false.
 */
package com.nordanix.android.iap;

import android.util.Log;

public final class GluDebug {
	public static final void DDD(String tag, String message) {
		if (m_debugLogEnabled) {
			Log.d(tag, message);
		}
	}
	public static final void DDD(String tag, String message, Throwable t) {
		if (m_debugLogEnabled) {
			Log.d(tag, message, t);
		}
	}
	
	public static boolean m_debugLogEnabled = false;
}
