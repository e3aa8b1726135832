// Stand-in for the Samsung store's in-app purchase helper SDK (a billing service that is not
// rebuilt here): the members the app calls.
// It answers unpaid, later on the main thread: nothing is for sale, every payment is cancelled,
// nothing is owned and there is nothing to consume.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

import java.util.ArrayList;

public class IapHelper {
    private static IapHelper instance;
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
    }

    public void getProductsDetails(String itemIds, final OnGetProductsDetailsListener listener) {
        main.post(() -> listener.onGetProducts(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), new ArrayList<>()));
    }

    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, final OnPaymentListener listener) {
        main.post(() -> listener.onPayment(new ErrorVo(HelperDefine.IAP_PAYMENT_IS_CANCELED, "Payment canceled"), null));
    }

    public void getOwnedList(String productType, final OnGetOwnedListListener listener) {
        main.post(() -> listener.onGetOwnedProducts(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), new ArrayList<>()));
    }

    public void consumePurchasedItems(String purchaseIds, final OnConsumePurchasedItemsListener listener) {
        main.post(() -> listener.onConsumePurchasedItems(new ErrorVo(HelperDefine.IAP_PAYMENT_IS_CANCELED, "Nothing to consume"), new ArrayList<>()));
    }
}
