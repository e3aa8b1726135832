/*
 * A Unity activity that can point its package code path at an OBB expansion file, and that passes
 * Unity commands on to billing code. Settings come from a raw properties resource that is loaded
 * on first use. getPackageCodePath reads those settings once to decide whether to return the
 * expansion file path. Unity calls InCommand, which stores the argument in a shared static field
 * and posts a numbered message. The static handler later runs the matching GlucnIAP or GoodsHelper
 * call and clears the field, and delivered goods return to Unity through the callback set in
 * onCreate.
 */
package com.nordanix.plugins.AUnityInstaller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nordanix.android.glucn.QQ.GlucnIAP_QQ;
import com.nordanix.android.glucn.WebRequest.GameSenderInterface;
import com.nordanix.android.glucn.WebRequest.GoodsHelper;
import com.nordanix.android.glucnIAP.GlucnIAP;
import com.nordanix.plugins.AInAppPurchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import ru.pelraro.mrgservice.MRGService;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

public class UnityLauncher extends UnityPlayerActivity {
	public static final String KEY_OBB_MAIN_FN = "OBB_MAIN_FILENAME";
	public static final String KEY_OBB_ENABLED = "OBB_ENABLED";

	private static String OBB_PATH = null;
	private static boolean DEBUG = false;

	private Properties properties;
	private boolean obb_checked = false;
	private boolean obb_enabled = false;

	public String GetProperty(String aKey) {
		Log("GetProperty( " + aKey + " )");
		// Properties are loaded only on the first call; if loading fails, the empty Properties
		// object stays in place, so later calls return null without retrying.
		if (properties == null) {
			Log("Initializing properties");
			properties = new Properties();

			try {
				// The resource id is looked up by name at runtime; an id of 0 makes
				// openRawResource throw, which lands in the catch below.
				InputStream in = getResources().openRawResource(
						getResources().getIdentifier("raw/properties", null,
								getPackageName()));
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				Log("Failed to load properties");
			}
		}
		return properties.getProperty(aKey);
	}

	private String getMainExpansionFile() {
		String path = new File(Environment.getExternalStorageDirectory()
				.toString()
				+ "/Android/obb/"
				+ this.getPackageName())
				.getAbsolutePath();

		// This gives <external storage>/Android/obb/<package>/<OBB_MAIN_FILENAME value>; if the
		// property is missing, the text null is appended.
		return path + "/" + this.GetProperty(KEY_OBB_MAIN_FN);
	}

	// When OBB is enabled, the main expansion file is reported as the package code path.
	@Override
	public String getPackageCodePath() {
		// This runs once per instance: DEBUG is set from the .gludebug file before GetProperty
		// logs anything, so Log calls made earlier print nothing.
		if (!obb_checked) {
			DEBUG = new File(Environment.getExternalStorageDirectory()+ "/.gludebug")
					.exists();

			String obb_enabled_str = this.GetProperty(KEY_OBB_ENABLED);
			// Only a value that parses as true, ignoring case, enables OBB; an absent value or any
			// other text leaves it off.
			obb_enabled = (obb_enabled_str == null ? false : Boolean
					.parseBoolean(obb_enabled_str));

			obb_checked = true;
		}

		if (!obb_enabled)
			return super.getPackageCodePath();

		// OBB_PATH is static, so the path computed by the first instance is reused by later ones.
		if (OBB_PATH == null)
			OBB_PATH = getMainExpansionFile();

		return OBB_PATH;
	}

	private static void Log(String message) {
		if (DEBUG)
			android.util.Log.d("AUnityInstaller - UnityLauncherActivity",
					message);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlucnIAP.Init(this, "cm");

        // Each delivered ware is sent on its own to the Unity object Globals, method
        // GoodsComplete; an empty array sends nothing.
        GoodsHelper.Init(this, new GameSenderInterface() {
			@Override
			public void sendGoods(String[] productWares) {

				for (int i = 0; i < productWares.length; i++) {
					UnityPlayer.UnitySendMessage("Globals", "GoodsComplete",
							productWares[i]);
				}
			}
		});
	}

