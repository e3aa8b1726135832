// Stand-in for the Samsung store's in-app purchase helper SDK (a billing service that is not
// rebuilt here): the members the app calls.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

public class HelperUtil {
    /** 0 when the store is there to pay through; the stand-in store always is. */
    public static int checkAppsPackage(Context context) {
        return HelperDefine.IAP_ERROR_NONE;
    }
}
