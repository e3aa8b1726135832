/*
 * Static bridge between a Unity game and a store billing backend. init picks a Google or Amazon
 * IAP implementation from a string and opens the shared preferences and the purchase database. The
 * query, price and purchase calls then forward to that implementation, or answer with empty values
 * or a failure when none was chosen. Results return through the on* methods, which build
 * pipe-separated strings and send them to a named Unity game object. A sandbox path runs
 * SandboxedPurchaseActivity instead of a store and accepts its result only when init was called
 * with debug true.
 */
package com.nordanix.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.nordanix.plugins.amazon.AmazonIAP;
import com.nordanix.plugins.googlev3.GoogleIAP;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;
import java.util.Locale;

// Facade class between unity and the correct IAP store
public class AInAppPurchase
{
	private static final String SHAREDPREF_NAME = "aiap";
	private static final String VERSION = "2.0.0";

	public static boolean DEBUG = false;
	private static boolean sandboxEnabled = false;
	private static SharedPreferences sprefs;
	private static SQLiteOpenHelper sqlOpenHelper;
	private static BillingType billing;
	private static String unityGameObject; // game object to send messages to
	private static IAP iap;

	/**
	 * This must run before the other calls, because it sets sqlOpenHelper, unityGameObject and
	 * iap, which the rest read. billingString is compared in lower case, so "Google" or "AMAZON"
	 * also match. Any other value leaves billing and iap unchanged (null on first use), and the
	 * store-bound methods then fall back to their empty results.
	 */
	public static void init(String unityGameObject, String billingString, boolean debug, String base64PublicKey, String options)
	{
		// setup shared preference
		getSharedPreferences();

		// setup debug mode
		sandboxEnabled = debug;
		// A marker file on external storage can also turn on debug logging. sandboxEnabled still
		// follows only the debug argument, so the marker file does not allow sandboxed purchases.
		if (debug || new File(Environment.getExternalStorageDirectory().toString() + "/.gludebug").exists())
			DEBUG = true;

		log("init( " + unityGameObject + ", " + billingString + ", " + debug + " )");
		log("AInAppPurchase Version: " + VERSION);

		// The helper is created here, so getDatabase and logDatabase work only after init.
		sqlOpenHelper = new InAppPurchaseOpenHelper(UnityPlayer.currentActivity);
		if (DEBUG)
			logDatabase();

		AInAppPurchase.unityGameObject = unityGameObject;

		// get billing type
		if (billingString.toLowerCase(Locale.ENGLISH).equals("google"))
			billing = BillingType.GOOGLE;
		else if (billingString.toLowerCase(Locale.ENGLISH).equals("amazon"))
			billing = BillingType.AMAZON;

		// create iap for store
		if (billing == BillingType.GOOGLE)
			iap = new GoogleIAP();
		else if (billing == BillingType.AMAZON)
			iap = new AmazonIAP();

		// pass param to correct store
		if (iap != null)
			iap.init(base64PublicKey, options);
	}

	public static void destroy()
	{
		log("destroy()");
		if (iap != null)
			iap.destroy();
		if (sqlOpenHelper != null)
			sqlOpenHelper.close();
	}

	// queries registered skus
	public static void queryStoreItems(boolean verify, String[] skus)
	{
		log("queryStoreItems( skus )");

		// listing items being queried
		if (DEBUG)

			for (int i = 0; i < skus.length; i++)
			{
				log("sku[" + i + "] " + skus[i]);
			}

		// now query
		if (iap != null)
			iap.queryStoreItems(skus);
	}

	public static String getPrice(String sku)
	{
		log("getPrice( " + sku + " )");
		// With no store initialised, each getter returns an empty string; getType returns 0, which
		// is UNKNOWN's code.
		return iap != null ? iap.getPrice(sku) : "";
	}

	public static String getTitle(String sku)
	{
		log("getTitle( " + sku + " )");
		return iap != null ? iap.getTitle(sku) : "";
	}

	public static String getDescription(String sku)
	{
		log("getDescription( " + sku + " )");
		return iap != null ? iap.getDescription(sku) : "";
	}

	public static int getType(String sku)
	{
		log("getType( " + sku + " )");
		return iap != null ? iap.getType(sku).toInt() : 0;
	}

	public static void requestPurchase(String sku, int typeCode, String developer_payload)
	{
		// Codes with no matching IapType become UNKNOWN. Without a store, the game still receives
		// an onPurchaseResponse error, with no flags set.
		IapType skuType = IapType.fromInt(typeCode);

		// start purchase
		log(String.format("requestPurchase( %s, %s, %s )", sku, skuType, developer_payload));
		if (iap != null)
			iap.requestPurchase(sku, skuType, developer_payload);
		else
			onPurchaseFailed("IAP is not initialized", sku, skuType, IapFlags.NONE);
	}

