// Stand-in for the Samsung store's in-app purchase helper SDK (a billing service that is not
// rebuilt here): the members the app calls.
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo {
    private final String itemId;
    private final String type;
    private final boolean isConsumable;
    private final String paymentId;
    private final String purchaseId;

    public OwnedProductVo(String itemId, String type, boolean isConsumable, String paymentId, String purchaseId) {
        this.itemId = itemId;
        this.type = type;
        this.isConsumable = isConsumable;
        this.paymentId = paymentId;
        this.purchaseId = purchaseId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getType() {
        return type;
    }

    public boolean getIsConsumable() {
        return isConsumable;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }
}
