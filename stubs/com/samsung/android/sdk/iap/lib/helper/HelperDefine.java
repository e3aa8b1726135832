// Stand-in for the Samsung store's in-app purchase helper SDK (a billing service that is not
// rebuilt here): the members the app calls.
package com.samsung.android.sdk.iap.lib.helper;

public class HelperDefine {
    public enum OperationMode { OPERATION_MODE_TEST, OPERATION_MODE_PRODUCTION }

    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
}
