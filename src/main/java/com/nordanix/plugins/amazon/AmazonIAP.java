/*
 * Connects the Amazon purchasing service to AInAppPurchase. Each request goes out through
 * PurchasingService, and its answer comes back later in one of the four listener methods, which
 * report to AInAppPurchase's static callbacks. init must run first: it registers this object as
 * the listener and asks for user data, and that answer reports whether billing works.
 * queryStoreItems fills the products map that the getters read. Bought and restored receipts are
 * inserted into the shared "unconsumed" table, and confirm later notifies fulfilment and deletes
 * that row.
 */
package com.nordanix.plugins.amazon;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.nordanix.plugins.AInAppPurchase;
import com.nordanix.plugins.IapFlags;
import com.nordanix.plugins.IapType;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

// The Amazon store's in-app purchasing; it answers through its listener on the main thread
public class AmazonIAP implements AInAppPurchase.IAP, PurchasingListener
{
	/**
	 * Filled only by onProductDataResponse and never cleared, so a sku stays known after later
	 * queries. Until a query returns a sku, every getter gives its empty default for it.
	 */
	private final Map<String, Product> products = new HashMap<String, Product>();
	/**
	 * Remembered by requestPurchase for onPurchaseResponse, which reports them on failure. A
	 * second purchase started before the first answer overwrites them.
	 */
	private String purchaseSku;
	private IapType purchaseType;
	private String purchasePayload;

	@Override
	public void init(String base64PublicKey, String options)
	{
		// Every later PurchasingService answer reaches this object through this registration, so
		// it must come before any request.
		PurchasingService.registerListener(UnityPlayer.currentActivity.getApplicationContext(), this);
		// The answer arrives in onUserDataResponse, which reports the user id and billing support.
		PurchasingService.getUserData();
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public void queryStoreItems(String[] skus)
	{
		// Duplicate skus collapse in the set. The answer arrives in onProductDataResponse.
		PurchasingService.getProductData(new HashSet<String>(Arrays.asList(skus)));
	}

	@Override
	public String getPrice(String sku)
	{
		return products.containsKey(sku) ? products.get(sku).getPrice() : "";
	}

	@Override
	public String getTitle(String sku)
	{
		return products.containsKey(sku) ? products.get(sku).getTitle() : "";
	}

	@Override
	public String getDescription(String sku)
	{
		return products.containsKey(sku) ? products.get(sku).getDescription() : "";
	}

	@Override
	public IapType getType(String sku)
	{
		// Unknown until a product query has returned this sku.
		if (!products.containsKey(sku))
			return IapType.UNKNOWN;
		// Consumables map to unmanaged and entitlements to managed. Any other product type, such
		// as a subscription, falls to the default.
		switch (products.get(sku).getProductType())
		{
			case CONSUMABLE:
				return IapType.INAPPPURCHASE_UNMANAGED;
			case ENTITLED:
				return IapType.INAPPPURCHASE_MANAGED;
			default:
				return IapType.SUBSCRIPTION;
		}
	}

	@Override
	public void requestPurchase(String sku, IapType type, String developerPayload)
	{
		purchaseSku = sku;
		purchaseType = type;
		purchasePayload = developerPayload;
		// Returns at once; the outcome comes to onPurchaseResponse.
		PurchasingService.purchase(sku);
	}

	@Override
	public void confirm(String token, String sku, IapType type)
	{
		// The store is told first; then the row that receipt inserted for this token is removed
		// from the unconsumed table.
		PurchasingService.notifyFulfillment(token, FulfillmentResult.FULFILLED);
		AInAppPurchase.getDatabase().delete("unconsumed", "token = ?", new String[] { token });
	}

	@Override
	public void queryOwnedItems()
	{
		// true asks for the whole receipt history rather than only changes since the last call.
		// Each receipt comes back through onPurchaseUpdatesResponse.
		PurchasingService.getPurchaseUpdates(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// the store shows its own screens and answers through the listener
	}

	@Override
	public void onUserDataResponse(UserDataResponse response)
	{
		boolean successful = response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL;
		String userId = successful ? response.getUserId() : null;
		// A failed request still reports the connection status, with a null user id, and reports
		// billing as unsupported. The user-id callback runs only on success.
		if (successful)
			AInAppPurchase.onGetUserIdResponse(userId);
		AInAppPurchase.onConnectionStatusChanged(response.getRequestStatus().toString(), successful, userId);
		AInAppPurchase.onBillingSupported(successful);
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response)
	{
		if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL)
		{
			AInAppPurchase.onQueryStoreItemsResponseFailed(response.getRequestStatus().toString());
			return;
		}
		// putAll merges, so skus from earlier queries stay, but only the skus in this answer are
		// reported as found.
		products.putAll(response.getProductData());
		AInAppPurchase.onQueryStoreItemsResponseSuccessful(new ArrayList<String>(response.getProductData().keySet()));
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response)
	{
		// Success hands on the payload remembered by requestPurchase. Failure reports the
		// remembered sku and type with the status name.
		if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL)
			receipt(response.getReceipt(), purchasePayload, IapFlags.NONE);
		else
			AInAppPurchase.onPurchaseFailed(response.getRequestStatus().toString(), purchaseSku, purchaseType, IapFlags.NONE);
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
		{
			// A failed restore is only logged; no callback tells the game.
			AInAppPurchase.logE("onPurchaseUpdatesResponse " + response.getRequestStatus());
			return;
		}
		// Cancelled receipts are skipped. The rest are reported flagged QUERIED, with no payload.
		for (Receipt receipt : response.getReceipts())
			if (!receipt.isCanceled())
				receipt(receipt, null, IapFlags.QUERIED);
	}

	// A receipt is kept as unconsumed until the game confirms it
	private void receipt(Receipt receipt, String payload, int flags)
	{
		// CONFLICT_IGNORE keeps one row per receipt id, so a receipt seen again in a restore is
		// stored once, yet it is reported pending each time.
		ContentValues row = new ContentValues();
		row.put("token", receipt.getReceiptId());
		AInAppPurchase.getDatabase().insertWithOnConflict("unconsumed", null, row, SQLiteDatabase.CONFLICT_IGNORE);
		AInAppPurchase.onReceiptPending(receipt.getReceiptId(), receipt.getSku(), payload, null, null, getType(receipt.getSku()), flags);
	}
}