	/**
	 * Launches SandboxedPurchaseActivity to emulate the purchase flow.
	 * The result is only accepted in debug mode.
	 */
	public static void requestSandboxedPurchase(String sku, int typeCode, String developer_payload)
	{
		IapType skuType = IapType.fromInt(typeCode);

		// start purchase
		log(String.format("requestPurchase( %s, %s, %s )", sku, skuType, developer_payload));

		final Activity act = UnityPlayer.currentActivity;
		final Intent sandboxIntent = new Intent(act, SandboxedPurchaseActivity.class);

		sandboxIntent.putExtra(SandboxedPurchaseActivity.SKU_EXTRA, sku);
		sandboxIntent.putExtra(SandboxedPurchaseActivity.DEVELOPER_PAYLOAD_EXTRA, developer_payload);
		sandboxIntent.putExtra(SandboxedPurchaseActivity.TYPE_EXTRA, skuType.toInt());
		// The result returns through AInAppPurchase.onActivityResult under REQUEST_CODE_PURCHASE.
		// The sku, payload and type go in as extras, and the activity echoes them back in its
		// result.
		act.startActivityForResult(sandboxIntent, SandboxedPurchaseActivity.REQUEST_CODE_PURCHASE);
	}

	public static void confirm(String token, String sku, int typeCode)
	{
		IapType type = IapType.fromInt(typeCode);

		log(String.format("confirm (token=%s, sku=%s, type=%s)", token, sku, type));
		if (iap != null)
			iap.confirm(token, sku, type);
	}

	public static void queryOwnedItems()
	{
		log("queryOwnedItems()");
		if (iap != null)
			iap.queryOwnedItems();
	}

	/**
	 * Dispatches by request code. The store's code goes to the current IAP, the sandbox code is
	 * decoded here, and any other code is ignored.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		log("onActivityResult( " + requestCode + ", " + resultCode + ", " + (data == null ? "null" : data.getAction()) + " )");
		switch (requestCode)
		{
			// store purchase flow
			case GoogleIAP.REQUEST_CODE:
				if (iap != null)
					iap.onActivityResult(requestCode, resultCode, data);
				break;
			case SandboxedPurchaseActivity.REQUEST_CODE_PURCHASE:
				// A missing type extra reads as 0, which fromInt maps to UNKNOWN.
				IapType type = IapType.fromInt(data.getIntExtra(SandboxedPurchaseActivity.TYPE_EXTRA, 0));
				String sku = data.getStringExtra(SandboxedPurchaseActivity.SKU_EXTRA);
				// only allow sandboxed purchases in debug
				if (!sandboxEnabled) {
					logE("Sandboxed item in release");
					onPurchaseFailed("Sandboxed item in release", sku, type, IapFlags.SANDBOXED);
				} else {
					String message = data.getStringExtra(SandboxedPurchaseActivity.MESSAGE_EXTRA);
					// Any result code other than success or cancel is reported as a failure with
					// the activity's message. That includes the error button's RESULT_ERROR.
					if (resultCode == SandboxedPurchaseActivity.RESULT_SUCCESS)
						onReceiptPending(
							data.getStringExtra(SandboxedPurchaseActivity.TOKEN_EXTRA),
							sku,
							data.getStringExtra(SandboxedPurchaseActivity.DEVELOPER_PAYLOAD_EXTRA),
							data.getStringExtra(SandboxedPurchaseActivity.DATA_EXTRA),
							data.getStringExtra(SandboxedPurchaseActivity.SIGNATURE_EXTRA),
							type, IapFlags.SANDBOXED);
					else if (resultCode == SandboxedPurchaseActivity.RESULT_CANCEL)
						onPurchaseCancelled(message, sku, type, IapFlags.SANDBOXED);
					else
						onPurchaseFailed(message, sku, type, IapFlags.SANDBOXED);
				}
				break;
		}
	}

	public static SharedPreferences getSharedPreferences()
	{
		// The preferences are created lazily and cached. This returns null while no Unity activity
		// exists, and later calls try again.
		if (sprefs == null && UnityPlayer.currentActivity != null)
			sprefs = UnityPlayer.currentActivity.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
		return sprefs;
	}

	public static SQLiteDatabase getDatabase()
	{
		// init must have created sqlOpenHelper before this is called.
		return sqlOpenHelper.getWritableDatabase();
	}

	/*****************************************************************************************************************
	 * send messages to unity
	 *****************************************************************************************************************/
	public static void onBillingSupported(boolean supported)
	{
		sendToUnity("onBillingSupported", Boolean.toString(supported));
	}

	public static void onSubscriptionSupported(boolean supported)
	{
		sendToUnity("onSubscriptionSupported", Boolean.toString(supported));
	}

	public static void onGetUserIdResponse(String userId)
	{
		sendToUnity("onGetUserIdResponse", userId);
	}

	public static void onConnectionStatusChanged(String connectionStatus, boolean requestPurchaseSupported, String userId)
	{
		// Nulls become empty strings so the field count stays fixed. For example, "CONNECTED",
		// true and a null user give "CONNECTED|true|".
		StringBuilder str = new StringBuilder(String.format("%s|%s|%s", notNull(connectionStatus), requestPurchaseSupported, notNull(userId)));

		sendToUnity("onConnectionStatusChanged", str.toString());
	}

