// Stand-in for the Samsung store's in-app purchase helper SDK (a billing service that is not
// rebuilt here): the members the app calls.
package com.samsung.android.sdk.iap.lib.vo;

public class ConsumeVo {
    private final String purchaseId;
    private final String statusString;

    public ConsumeVo(String purchaseId, String statusString) {
        this.purchaseId = purchaseId;
        this.statusString = statusString;
    }

    public String dump() {
        return "purchaseId: " + purchaseId + ", status: " + statusString;
    }
}
