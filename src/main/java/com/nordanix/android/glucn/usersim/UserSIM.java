/*
 * Reads the SIM's subscriber ID through the activity stored in GlucnIAP and maps its country and
 * network codes to a short carrier string. GlucnIAP.Init uses that string to pick a billing
 * backend when it is given no code, so mActivity must be set before getSPType or getID is called.
 */
package com.nordanix.android.glucn.usersim;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.nordanix.android.glucnIAP.Debug;
import com.nordanix.android.glucnIAP.GlucnIAP;

public class UserSIM {
	// 获取sim卡运营商类型
	public static String getSPType() {
		String NOT_CHINA_SIM = "not in china";
		String UNKOWN_SIM = "unkown sim";
		// 中国移动sim卡
		String CHINA_MOBILE = "yd";
		// 中国联通sim卡
		String CHINA_UNICOM = "lt";
		// 中国电信sim卡
		String CHINA_TELECOME = "dx";
		// 获取SIM卡运营商类型
		TelephonyManager telephonyManager = (TelephonyManager) GlucnIAP.mActivity
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Debug.d("[glucn] deviceID:" + telephonyManager.getDeviceId());
			String strImsi = telephonyManager.getSubscriberId();
			// The first three IMSI digits are the mobile country code and the next two are the
			// network code. A null ID, or one shorter than five characters, throws here and ends
			// at the UNKOWN_SIM result.
			String strMCC = strImsi.substring(0, 3);
			String strMNC = strImsi.substring(3, 5);
			// 检查是不是在中国的sim卡
			if (!strMCC.equals("460"))
				return NOT_CHINA_SIM;
			if (strMNC.equals("00") || strMNC.equals("02"))
				return CHINA_MOBILE;
			else if (strMNC.equals("01"))
				return CHINA_UNICOM;
			else if (strMNC.equals("03"))
				return CHINA_TELECOME;
			Debug.d("[glucn] MCC+MNC:" + telephonyManager.getSimOperator());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return UNKOWN_SIM;
	}

	public static String getID() {
		TelephonyManager telephonyManager = (TelephonyManager) GlucnIAP.mActivity
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}
}
