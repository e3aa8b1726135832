/*
 * Turns Google Play billing results into purchase events recorded through an EventBuffer. Purchase
 * data and signature strings come either from an activity result intent or from a list of billing
 * library Purchase objects, and both paths hand a list of data-signature pairs to processPurchases
 * through MainThread.post. processPurchases parses each pair, sorts it into in-app or subscription
 * by the autoRenewing key, and has SkuDetailsRequest bind to the Play billing service to fetch sku
 * details for the collected product ids. When the details arrive, matchSkuDetails pairs each
 * purchase with the details for its productId and passes both to the tracker; track() skips this
 * lookup for callers who already hold both objects.
 */
package com.my.tracker.lifecycle;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.vending.billing.IInAppBillingService;
import com.my.tracker.core.EventBuffer;
import com.my.tracker.core.Logger;
import com.my.tracker.core.utils.MainThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class intended for tracking in-app purchases to MyTracker from apps via IInAppBillingService
 * binder, referred as Google Play Service
 */
public final class PurchaseHandler {

    /**
     * Receives every tracked purchase, both from track() and from matchSkuDetails.
     */
    @NonNull
    final EventBuffer tracker;

    /**
     * Used by SkuDetailsRequest to bind and unbind the billing service and to read the app's
     * package name for the sku query.
     */
    @NonNull
    final Context context;

    /**
     * Receives one sku details map per purchase type, keyed by productId; a map is null when that
     * type had no product ids, its fetch failed, or no details could be parsed.
     */
    interface SkuDetailsCallback {

        /**
         * Called at most once per SkuDetailsRequest, from the runnable started in
         * onServiceConnected and before the service is unbound.
         */
        void onSkuDetailsLoaded(@Nullable Map<String, JSONObject> inAppSkuDetails, @Nullable Map<String, JSONObject> subsSkuDetails);
    }

    PurchaseHandler(@NonNull EventBuffer tracker, @NonNull Context context) {
        // Keeping the application context rather than the one passed in means the handler does not
        // hold on to an Activity, and binding is tied to the process instead of one screen's
        // lifecycle.
        this.context = context.getApplicationContext();
        this.tracker = tracker;
    }

    /**
     * Creates PurchaseHandler instance
     */
    @NonNull
    public static PurchaseHandler create(@NonNull EventBuffer tracker, @NonNull Context context) {
        return new PurchaseHandler(tracker, context);
    }

