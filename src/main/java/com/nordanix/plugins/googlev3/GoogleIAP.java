/*
 * Drives the Play in-app billing service through its bound interface and reports each step to
 * AInAppPurchase. init binds the service; once it connects, billing and subscription support are
 * reported, and the calls that talk to the service first check that it is set. queryStoreItems
 * caches each item's JSON details for the getters. requestPurchase opens the store's buy screen,
 * whose result comes back through onActivityResult. Purchases, whether just bought or found by
 * queryOwnedItems, pass signature verification in receipt before they are stored in the
 * "unconsumed" table and reported; confirm consumes them and removes the row.
 */
package com.nordanix.plugins.googlev3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.nordanix.plugins.AInAppPurchase;
import com.nordanix.plugins.IapFlags;
import com.nordanix.plugins.IapType;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The Play store's in-app billing service, version 3
public class GoogleIAP implements AInAppPurchase.IAP
{
	/**
	 * The billing API version sent with every service call. The two codes below are the service's
	 * OK and user-cancelled responses.
	 */
	private static final int API_VERSION = 3;
	/**
	 * The request code the buy screen is started with.
	 */
	public static final int REQUEST_CODE = 1001;
	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_USER_CANCELED = 1;
	/**
	 * The service's item types, used both for queries and to tell one-time purchases from
	 * subscriptions.
	 */
	private static final String INAPP = "inapp";
	private static final String SUBS = "subs";

