// Stand-in for the Amazon store's in-app purchasing SDK (a billing service that is not rebuilt
// here): the members the app calls.
// It answers unpaid, as the SDK does, later on the main thread: the user is known, but no item is
// for sale, every purchase fails, nothing has been bought and a fulfilment changes nothing.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;
import java.util.Set;

public final class PurchasingService {
    private static PurchasingListener listener;
    private static Context context;

    private static void answer(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        PurchasingService.context = context;
        PurchasingService.listener = listener;
    }

    public static void getUserData() {
        answer(() -> listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL,
                "local-" + context.getPackageName())));
    }

    public static void getProductData(Set<String> skus) {
        answer(() -> listener.onProductDataResponse(new ProductDataResponse(
                ProductDataResponse.RequestStatus.SUCCESSFUL, Collections.emptyMap())));
    }

    public static void purchase(String sku) {
        answer(() -> listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null)));
    }

    public static void getPurchaseUpdates(boolean reset) {
        answer(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, Collections.emptyList())));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }
}