	// MRGService hears the game's starts and stops; the first start initialises it.
	@Override
	protected void onStart() {
		super.onStart();
		MRGService.instance().onStart(this);
	}

	@Override
	protected void onStop() {
		// MRGService is told before the superclass stops, the reverse of the order in onStart.
		MRGService.instance().onStop(this);
		super.onStop();
	}

	// Purchase screens started by AInAppPurchase answer here.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AInAppPurchase.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * This holds the argument between InCommand and handleMessage; every handled code except 6
	 * resets it to empty.
	 */
	private static String args = "";

	/**
	 * The handler is created with no Looper, so it runs on the looper of the thread that
	 * initialises this class.
	 */
	public static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes match InCommand: 0 BuyProduct, 1 MoreGame, 2 buycall, 3 seachBuy, 4
			// seachProduct, 5 StartSendGoods, 6 QQBuyDialog.
			if (msg.what == 0) {
				GlucnIAP.BuyProduct(args);
				args = "";
			} else if (1 == msg.what) {
				GlucnIAP.CheckSDKBeginMusicSeting();
				args = "";
			} else if (2 == msg.what) {
				GlucnIAP.BuyProduct(args, "");
				args = "";
			}

			else if (3 == msg.what) {
				GlucnIAP.seachBuy(args);
				args = "";
			}

			else if (4 == msg.what) {
				GlucnIAP.seachProduct();
				args = "";
			}

			else if (5 == msg.what) {
				GoodsHelper.Start();

				args = "";
			}

			// "<billing point><product index><title>," from GlucnIAP_QQ.BuyProduct, which runs inside
			// the BuyProduct message and so carries its argument in the message.
			else if (6 == msg.what) {
				String dialog = (String) msg.obj;
				// Digits are read as single characters: "35Gold," gives 3 as the first argument,
				// "Gold," as the title and 5 as the third.
				GlucnIAP_QQ.instance.showIAPDialog(dialog.charAt(0) - '0', dialog.substring(2), dialog.charAt(1) - '0');
			}
		};
	};

	// Called from Unity; posts the command to the handler with its argument.
	public static void InCommand(String strCmd, String args) {

		// Matching is exact and case-sensitive; a null command throws, and an unknown one posts
		// nothing.
		if (strCmd.equals("BuyProduct")) {
			Log.e("InCommand BuyProduct", "aaaaaaaaaaaaaaa");
			Message msg = new Message();
			msg.what = 0;
			// The argument is set before sending so the handler finds it; a second command sent
			// before the first is handled overwrites it.
			UnityLauncher.args = args;
			handler.sendMessage(msg);

		} else if (strCmd.equals("MoreGame")) {
			Message msg = new Message();
			msg.what = 1;
			UnityLauncher.args = args;
			handler.sendMessage(msg);

		} else if (strCmd.equals("buycall")) {
			Message msg = new Message();
			msg.what = 2;
			UnityLauncher.args = args;
			handler.sendMessage(msg);

		} else if (strCmd.equals("StartSendGoods")) {
			Message msg = new Message();
			msg.what = 5;
			UnityLauncher.args = args;
			handler.sendMessage(msg);

		} else if (strCmd.equals("seachBuy")) {
			Message msg = new Message();
			msg.what = 3;
			UnityLauncher.args = args;
			handler.sendMessage(msg);

		} else if (strCmd.equals("seachProduct")) {
			Message msg = new Message();
			msg.what = 4;
			UnityLauncher.args = args;
			handler.sendMessage(msg);

		} else if (strCmd.equals("QQBuyDialog")) {
			Message msg = new Message();
			msg.what = 6;
			// This code passes its text in the message itself rather than in the shared field.
			msg.obj = args;
			handler.sendMessage(msg);

		}

	}
}