	public static void onReceiptPending(String token, String sku, String developerPayload, String data, String signature,
			IapType type, int flags)
	{
		// Sends eight pipe-separated fields: result, token, sku, payload, data, signature, numeric
		// type, flags. For example, a sandboxed INAPPPURCHASE_MANAGED receipt ends in "|3|2".
		sendToUnity("onPurchaseResponse", String.format("%s|%s|%s|%s|%s|%s|%s|%s",
			IAP.IAP_RESPONSE_SUCCESS,
			notNull(token),
			notNull(sku),
			notNull(developerPayload),
			notNull(data),
			notNull(signature),
			type.toInt(),
			flags));
	}

	public static void onReceiptRejected(String token, String sku, String developerPayload, String data, String signature,
			IapType type, int flags)
	{
		logE(String.format("onReceiptRejected %s", notNull(sku)));
		sendToUnity("onPurchaseResponse", String.format("%s|%s|%s|%s|%s|%s|%s|%s",
			IAP.IAP_RESPONSE_REJECTED,
			notNull(token),
			notNull(sku),
			notNull(developerPayload),
			notNull(data),
			notNull(signature),
			type.toInt(),
			flags));
	}

	public static void onPurchaseCancelled(String message, String sku, IapType type, int flags)
	{
		// Keeps the same eight-field layout as receipts. The message takes the token slot, and the
		// payload, data and signature slots are empty, e.g. "cancel|msg|sku||||1|2" for type 1
		// with SANDBOXED.
		sendToUnity("onPurchaseResponse", String.format("%s|%s|%s||||%s|%s",
			IAP.IAP_RESPONSE_USER_CANCELED,
			notNull(message),
			notNull(sku),
			type.toInt(),
			flags));
	}

	public static void onPurchaseFailed(String message, String sku, IapType type, int flags)
	{
		logE(String.format("onPurchaseFailed %s: %s", notNull(sku), notNull(message)));
		sendToUnity("onPurchaseResponse", String.format("%s|%s|%s||||%s|%s",
			IAP.IAP_RESPONSE_ERROR,
			notNull(message),
			notNull(sku),
			type.toInt(),
			flags));
	}

	/**
	 * Sends "success|" followed by the SKUs joined with commas. For example, ["a","b"] gives
	 * "success|a,b", and an empty list gives "success|".
	 */
	public static void onQueryStoreItemsResponseSuccessful(List<String> skus)
	{
		StringBuffer data = new StringBuffer();
		data.append(IAP.IAP_RESPONSE_SUCCESS);
		data.append('|');
		boolean first = true;
		for (String sku : skus)
		{
			if (!first)
				data.append(',');
			data.append(sku);
			first = false;
		}
		sendToUnity("onQueryStoreItemsResponse", data.toString());
	}

	public static void onQueryStoreItemsResponseFailed(String message)
	{
		sendToUnity("onQueryStoreItemsResponse", String.format("%s|%s", IAP.IAP_RESPONSE_ERROR, notNull(message)));
	}

	private static void sendToUnity(String methodCall, String data)
	{
		log(String.format("UnitySendMessage %s: %s", methodCall, data));
		// The message is logged, but it is dropped when there is no activity or init has not named
		// a game object.
		if (UnityPlayer.currentActivity != null && unityGameObject != null)
			UnityPlayer.UnitySendMessage(unityGameObject, methodCall, data);
	}

	public static void log(String message)
	{
		if (DEBUG)
			Log.d("AInAppPurchase", message);
	}

	public static void logE(String message)
	{
		if (DEBUG)
			Log.e("AInAppPurchase", message);
	}

	private static String notNull(String str)
	{
		return str == null ? "" : str;
	}

	private static void logDatabase()
	{
		log("Log database");
		// Logs each row's id and token from the unconsumed table, then closes the database.
		SQLiteDatabase db = getDatabase();
		String table;

		// table - unconsumed
		table = "unconsumed";
		log("table=unsconsumed");
		Cursor unconsumed = db.query(table, null, null, null, null, null, null);
		while (unconsumed.moveToNext())
		{
			// column 0 is id, column 1 is token
			int id = unconsumed.getInt(0);
			String token = unconsumed.getString(1);
			log(String.format("id=%s, token=%s", id, token));
		}

		db.close();
	}

	// interface to seperate out concerns on the different billing systems
	public interface IAP
	{
		/**
		 * These strings form the first field of each onPurchaseResponse and
		 * onQueryStoreItemsResponse message sent to Unity.
		 */
		public static final String IAP_RESPONSE_SUCCESS = "success";
		public static final String IAP_RESPONSE_ERROR = "error";
		public static final String IAP_RESPONSE_REJECTED = "reject";
		public static final String IAP_RESPONSE_USER_CANCELED = "cancel";

		public void init(String base64PublicKey, String options);

		public void destroy();

		public void queryStoreItems(String[] skus);

		public String getPrice(String sku);

		public String getTitle(String sku);

		public String getDescription(String sku);

		public IapType getType(String sku);

		public void requestPurchase(String sku, IapType type, String developerPayload);

		public void confirm(String token, String sku, IapType type);

		public void queryOwnedItems();

		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	private enum BillingType
	{
		GOOGLE, AMAZON
	}

}