    /**
     * Handles activity's onActivityResult method to catch inapp purchase success result
     *
     * @param resultCode - result code, intent result from callback (RESULT_OK, etc.)
     * @param intent     - callback intent result, may be null
     */
    @AnyThread
    public void handleActivityResult(int resultCode, @Nullable final Intent intent) {
        // Only a successful activity result carries purchase extras, so a canceled or failed
        // purchase flow tracks nothing.
        if (resultCode != Activity.RESULT_OK) {
            Logger.info("PurchaseHandler: result code isn't equal to RESULT_OK");
            return;
        }

        if (intent == null) {
            Logger.info("PurchaseHandler: empty intent has been received");
            return;
        }

        // The extras are not checked here: a missing data or signature extra becomes null in the
        // pair, and processPurchases drops pairs with empty values.
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<Pair<String, String>> purchases = new ArrayList<>();
                String rawData = intent.getStringExtra("INAPP_PURCHASE_DATA");
                String signature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
                // An activity result describes a single purchase, so the list always holds exactly
                // one pair.
                purchases.add(new Pair<>(rawData, signature));
                processPurchases(purchases);
            }
        });
    }

    /**
     * Handles list of in-app purchases together with its billing response code
     *
     * @param responseCode - billing response code
     * @param purchases    - purchases list, may be null
     */
    @AnyThread
    public void handlePurchases(final int responseCode, @Nullable final List<Object> purchases) {
        // Any billing library response other than OK drops the whole list without looking at its
        // items.
        if (responseCode != BillingClient.BillingResponse.OK) {
            Logger.info("PurchaseHandler: response code isn't equal to BILLING_OK_RESPONSE_CODE");
            return;
        }

        if (purchases == null || purchases.isEmpty()) {
            Logger.info("PurchaseHandler: null or empty purchases list has been received");
            return;
        }

        MainThread.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<Pair<String, String>> purchaseDataSignature = new ArrayList<>();
                // Each element is checked on its own: a null element, an object that is not a
                // Purchase (the extractor then returns null), or an item lacking JSON or signature
                // is skipped without affecting the rest.
                for (Object purchase : purchases) {
                    if (purchase == null) {
                        Logger.info("PurchaseHandler: purchaseHandler: null object in purchases list");
                        continue;
                    }

                    String rawData = PurchaseDataExtractor.extractJson(purchase);
                    if (TextUtils.isEmpty(rawData)) {
                        Logger.info("PurchaseHandler: purchaseHandler: empty json for item");
                        continue;
                    }

                    String signature = PurchaseDataExtractor.extractSignature(purchase);
                    if (TextUtils.isEmpty(signature)) {
                        Logger.info("PurchaseHandler: purchaseHandler: empty signature for item");
                        continue;
                    }

                    purchaseDataSignature.add(new Pair<>(rawData, signature));
                }

                // Not calling processPurchases when nothing usable remains avoids the
                // post-processing work for an empty list.
                if (purchaseDataSignature.isEmpty()) {
                    Logger.info("PurchaseHandler: skip empty PURCHASE_DATA - DATA_SIGNATURE list");
                } else {
                    processPurchases(purchaseDataSignature);
                }
            }
        });
    }

    /**
     * Allows to manually track in-app purchase via sku details and purchase details
     *
     * @param skuDetails      - good details, sku details object
     * @param purchaseDetails - actual purchase details, purchase object
     * @param signature       - purchase data signature
     * @param params          - custom params, may be null
     */
    @AnyThread
    public void track(@NonNull JSONObject skuDetails, @NonNull JSONObject purchaseDetails, @NonNull String signature, @Nullable Map<String, String> params) {
        // Unlike the automatic paths, this call needs no sku details lookup, and the caller's
        // custom params are forwarded, whereas matchSkuDetails always passes null.
        tracker.trackPurchase(skuDetails, purchaseDetails, signature, params);
    }

    /**
     * Iterates through raw data-signature list and processes its as inapp or subs purchase event
     * as soon as appropriate sku details item is found
     */
    @AnyThread
    void matchSkuDetails(@NonNull List<Pair<JSONObject, String>> rawDataList, @NonNull Map<String, JSONObject> skuDetailsMap) {
        // Lookup is by productId, so with purchases for "a" and "b" and a map holding only "a", a
        // single trackPurchase call is made; two purchases of "a" would both be tracked with the
        // same details object.
        Logger.info("PurchaseHandler: iterating through data-signature list and matching items with sku details");
        for (Pair<JSONObject, String> purchaseDataSignature : rawDataList) {
            JSONObject purchaseDetails = purchaseDataSignature.first;
            // processPurchases already dropped purchases with an empty productId, so every key
            // looked up here is non-empty.
            String productId = purchaseDetails.optString("productId");
            Logger.info("PurchaseHandler: searching sku details for productId: " + productId);
            JSONObject matchedSkuItem = skuDetailsMap.get(productId);
            if (matchedSkuItem == null) {
                Logger.info("PurchaseHandler: skip purchase data-signature item because sku details isn't found");
                continue;
            }

            String signature = purchaseDataSignature.second;
            Logger.info("PurchaseHandler: tracking purchase for productId: " + productId);
            tracker.trackPurchase(matchedSkuItem, purchaseDetails, signature, null);
        }
    }

    /**
     * Processes list of inapp purchases in two steps: first of all it requests sku details to
     * create missed inapp purchase data and then tracks it
     */
    @WorkerThread
    void processPurchases(@NonNull List<Pair<String, String>> dataSignatureList) {
        Logger.info("PurchaseHandler: preparing data to requesting sku details");
        // These lists are final because the anonymous callback below captures inAppData and
        // subsData to match them once the details arrive, after this method has returned.
        final List<Pair<JSONObject, String>> inAppData = new ArrayList<>();
        final List<Pair<JSONObject, String>> subsData = new ArrayList<>();
        final ArrayList<String> inAppProductIds = new ArrayList<>();
        final ArrayList<String> subsProductIds = new ArrayList<>();

        for (Pair<String, String> purchaseDataSignature : dataSignatureList) {
            String rawData = purchaseDataSignature.first;
            // Empty values are checked again because handleActivityResult passes intent extras
            // through without checking them.
            if (TextUtils.isEmpty(rawData)) {
                Logger.info("PurchaseHandler: skip purchase pair because empty purchase data");
                continue;
            }

            String signature = purchaseDataSignature.second;
            if (TextUtils.isEmpty(signature)) {
                Logger.info("PurchaseHandler: skip purchase entity because empty data signature");
                continue;
            }

            try {
                // A malformed data string throws JSONException, which is caught below, so only
                // that pair is dropped.
                JSONObject dataJson = new JSONObject(rawData);
                String productId = dataJson.optString("productId");
                if (TextUtils.isEmpty(productId)) {
                    Logger.info("PurchaseHandler: skip purchase pair because productId is empty");
                    continue;
                }

                Pair<JSONObject, String> details = new Pair<>(dataJson, signature);
                // Only the key's presence decides the type, not its value:
                // {"productId":"x","autoRenewing":false} still goes to the subscription lists.
                boolean isSubscription = dataJson.has("autoRenewing");
                if (isSubscription) {
                    subsData.add(details);
                    // Ids are not deduplicated, so two purchases of the same product put that id
                    // into the request twice.
                    subsProductIds.add(productId);
                    Logger.info("PurchaseHandler: new Subs productId for sku details is added to request: " + productId);
                } else {
                    inAppData.add(details);
                    inAppProductIds.add(productId);
                    Logger.info("PurchaseHandler: new InApp productId for sku details is added to request: " + productId);
                }
            } catch (JSONException error) {
                Logger.error("PurchaseHandler error: converting purchase data to JSON failed", error);
            }
        }

        // With no valid pair, no service binding is attempted and nothing is tracked.
        if (inAppProductIds.isEmpty() && subsProductIds.isEmpty()) {
            return;
        }

        // The request runs asynchronously, so this method returns at once; tracking happens only
        // if the service later connects and the callback runs.
        SkuDetailsRequest.requestSkuDetails(context, inAppProductIds, subsProductIds, new SkuDetailsCallback() {
            @Override
            public void onSkuDetailsLoaded(@Nullable Map<String, JSONObject> inAppSkuDetails, @Nullable Map<String, JSONObject> subsSkuDetails) {
                // Each type is matched independently, so in-app purchases can still be tracked
                // when the subscription fetch failed, and the other way round.
                if (inAppSkuDetails == null || inAppSkuDetails.isEmpty()) {
                    Logger.info("PurchaseHandler: skip merging inApp pairs due to null or empty sku details map");
                } else {
                    matchSkuDetails(inAppData, inAppSkuDetails);
                }

                if (subsSkuDetails == null || subsSkuDetails.isEmpty()) {
                    Logger.info("PurchaseHandler: skip merging subscription pairs due to null or empty sku details map");
                } else {
                    matchSkuDetails(subsData, subsSkuDetails);
                }
            }
        });
    }

    /**
     * Acts as its own ServiceConnection, holding the product ids and callback until the billing
     * service connects; each request creates a new instance that is used once and then unbound.
     */
    static final class SkuDetailsRequest implements ServiceConnection {

        @NonNull
        final Context context;
        @NonNull
        final SkuDetailsCallback callback;

        @NonNull
        final ArrayList<String> inAppProductIds;
        @NonNull
        final ArrayList<String> subsProductIds;

        SkuDetailsRequest(@NonNull Context context,
                          @NonNull ArrayList<String> inAppProductIds,
                          @NonNull ArrayList<String> subsProductIds,
                          @NonNull SkuDetailsCallback callback) {
            this.context = context;
            this.inAppProductIds = inAppProductIds;
            this.subsProductIds = subsProductIds;
            this.callback = callback;
        }

        @AnyThread
        static void requestSkuDetails(@NonNull Context context,
                                      @NonNull ArrayList<String> inAppProductIds,
                                      @NonNull ArrayList<String> subsProductIds,
                                      @NonNull SkuDetailsCallback callback) {
            Logger.info("PurchaseHandler: requesting sku details");
            SkuDetailsRequest request = new SkuDetailsRequest(context, inAppProductIds, subsProductIds, callback);
            // Setting the package makes the intent explicit, which bindService requires on Android
            // 5.0 and later.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // The request object is the connection, so work continues in onServiceConnected;
            // BIND_AUTO_CREATE starts the service if it is not already running.
            context.bindService(serviceIntent, request, Context.BIND_AUTO_CREATE);
        }

        @UiThread
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder calls in fetchSkuDetails block until the remote service answers, so they
            // run in the runnable given to MainThread.runAsync rather than directly in this
            // callback.
            MainThread.runAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.info("PurchaseHandler: connection with billing service is established");

                        Logger.info("PurchaseHandler: casting service to interface via asInterface() method");
                        // asInterface wraps the raw binder in a proxy that makes the remote calls
                        // below.
                        final IInAppBillingService billingService = IInAppBillingService.Stub.asInterface(service);

                        if (billingService == null) {
                            Logger.info("PurchaseHandler: null object has been returned as result of asInterface() method invocation");
                            return;
                        }

                        Logger.info("PurchaseHandler: requesting InApp sku details information");
                        // The two fetches run one after the other, and either can return null
                        // without stopping the other or the callback.
                        final Map<String, JSONObject> inAppSkuDetails = fetchSkuDetails(context, billingService, "inapp", inAppProductIds);

                        Logger.info("PurchaseHandler: requesting subscriptions sku details information");
                        final Map<String, JSONObject> subsSkuDetails = fetchSkuDetails(context, billingService, "subs", subsProductIds);

                        callback.onSkuDetailsLoaded(inAppSkuDetails, subsSkuDetails);
                    } catch (Throwable error) {
                        // Catching Throwable keeps errors from the cast, the fetches or the
                        // callback's tracking from escaping the runnable.
                        Logger.error("PurchaseHandler error: exception occurred while processing purchases", error);
                    } finally {
                        // Running in finally releases the connection on every path, including the
                        // early return for a null interface and any exception, so each request
                        // binds only once.
                        context.unbindService(SkuDetailsRequest.this);
                    }
                }
            });
        }

        @UiThread
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs; a remote call cut off by a disconnect throws inside fetchSkuDetails,
            // which catches it and returns null.
            Logger.info("PurchaseHandler: billing service disconnected");
        }

        @Nullable
        @WorkerThread
        static Map<String, JSONObject> fetchSkuDetails(@NonNull Context context, @NonNull Object billingServiceObject, @NonNull String purchaseType, @NonNull ArrayList<String> productIds) {
            // An empty list skips the remote call entirely, and the callback receives null for
            // this type.
            if (productIds.isEmpty()) {
                Logger.info("PurchaseHandler: skip purchase type " + purchaseType + " because productIds list is empty");
                return null;
            }

            Bundle querySku = new Bundle();
            // The billing service reads the requested product ids from the bundle under the
            // ITEM_ID_LIST key.
            querySku.putStringArrayList("ITEM_ID_LIST", productIds);
            String packageName = context.getPackageName();

            Bundle skuDetails;
            try {
                IInAppBillingService billingService = ((IInAppBillingService) billingServiceObject);
                Logger.info("PurchaseHandler: retrieving skuDetails for type: " + purchaseType + " and products: " + TextUtils.join(",", productIds));
                // The first argument is the billing API version of the request, and the package
                // name selects which app's products are looked up.
                skuDetails = billingService.getSkuDetails(3, packageName, purchaseType, querySku);
            } catch (Throwable error) {
                Logger.error("PurchaseHandler error: error occurred while retrieving skuDetails", error);
                return null;
            }

            if (skuDetails == null) {
                Logger.info("PurchaseHandler: sku details object is null");
                return null;
            }

            Logger.info("PurchaseHandler: sku details is successfully retrieved");

            // In the billing service protocol a RESPONSE_CODE of 0 means success; any other code
            // returns null for this type.
            int responseCode = skuDetails.getInt("RESPONSE_CODE");
            if (responseCode != 0) {
                Logger.info("PurchaseHandler: error occurred while retrieving sku details");
                Logger.info("PurchaseHandler: response code: " + responseCode);
                return null;
            }

            Logger.info("PurchaseHandler: receiving DETAILS_LIST");
            // DETAILS_LIST holds one JSON string per product found.
            ArrayList<String> skuDetailsJsonArray = skuDetails.getStringArrayList("DETAILS_LIST");
            if (skuDetailsJsonArray == null || skuDetailsJsonArray.isEmpty()) {
                Logger.info("PurchaseHandler: null or empty DETAILS_LIST has been received");
                return null;
            }

            Logger.info("PurchaseHandler: iterating through sku details list");
            Map<String, JSONObject> resultList = new HashMap<>();
            // Each entry is parsed separately, so one malformed string drops only that entry;
            // entries sharing a productId overwrite each other, and the last one wins.
            for (String detailsString : skuDetailsJsonArray) {
                try {
                    Logger.info("PurchaseHandler: creating JSON object from sku details string");
                    JSONObject detailsJsonObject = new JSONObject(detailsString);
                    String resultProductId = detailsJsonObject.optString("productId");
                    if (TextUtils.isEmpty(resultProductId)) {
                        Logger.info("PurchaseHandler: skip sku result object because productId is null or empty");
                        continue;
                    }
                    Logger.info("PurchaseHandler: sku details for productId " + resultProductId + " is found");
                    resultList.put(resultProductId, detailsJsonObject);
                } catch (JSONException error) {
                    Logger.error("PurchaseHandler error: error occurred while converting skuDetails to JSON", error);
                }
            }

            // An empty map is turned into null, so the callback needs only a single check per
            // type.
            if (resultList.isEmpty()) {
                Logger.info("PurchaseHandler: sku details haven't been found for productIds: " + TextUtils.join(",", productIds));
                return null;
            }

            return resultList;
        }
    }

    /**
     * Takes plain Objects so handlePurchases can accept a List<Object>; only billing library
     * Purchase instances yield values, and any other object yields null.
     */
    static final class PurchaseDataExtractor {

        @Nullable
        static String extractJson(@NonNull Object purchaseObject) {
            try {
                if (purchaseObject instanceof Purchase) {
                    // getOriginalJson returns the raw purchase JSON, the same format as the
                    // INAPP_PURCHASE_DATA extra, so both entry paths feed processPurchases alike.
                    return ((Purchase) purchaseObject).getOriginalJson();
                }
            } catch (Throwable error) {
                Logger.error("PurchaseHandler error: exception occurred while retrieving json", error);
            }
            return null;
        }

        @Nullable
        static String extractSignature(@NonNull Object purchaseObject) {
            try {
                if (purchaseObject instanceof Purchase) {
                    // getSignature gives the signature belonging to that purchase JSON, the same
                    // role as the INAPP_DATA_SIGNATURE extra.
                    return ((Purchase) purchaseObject).getSignature();
                }
            } catch (Throwable error) {
                Logger.error("PurchaseHandler error: exception occurred while retrieving signature", error);
            }
            return null;
        }
    }
}
