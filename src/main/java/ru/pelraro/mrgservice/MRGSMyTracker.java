package ru.pelraro.mrgservice;

/**
 * The tracker of the service. The tracker SDK is not in this build, so there is no tracker to give.
 */
public class MRGSMyTracker {
    public static MRGSMyTracker getInstance() {
        return null;
    }

    public boolean isEnable() {
        return false;
    }

    public void trackPurchaseEvent(String skuDetails, String purchaseData, String signature) {
    }
}