	private String base64PublicKey;
	private IInAppBillingService service;
	/**
	 * JSON details of each sku returned by queryStoreItems, keyed by productId. Entries from
	 * earlier queries remain.
	 */
	private final Map<String, JSONObject> details = new HashMap<String, JSONObject>();
	/**
	 * Set only when a buy screen is launched, so onActivityResult can report its outcome.
	 */
	private String purchaseSku;
	private IapType purchaseType;

	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Turns the binder into the billing interface; support for one-time items and for
			// subscriptions is then asked separately.
			service = IInAppBillingService.Stub.asInterface(binder);
			try
			{
				AInAppPurchase.onBillingSupported(service != null && service.isBillingSupported(API_VERSION, packageName(), INAPP) == RESPONSE_OK);
				AInAppPurchase.onSubscriptionSupported(service != null && service.isBillingSupported(API_VERSION, packageName(), SUBS) == RESPONSE_OK);
			}
			catch (RemoteException e)
			{
				// A remote failure in either check ends with billing reported as unsupported.
				AInAppPurchase.logE("isBillingSupported: " + e);
				AInAppPurchase.onBillingSupported(false);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing the reference makes the guarded calls fail or return early until the
			// service connects again.
			service = null;
		}
	};

	private static Activity activity()
	{
		// The Unity player's current activity hosts both the binding and the buy screen.
		return UnityPlayer.currentActivity;
	}

	private static String packageName()
	{
		return activity().getPackageName();
	}

	@Override
	public void init(String base64PublicKey, String options)
	{
		this.base64PublicKey = base64PublicKey;
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, which binding a service needs.
		bind.setPackage("com.android.vending");
		// When bindService returns false no connection callback will come, so lack of support is
		// reported here.
		if (!activity().bindService(bind, connection, Context.BIND_AUTO_CREATE))
			AInAppPurchase.onBillingSupported(false);
	}

	@Override
	public void destroy()
	{
		if (service != null)
			activity().unbindService(connection);
		service = null;
	}

	@Override
	public void queryStoreItems(String[] skus)
	{
		if (service == null)
		{
			AInAppPurchase.onQueryStoreItemsResponseFailed("billing service not connected");
			return;
		}
		// Collects the skus of both item types in one list, reported once after both queries
		// succeed.
		List<String> found = new ArrayList<String>();
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(skus)));
		try
		{
			for (String itemType : new String[] { INAPP, SUBS })
			{
				Bundle answer = service.getSkuDetails(API_VERSION, packageName(), itemType, query);
				int response = answer.getInt("RESPONSE_CODE");
				// A non-OK code for either type fails the whole query, though details already
				// cached for inapp items stay.
				if (response != RESPONSE_OK)
				{
					AInAppPurchase.onQueryStoreItemsResponseFailed("response " + response);
					return;
				}
				for (String json : answer.getStringArrayList("DETAILS_LIST"))
				{
					JSONObject item = new JSONObject(json);
					// productId keys the cache, so a later query replaces the details of the same
					// sku.
					details.put(item.getString("productId"), item);
					found.add(item.getString("productId"));
				}
			}
		}
		catch (RemoteException | JSONException e)
		{
			AInAppPurchase.onQueryStoreItemsResponseFailed(e.toString());
			return;
		}
		AInAppPurchase.onQueryStoreItemsResponseSuccessful(found);
	}

	/**
	 * Gives an empty string when the sku has no cached details or the field is absent, since
	 * optString defaults to empty.
	 */
	private String detail(String sku, String name)
	{
		JSONObject item = details.get(sku);
		return item == null ? "" : item.optString(name);
	}

	@Override
	public String getPrice(String sku)
	{
		return detail(sku, "price");
	}

	@Override
	public String getTitle(String sku)
	{
		return detail(sku, "title");
	}

	@Override
	public String getDescription(String sku)
	{
		return detail(sku, "description");
	}

	@Override
	public IapType getType(String sku)
	{
		// An uncached sku gives "" here and so ends as UNKNOWN.
		String itemType = detail(sku, "type");
		if (itemType.equals(INAPP))
			return IapType.INAPPPURCHASE;
		if (itemType.equals(SUBS))
			return IapType.SUBSCRIPTION;
		return IapType.UNKNOWN;
	}

	@Override
	public void requestPurchase(String sku, IapType type, String developerPayload)
	{
		if (service == null)
		{
			AInAppPurchase.onPurchaseFailed("billing service not connected", sku, type, IapFlags.NONE);
			return;
		}
		try
		{
			// Only SUBSCRIPTION is bought as subs; every other type, managed or not, goes as
			// inapp.
			Bundle answer = service.getBuyIntent(API_VERSION, packageName(), sku, type == IapType.SUBSCRIPTION ? SUBS : INAPP, developerPayload);
			int response = answer.getInt("RESPONSE_CODE");
			if (response == RESPONSE_OK)
			{
				// Remembered only once the buy screen is about to open, so failures before that
				// are reported with the arguments instead.
				purchaseSku = sku;
				purchaseType = type;
				PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
				// The flag and extra arguments are zero; the outcome arrives later in
				// onActivityResult.
				activity().startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
			}
			else if (response == RESPONSE_USER_CANCELED)
				AInAppPurchase.onPurchaseCancelled("response " + response, sku, type, IapFlags.NONE);
			else
				AInAppPurchase.onPurchaseFailed("response " + response, sku, type, IapFlags.NONE);
		}
		catch (RemoteException | IntentSender.SendIntentException e)
		{
			AInAppPurchase.onPurchaseFailed(e.toString(), sku, type, IapFlags.NONE);
		}
	}

	@Override
	public void confirm(String token, String sku, IapType type)
	{
		// Subscriptions are not consumed. They skip the service and count as OK, so only their row
		// is removed.
		if (service == null && type != IapType.SUBSCRIPTION)
		{
			AInAppPurchase.onPurchaseFailed("billing service not connected", sku, type, IapFlags.NONE);
			return;
		}
		try
		{
			int response = type == IapType.SUBSCRIPTION ? RESPONSE_OK
					: service.consumePurchase(API_VERSION, packageName(), token);
			// A failed consume keeps the row, so the purchase stays in the unconsumed table.
			if (response != RESPONSE_OK)
			{
				AInAppPurchase.onPurchaseFailed("consume response " + response, sku, type, IapFlags.NONE);
				return;
			}
			AInAppPurchase.getDatabase().delete("unconsumed", "token = ?", new String[] { token });
		}
		catch (RemoteException e)
		{
			AInAppPurchase.onPurchaseFailed(e.toString(), sku, type, IapFlags.NONE);
		}
	}

	@Override
	public void queryOwnedItems()
	{
		// With no connection the query returns silently and reports nothing.
		if (service == null)
			return;
		try
		{
			for (String itemType : new String[] { INAPP, SUBS })
			{
				// The null continuation token fetches the first page of owned items.
				Bundle owned = service.getPurchases(API_VERSION, packageName(), itemType, null);
				// A failing type is skipped so that the other type is still restored.
				if (owned.getInt("RESPONSE_CODE") != RESPONSE_OK)
					continue;
				List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Data and signature lists are paired by index. Each purchase is typed by the
				// query that found it, not by its cached details.
				for (int i = 0; i < data.size(); i++)
					receipt(data.get(i), signatures.get(i), itemType.equals(SUBS) ? IapType.SUBSCRIPTION : IapType.INAPPPURCHASE, IapFlags.QUERIED);
			}
		}
		catch (RemoteException e)
		{
			AInAppPurchase.logE("queryOwnedItems: " + e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// No intent counts as cancelled, and an intent without a code counts as OK. Example:
		// RESULT_OK with code 0 is a purchase; RESULT_CANCELED or code 1 is a cancel; RESULT_OK
		// with any other code is a failure.
		int response = data == null ? RESPONSE_USER_CANCELED : data.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
		if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK)
			receipt(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"), purchaseType, IapFlags.NONE);
		else if (resultCode == Activity.RESULT_CANCELED || response == RESPONSE_USER_CANCELED)
			AInAppPurchase.onPurchaseCancelled("response " + response, purchaseSku, purchaseType, IapFlags.NONE);
		else
			AInAppPurchase.onPurchaseFailed("response " + response, purchaseSku, purchaseType, IapFlags.NONE);
	}

	// A purchase signed with the store's key is kept as unconsumed and reported; any other is rejected.
	private void receipt(String data, String signature, IapType type, int flags)
	{
		try
		{
			JSONObject purchase = new JSONObject(data);
			String token = purchase.getString("purchaseToken");
			String sku = purchase.getString("productId");
			String payload = purchase.optString("developerPayload");
			// The fields are read before verification so that a rejected receipt can still be
			// reported with its token, sku and payload.
			if (!verify(data, signature))
			{
				AInAppPurchase.onReceiptRejected(token, sku, payload, data, signature, type, flags);
				return;
			}
			ContentValues row = new ContentValues();
			row.put("token", token);
			// CONFLICT_IGNORE keeps one row per token, so a purchase found again by
			// queryOwnedItems is stored once but reported each time.
			AInAppPurchase.getDatabase().insertWithOnConflict("unconsumed", null, row, SQLiteDatabase.CONFLICT_IGNORE);
			AInAppPurchase.onReceiptPending(token, sku, payload, data, signature, type, flags);
		}
		catch (JSONException e)
		{
			// Unparsable purchase data is reported as a failure against the last sku sent to the
			// buy screen.
			AInAppPurchase.onPurchaseFailed(e.toString(), purchaseSku, type, flags);
		}
	}

	private boolean verify(String data, String signature)
	{
		try
		{
			// The key is rebuilt from the Base64 X.509 text on every check. Malformed key or
			// signature text ends in the catch below.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(data.getBytes("UTF-8"));
			// Checked over the UTF-8 bytes of the exact purchase JSON string, so the data must be
			// passed on unaltered.
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			// Any failure counts as unverified, so receipt rejects the purchase.
			AInAppPurchase.logE("verify: " + e);
			return false;
		}
	}
}
