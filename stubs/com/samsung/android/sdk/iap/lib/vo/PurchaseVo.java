// Stand-in for the Samsung store's in-app purchase helper SDK (a billing service that is not
// rebuilt here): the members the app calls.
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo {
    private final String itemId;
    private final String paymentId;
    private final String purchaseId;
    private final String verifyUrl;

    public PurchaseVo(String itemId, String paymentId, String purchaseId, String verifyUrl) {
        this.itemId = itemId;
        this.paymentId = paymentId;
        this.purchaseId = purchaseId;
        this.verifyUrl = verifyUrl;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getVerifyUrl() {
        return verifyUrl;
    }
}
