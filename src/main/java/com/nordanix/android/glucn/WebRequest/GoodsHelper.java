/*
 * Keeps one shared instance holding the activity that opens the code-redemption screen. Init must
 * run before Start, which launches WebActivity from that stored activity.
 */
package com.nordanix.android.glucn.WebRequest;

import android.app.Activity;
import android.content.Intent;

public class GoodsHelper {
	public static GoodsHelper m_instance = null;
	public Activity m_activity = null;

	public GoodsHelper() {
		// Only the first instance constructed becomes the shared one.
		if (m_instance == null) {
			m_instance = this;
		}
	}

	public static void Init(Activity activity, GameSenderInterface gameSender) {
		if (m_instance == null) {
			m_instance = new GoodsHelper();
		}
		m_instance.m_activity = activity;
		// The sender is kept in Config, where WebActivity hands it the redeemed goods.
		Config.m_goodsSender = gameSender;
	}

	public static void Start() {
		Intent intent = new Intent();
		intent.setClass(m_instance.m_activity, WebActivity.class);
		m_instance.m_activity.startActivity(intent);
	}

}
