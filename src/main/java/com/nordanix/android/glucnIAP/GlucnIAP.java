/*
 * Holds one billing backend for the whole process. Init stores the activity and resolves a code,
 * falling back to UserSIM's carrier string when the code is null. CreateIAP then builds the
 * matching GlucnIAPBase subclass and calls its Init. Every other static method forwards to that
 * backend, so Init must run first: until then iap is null and each forward throws. mActivity is
 * shared with UserSIM, which reads it to reach the telephony service.
 */
package com.nordanix.android.glucnIAP;

import android.app.Activity;

import com.nordanix.android.glucn.CM.GlucnIAP_CM;
import com.nordanix.android.glucn.CT.GlucnIAP_CT;
import com.nordanix.android.glucn.CU.GlucnIAP_CU;
import com.nordanix.android.glucn.MM.GlucnIAP_MM;
import com.nordanix.android.glucn.MMSDK.GlucnIAP_MMSDK;
import com.nordanix.android.glucn.QQ.GlucnIAP_QQ;
import com.nordanix.android.glucn.usersim.UserSIM;

/**
 * 应用内付费接口类
 * 
 */
public class GlucnIAP {

	public static GlucnIAP instance;
	public static Activity mActivity = null;
	public static GlucnIAPBase iap = null;

	GlucnIAP() {
		instance = this;
	}

	public static boolean Init(Activity mainActivity, String iapCode) {
		System.out.println("Glucn Version: 2.0.0");
		if (instance == null) {
			instance = new GlucnIAP();
		}
		if (instance == null)
			return false;
		// This is set before the code is resolved because UserSIM.getSPType reads mActivity.
		mActivity = mainActivity;

		String strIapCode = iapCode;
		
		if (strIapCode == null)
			strIapCode = UserSIM.getSPType();

		CreateIAP(strIapCode);

		return true;
	}

	/**
	 * Codes match case-sensitively and a null code throws. Each call replaces the backend held in
	 * iap.
	 */
	static public void CreateIAP(String strIapCode) {
		// UserSIM.getSPType() names the carriers yd, lt and dx.
		if (strIapCode.equals("ct") || strIapCode.equals("dx")) {
			iap = new GlucnIAP_CT();
		} else if (strIapCode.equals("mm")) {
			iap = new GlucnIAP_MM();
		} else if (strIapCode.equals("cm") || strIapCode.equals("yd")) {
			iap = new GlucnIAP_CM();
		} else if (strIapCode.equals("mmsdk")) {
			iap = new GlucnIAP_MMSDK();
		} else if (strIapCode.equals("qq")) {
			iap = new GlucnIAP_QQ();
		}
		// 联通appstore
		else if (strIapCode.equals("cu") || strIapCode.equals("lt")) {
			iap = new GlucnIAP_CU();
		}
		else {
			// Unmatched codes fall through to the CT backend, including UserSIM's "not in china"
			// and "unkown sim" results.
			iap = new GlucnIAP_CT();
		}
		iap.Init();
	}

	public static void put() {
	}

	// 购买游戏内应用
	static public void BuyProduct(String buyname) {
		iap.BuyProduct(buyname);
	}

	// 购买游戏内应用，附带游戏服务器信息
	static public void BuyProduct(String buyname, String serverID,
			String _userName) {
		iap.BuyProduct(buyname, serverID, _userName);
	}

	static public void BuyProduct(String buyname, String serverName) {
		iap.BuyProduct(buyname, serverName);
	}

	static public void seachBuy(String str) {
		iap.seachBuy(str);
	}

	static public void seachProduct() {
		iap.seachProduct();
	}

	static public void ExitGame() {
		iap.ExitGame();
	}

	static public void CheckSDKBeginMusicSeting() {
		iap.CheckSDKBeginMusicSeting();
	}

	static public boolean NeedUseSDKExit() {
		return iap.NeedUseSDKExit();
	}

	static public void SDKExitGame() {
		iap.ExitGame();
	}

	// 查看更多游戏
	static public void ViewMoreGame() {
		iap.ViewMoreGame();
	}

}
